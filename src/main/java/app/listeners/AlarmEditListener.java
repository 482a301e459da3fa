package app.listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import k4.VideoEntry;
import app.alarm.AlarmUtils;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

public final class AlarmEditListener implements androidx.fragment.app.f0_2, androidx.activity.result.b_2 {
    private final int callbackType;

    private final ActivityAlarmEdit activity;

    public AlarmEditListener(ActivityAlarmEdit activity, int callbackType) {
        this.callbackType = callbackType;
        this.activity = activity;
    }

    @Override
    public void b(String requestKey, Bundle result) {
        if (requestKey.equals("DIALOG_TITLE")) {
            activity.alarmData.title = result.getString("text");
            activity.refreshTitleView();
        } else if (requestKey.equals("DIALOG_KEYWORD")) {
            activity.alarmData.keyword = result.getString("text");
            activity.refreshKeywordView();
        }
    }

    @Override
    public void a(Object result) {
        switch (this.callbackType) {
            case 1:
                androidx.activity.result.a_2 result2 = (androidx.activity.result.a_2) result;
                if (result2.b == Activity.RESULT_OK) {
                    try {
                        Intent data = result2.c;
                        if (data != null) {
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                VideoEntry videoEntry = bundle.getParcelable("dataYoutube");
                                if (videoEntry != null) {
                                    activity.alarmData.sourceType = 2;
                                    activity.alarmData.videoId = videoEntry.videoId;
                                    activity.alarmData.channelId = videoEntry.channelId;
                                    activity.alarmData.thumbnail = bundle.getByteArray("thumbnail");
                                    activity.refreshChannelView();
                                    activity.refreshThumbnail();
                                }
                            }
                        }
                    } catch (Exception e) {
                        try {
                            String str = e.getMessage();
                            if (!TextUtils.isEmpty(str)) {
                                Toast.makeText(activity.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                break;

            default:
                androidx.activity.result.a_2 result3 = (androidx.activity.result.a_2) result;
                if (result3.b == Activity.RESULT_OK) {
                    Intent data = result3.c;
                    if (data != null) {
                        Uri mediaUri = data.getData();
                        if (mediaUri != null) {
                            activity.alarmData.filePath = mediaUri.toString();
                            AlarmUtils.attachThumbnail(activity.getApplicationContext(), activity.alarmData);
                            activity.refreshFileView();
                            activity.refreshThumbnail();
                        }
                    }
                }
                break;
        }
    }
}

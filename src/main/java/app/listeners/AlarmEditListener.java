/*
 * Takes results that come back to the alarm edit screen and writes them into activity.alarmData.
 * Text from a TextInputDialog arrives through the fragment result API and is routed by request
 * key, so one instance serves both the title and the keyword dialogs. Activity results are routed
 * by the callbackType given at construction: 1 takes a picked channel, and any other value takes a
 * picked media file. Each path refreshes only the views that depend on the fields it changed.
 */
package app.listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentResultListener;

import model.VideoEntry;
import app.alarm.AlarmUtils;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

public final class AlarmEditListener implements FragmentResultListener, ActivityResultCallback<ActivityResult> {
    private final int callbackType;

    private final ActivityAlarmEdit activity;

    public AlarmEditListener(ActivityAlarmEdit activity, int callbackType) {
        this.callbackType = callbackType;
        this.activity = activity;
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        // The request key is the tag the dialog was shown with, because TextInputDialog.submit
        // posts under getTag(); other keys are ignored. The text is already trimmed by submit.
        if (requestKey.equals("DIALOG_TITLE")) {
            activity.alarmData.title = result.getString("text");
            activity.refreshTitleView();
        } else if (requestKey.equals("DIALOG_KEYWORD")) {
            activity.alarmData.keyword = result.getString("text");
            activity.refreshKeywordView();
        }
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        switch (this.callbackType) {
            case 1:
                ActivityResult result2 = result;
                // A cancelled pick, or any result other than RESULT_OK, leaves the alarm data as
                // it was.
                if (result2.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent data = result2.getData();
                        if (data != null) {
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                // The entry comes as a Parcelable under "dataYoutube", with its
                                // thumbnail bytes kept separately under "thumbnail". A missing
                                // intent, bundle or entry changes nothing.
                                VideoEntry videoEntry = bundle.getParcelable("dataYoutube");
                                if (videoEntry != null) {
                                    // Mode 2 is the index that AlarmEditChoiceListener maps to the
                                    // channel picker, so the channel view is refreshed here, not
                                    // the video view.
                                    activity.alarmData.mode = 2;
                                    activity.alarmData.videoId = videoEntry.videoId;
                                    activity.alarmData.videoTitle = videoEntry.title;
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
                ActivityResult result3 = result;
                if (result3.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result3.getData();
                    if (data != null) {
                        // The picked URI is stored in its string form. attachThumbnail is given
                        // the whole alarm data before the file and thumbnail views are refreshed.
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

/*
 * Handles activity results for the alarm edit screen, chosen by the callbackType given at
 * construction. Type 0 takes a single video picked from search: it sets the alarm to mode 1 with
 * the video's id, title and thumbnail, then refreshes the video and thumbnail views. Any other
 * type is the return from the overlay permission screen, and it only warns when drawing over other
 * apps is still not allowed.
 */
package app.listeners;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import model.VideoEntry;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

public final class AlarmEditResultListener implements ActivityResultCallback<ActivityResult> {
    private final int callbackType;
    private final ActivityAlarmEdit activity;

    public AlarmEditResultListener(ActivityAlarmEdit activity, int callbackType) {
        this.callbackType = callbackType;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        switch (this.callbackType) {
            case 0:
                ActivityResult result2 = result;
                // Only RESULT_OK is read; a cancelled search keeps the current video.
                if (result2.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent data = result2.getData();
                        if (data != null) {
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                VideoEntry videoEntry = bundle.getParcelable("dataYoutube");
                                if (videoEntry != null) {
                                    // Mode 1 is the index that AlarmEditChoiceListener maps to the
                                    // video picker.
                                    activity.alarmData.mode = 1;
                                    activity.alarmData.videoId = videoEntry.videoId;
                                    activity.alarmData.videoTitle = videoEntry.title;
                                    activity.alarmData.thumbnail = bundle.getByteArray("thumbnail");
                                    activity.refreshVideoView();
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
                // The result code is not looked at on this path; the current permission state is
                // queried directly.
                ActivityResult result1 = result;

                // ALERT WINDOW permission check
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!Settings.canDrawOverlays(activity.getApplicationContext())) {
                        Toast.makeText(activity.getApplicationContext(), R.string.msg_permission_error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}

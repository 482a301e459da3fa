/*
 * Applies an index picked in one of the alarm edit screen's single-choice dialogs to the
 * activity's alarm data, then refreshes the views that show the changed field. The callbackType
 * given at construction picks the target: 0 mode, 1 snooze interval, 2 keyword ordering, 3 snooze
 * count, 4 manner, and any other value finishes the activity. The index is stored unchanged, so
 * each field's meaning follows the order of its dialog's items.
 */
package app.listeners;

import android.content.DialogInterface;

import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

public final class AlarmEditChoiceListener implements DialogInterface.OnClickListener {
    private final int callbackType;

    private final ActivityAlarmEdit activity;

    public AlarmEditChoiceListener(ActivityAlarmEdit activity, int callbackType) {
        this.callbackType = callbackType;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.callbackType) {
            case 0:
                activity.alarmData.mode = which;
                activity.refreshModeView();
                // Changing mode clears every source field (video, file, thumbnail, ordering), so
                // no data from the previous mode stays on the alarm; each view is then refreshed
                // to show the cleared state.
                activity.alarmData.videoId = "";
                activity.alarmData.fileName = "";
                activity.alarmData.thumbnail = null;
                activity.alarmData.videoTitle = "";
                activity.alarmData.filePath = "";
                activity.alarmData.fileIcon = null;
                activity.alarmData.keywordOrderby = 0;
                activity.refreshVideoView();
                activity.refreshChannelView();
                activity.refreshOrderByView();
                activity.refreshFileView();
                activity.refreshThumbnail();
                // The picker for the new mode opens at once through its button: index 0 keyword, 1
                // video, 2 channel, 3 file. Any other index opens nothing.
                if (which == 0) {
                    activity.keywordButton.performClick();
                } else if (which == 1) {
                    activity.videoButton.performClick();
                } else if (which == 2) {
                    activity.channelButton.performClick();
                } else if (which == 3) {
                    activity.fileButton.performClick();
                }
                dialog.dismiss();
                break;

            case 1:
                activity.alarmData.snoozeInterval = which;
                activity.refreshSnoozeIntervalView();
                dialog.dismiss();
                break;

            case 2:
                activity.alarmData.keywordOrderby = which;
                activity.refreshOrderByView();
                dialog.dismiss();
                break;

            case 3:
                activity.alarmData.snoozeCnt = which;
                activity.refreshSnoozeCountView();
                dialog.dismiss();
                break;

            case 4:
                activity.alarmData.manner = which;
                activity.refreshMannerView();
                dialog.dismiss();
                break;

            // Any other type closes the screen; YoutubeResultRunnable passes 5 for its error
            // dialog's OK button and so lands here.
            default:
                activity.finish();
                break;
        }
    }
}

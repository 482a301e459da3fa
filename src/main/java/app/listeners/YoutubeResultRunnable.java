/*
 * Applies a finished LoadResult to the alarm edit screen, choosing by callbackType. Type 0 closes
 * the "DIALOG_PROGRESS_WAIT" dialog, shows the result message as a toast, then requests the
 * overlay permission and handles the shared intent, in that order. Any other type either reports a
 * failure or forwards the loaded video.
 */
package app.listeners;

import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import helper.DialogHelper;
import core.AppExecutors;
import core.LoadResult;
import model.VideoEntry;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;
import tasks.ResultPoster;

public final class YoutubeResultRunnable implements Runnable {
    private final int callbackType;

    private final ActivityAlarmEdit activity;
    private final LoadResult result;

    public YoutubeResultRunnable(ActivityAlarmEdit activity, LoadResult result, int callbackType) {
        this.callbackType = callbackType;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        switch (this.callbackType) {
            case 0:
                DialogHelper.dismissDialog(activity.getSupportFragmentManager(), "DIALOG_PROGRESS_WAIT");
                Toast.makeText(activity.getApplicationContext(), result.message, Toast.LENGTH_SHORT).show();

                activity.requestOverlayPermission();

                activity.handleSharedIntent();
                break;

            default:
                if (result.failed) {
                    // On failure, a non-cancelable dialog can only be closed with OK. OK maps to
                    // AlarmEditChoiceListener type 5, which falls to its default branch and
                    // finishes the screen.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
                    builder.setMessage(result.message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new AlarmEditChoiceListener(activity, 5));
                    builder.show();
                } else {
                    // On success, result.data must hold a VideoEntry, or the cast throws. The
                    // entry goes to a ResultPoster of type 10 on the shared executor.
                    VideoEntry videoEntry = (VideoEntry) result.data;
                    AppExecutors.Holder.INSTANCE.executor.execute(new ResultPoster(activity, 10, videoEntry));
                }
                break;
        }
    }
}

package app.listeners;

import android.widget.Toast;

import androidx.appcompat.app.AlertController;

import a2.DialogHelper;
import j4.AppExecutors;
import j4.LoadResult;
import k4.VideoEntry;
import l2.AlertDialogBuilder;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;
import z.ResultPoster;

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
                DialogHelper.dismissDialog(activity.A(), "DIALOG_PROGRESS_WAIT");
                Toast.makeText(activity.getApplicationContext(), result.message, Toast.LENGTH_SHORT).show();

                activity.requestOverlayPermission();

                activity.handleSharedIntent();
                break;

            default:
                if (result.success) {
                    AlertDialogBuilder builder = new AlertDialogBuilder(activity, 0);
                    AlertController.b_2 params = builder.a;
                    params.f = result.message;
                    params.m = false;
                    builder.setPositiveButton(android.R.string.ok, new AlarmEditChoiceListener(activity, 5));
                    builder.show();
                } else {
                    VideoEntry videoEntry = (VideoEntry) result.data;
                    AppExecutors.Holder.INSTANCE.executor.execute(new ResultPoster(activity, 10, videoEntry));
                }
                break;
        }
    }
}

/*
 * Finishes the ActivityAlarm when its dialog is cancelled, so cancelling the dialog also closes
 * the screen.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import net.zaldatec.new_video_alarm.ui.ActivityAlarm;

public final class AlarmCancelListener implements DialogInterface.OnCancelListener {

    public final ActivityAlarm activity;

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }

    public AlarmCancelListener(@NonNull ActivityAlarm activity) {
        this.activity = activity;
    }
}

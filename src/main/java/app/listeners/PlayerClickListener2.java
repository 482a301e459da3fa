/*
 * Handles button clicks on the alarm playback screen. Type 0 only dismisses the screen. Any other
 * type first resets the alarm's snooze state by its recno and calls snooze(), unless this is a
 * rehearsal, and then dismisses the screen.
 */
package app.listeners;

import android.view.View;

import app.alarm.AlarmUtils;
import net.zaldatec.new_video_alarm.ui.ActivityPlayNew;

public final class PlayerClickListener2 implements View.OnClickListener {
    private final int callbackType;

    private final ActivityPlayNew activity;

    public PlayerClickListener2(ActivityPlayNew activity, int callbackType) {
        this.callbackType = callbackType;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (this.callbackType) {
            case 0:
                activity.dismiss(true);
                break;

            default:
                // During a rehearsal the snooze steps are skipped and the click only dismisses.
                if (!activity.rehearsal) {
                    AlarmUtils.resetSnoozeState(activity.getApplicationContext(), activity.alarm.recno);
                    activity.snooze();
                }

                activity.dismiss(true);
                break;
        }
    }
}

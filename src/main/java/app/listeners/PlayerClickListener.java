/*
 * Handles button clicks on the alarm playback screen according to the action code given at
 * construction. Action 0 only dismisses the activity; any other action also resets the alarm's
 * snooze state and snoozes it, unless the activity is in rehearsal.
 */
package app.listeners;

import android.view.View;

import app.alarm.AlarmUtils;
import net.zaldatec.new_video_alarm.ui.ActivityPlayNew;

public final class PlayerClickListener implements View.OnClickListener {

    public final int action;
    public final ActivityPlayNew activity;

    public PlayerClickListener(ActivityPlayNew activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                int initialValue = ActivityPlayNew.initialValue;
                this.activity.dismiss(true);
                break;
            }

            default: {
                // In rehearsal, the snooze-state reset and the snooze are skipped, so only the
                // dismissal runs.
                if (!this.activity.rehearsal) {
                    AlarmUtils.resetSnoozeState(this.activity.getApplicationContext(), this.activity.alarm.recno);
                    this.activity.snooze();
                }
                this.activity.dismiss(true);
            }
        }
    }
}

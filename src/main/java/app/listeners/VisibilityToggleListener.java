/*
 * Shows or hides the snooze settings in ActivityAlarmEdit as a compound button is toggled.
 */
package app.listeners;

import android.view.View;
import android.widget.CompoundButton;

import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

public final class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final ActivityAlarmEdit activity;

    public VisibilityToggleListener(ActivityAlarmEdit activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The count layout and its separator line always switch together. Using GONE instead of
        // INVISIBLE lets the layout close the space they took up.
        activity.snoozeCountLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        activity.snoozeLine.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}

/*
 * Handles toolbar button clicks on ActivityAlarm. Action 0 opens the settings screen without a
 * transition animation, and any other action shows a single-choice dialog for choosing the alarm
 * sort order.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivitySetting;

public final class AlarmToolbarClickListener implements View.OnClickListener {

    public final int action;
    public final ActivityAlarm activity;

    public AlarmToolbarClickListener(ActivityAlarm activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                this.activity.startActivity(new Intent(this.activity.getApplicationContext(), ActivitySetting.class));
                this.activity.overridePendingTransition(0, 0);
            }
            break;

            default: {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity, 0);
                builder.setTitle(R.string.str_sort);
                builder.setNegativeButton(android.R.string.cancel, null);
                // The checked row is the stored alarmSort value (0 when unset), so that value must
                // be a valid index into arr_alarm_sort; picking a row is handled by
                // AlarmActionClickListener with action 0.
                builder.setSingleChoiceItems(this.activity.getResources().getStringArray(R.array.arr_alarm_sort), this.activity.apiClient.prefs.getInt("alarmSort", 0), new AlarmActionClickListener(this.activity, 0));
                builder.create().show();
            }
        }
    }
}

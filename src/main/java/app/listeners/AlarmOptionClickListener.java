/*
 * A single click listener class opens the editor for one setting of the alarm being edited in
 * ActivityAlarmEdit, choosing what to open from an action code fixed at construction. The
 * single-choice dialogs preselect the current value from activity.alarmData and pass the user's
 * pick to an AlarmEditChoiceListener built with a per-dialog code. Other codes open a time picker,
 * launch the channel search screen, or close the activity. Each clickable option therefore needs
 * its own instance.
 */
package app.listeners;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;
import net.zaldatec.new_video_alarm.ui.ActivityChannelSearch;

public final class AlarmOptionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 manner, 1 finish, 2 time, 3 mode, 4 sort, 5 channel search,
     * and any other value gives the snooze-interval dialog.
     */
    public final int action;
    public final ActivityAlarmEdit activity;

    public AlarmOptionClickListener(ActivityAlarmEdit activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The activity field is copied to a local, and every branch below reads only this local.
        final ActivityAlarmEdit activity = this.activity;
        switch (action) {
            case 0: {
                // Theme id 0 means no theme override, so the dialog takes its theme from the
                // activity.
                final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity, 0);
                dialog.setTitle(R.string.str_manner);
                // A null listener makes Cancel just dismiss the dialog and leaves alarmData
                // unchanged.
                dialog.setNegativeButton(android.R.string.cancel, null);
                // The stored manner value is used directly as the checked row, so it must be a
                // valid index into arr_manner.
                dialog.setSingleChoiceItems(
                        activity.getResources().getStringArray(R.array.arr_manner),
                        activity.alarmData.manner,
                        new AlarmEditChoiceListener(activity, 4));
                dialog.create().show();
                return;
            }
            case 1: {
                activity.finish();
                return;
            }
            case 2: {
                String datePickerFormat = Settings.System.getString(
                        activity.getContentResolver(),
                        Settings.System.TIME_12_24);
                // The picker defaults to 24-hour and switches to 12-hour only when the system
                // setting is exactly "12". A null, empty or "24" value keeps 24-hour.
                boolean is24Hour = true;
                if (
                        !TextUtils.isEmpty(datePickerFormat) &&
                                datePickerFormat.equals("12")
                ) {
                    is24Hour = false;
                }
                // The picker opens on the stored hour and minute, and TimeSetListener receives the
                // chosen time.
                new TimePickerDialog(
                        activity,
                        R.style.MyAlertDialogTheme_EmptyWidth,
                        new TimeSetListener(activity),
                        activity.alarmData.hour,
                        activity.alarmData.minute,
                        is24Hour
                ).show();
                return;
            }
            case 3: {
                final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity, 0);
                dialog.setTitle(R.string.str_mode);
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.setSingleChoiceItems(
                        activity.getResources().getStringArray(R.array.arr_mode),
                        activity.alarmData.mode,
                        new AlarmEditChoiceListener(activity, 0));
                dialog.create().show();
                return;
            }
            case 4: {
                final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity, 0);
                dialog.setTitle(R.string.str_sort);
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.setSingleChoiceItems(
                        activity.getResources().getStringArray(
                                activity.alarmData.mode == 0 ? R.array.arr_sort : R.array.arr_sort2),
                        activity.alarmData.keywordOrderby,
                        new AlarmEditChoiceListener(activity, 2));
                dialog.create().show();
                return;
            }
            case 5: {
                final Intent intent = new Intent(activity.getApplicationContext(), ActivityChannelSearch.class);
                // The activity's result launcher handles the result. overridePendingTransition(0,
                // 0) suppresses the transition animation.
                activity.pickImageLauncher.launch(intent);
                activity.overridePendingTransition(0, 0);
                return;
            }
            // Besides snooze, this branch catches every unlisted action code.
            default: {
                final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity, 0);
                dialog.setTitle(R.string.str_snooze_interval);
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.setSingleChoiceItems(
                        activity.getResources().getStringArray(R.array.arr_snooze_interval),
                        activity.alarmData.snoozeInterval,
                        new AlarmEditChoiceListener(activity, 1));
                dialog.create().show();
            }
        }
    }
}

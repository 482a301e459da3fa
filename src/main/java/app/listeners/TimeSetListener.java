/*
 * Takes the time chosen in the time picker, stores it on the alarm being edited, and refreshes the
 * time button label.
 */
package app.listeners;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import app.alarm.AlarmUtils;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final ActivityAlarmEdit activity;

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        // The picker reports the hour of day from 0 to 23; for example, 7:05 PM arrives as hour
        // 19, minute 5. The label is then formatted from the stored values.
        this.activity.alarmData.hour = hour;
        this.activity.alarmData.minute = minute;
        this.activity.timeButton.setText(AlarmUtils.formatTime(
                this.activity.getApplicationContext(),
                this.activity.alarmData.hour,
                this.activity.alarmData.minute));
    }

    public TimeSetListener(@NonNull ActivityAlarmEdit activity) {
        this.activity = activity;
    }
}

/*
 * On the weekday dialog's button, copies the seven checkbox states into week1 through week7 as 1
 * or 0 and refreshes the weekday view. Which button was pressed is ignored. Index 0 maps to week1,
 * index 6 to week7, so the array must hold at least seven entries.
 */
package app.listeners;

import android.content.DialogInterface;

import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

public final class WeekdaySelectListener implements DialogInterface.OnClickListener {
    private final ActivityAlarmEdit activity;
    private final boolean[] mChecks;

    public WeekdaySelectListener(ActivityAlarmEdit activity, boolean[] mChecks) {
        this.activity = activity;
        this.mChecks = mChecks;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.alarmData.week1 = this.mChecks[0] ? 1 : 0;
        activity.alarmData.week2 = this.mChecks[1] ? 1 : 0;
        activity.alarmData.week3 = this.mChecks[2] ? 1 : 0;
        activity.alarmData.week4 = this.mChecks[3] ? 1 : 0;
        activity.alarmData.week5 = this.mChecks[4] ? 1 : 0;
        activity.alarmData.week6 = this.mChecks[5] ? 1 : 0;
        activity.alarmData.week7 = this.mChecks[6] ? 1 : 0;
        activity.refreshWeekView();
    }
}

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
        activity.alarmData.monday = this.mChecks[0] ? 1 : 0;
        activity.alarmData.tuesday = this.mChecks[1] ? 1 : 0;
        activity.alarmData.wednesday = this.mChecks[2] ? 1 : 0;
        activity.alarmData.thursday = this.mChecks[3] ? 1 : 0;
        activity.alarmData.friday = this.mChecks[4] ? 1 : 0;
        activity.alarmData.saturday = this.mChecks[5] ? 1 : 0;
        activity.alarmData.sunday = this.mChecks[6] ? 1 : 0;
        activity.refreshWeekView();
    }
}

package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.alarm.AlarmUtils;
import core.AppCompatBaseActivity;
import data.DatabaseHelper;
import model.AlarmData;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

public final class AlarmActionClickListener implements DialogInterface.OnClickListener {

    public final AppCompatBaseActivity target;
    public final int mode;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                final ActivityAlarm activity = (ActivityAlarm) this.target;
                final SharedPreferences.Editor editor = activity.alarmRepository.preferences.edit();
                editor.putInt("alarmSort", which);
                editor.apply();
                activity.updateAlarm(null);
                dialog.dismiss();
                break;
            }
            case 1: {
                final ActivityAlarm activity = (ActivityAlarm) this.target;
                final AlarmData item = activity.adapter.getItem(activity.selectedIndex);
                if (item != null) {
                    SQLiteDatabase db = null;
                    try {
                        db = DatabaseHelper.getInstance(activity.getApplicationContext())
                                .getWritableDatabase();
                        db.beginTransactionNonExclusive();
                        db.delete("T_ALARM", "recno = ?", new String[]{ String.valueOf(item.recno) });
                        activity.adapter.alarms.remove(activity.selectedIndex);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        try {
                            if (!TextUtils.isEmpty(e.getMessage())) {
                                Toast.makeText(activity.getApplicationContext(),
                                        e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } finally {
                        if (db != null) {
                            try {
                                db.endTransaction();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // リストを更新
                    activity.adapter.notifyDataSetChanged();
                    // アラームをキャンセル
                    AlarmUtils.cancelTick(activity.getApplicationContext(), item.recno, false);
                    AlarmUtils.cancelTick(activity.getApplicationContext(), item.recno, true);
                }
                break;
            }
            default: {
                final ActivityAlarmEdit activity = (ActivityAlarmEdit) this.target;
                activity.alarmData.sunday = 0;
                activity.alarmData.monday = 0;
                activity.alarmData.tuesday = 0;
                activity.alarmData.wednesday = 0;
                activity.alarmData.thursday = 0;
                activity.alarmData.friday = 0;
                activity.alarmData.saturday = 0;
                activity.refreshWeekView();
                break;
            }
        }
    }

    public AlarmActionClickListener(@NonNull AppCompatBaseActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}

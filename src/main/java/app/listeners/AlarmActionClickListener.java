/*
 * One dialog click listener whose mode picks the action. Mode 0 saves the chosen sort index to
 * preferences and refreshes the alarm list. Mode 1 deletes the selected alarm from the T_ALARM
 * table and the adapter, then cancels its scheduled ticks. Any other mode clears the seven weekday
 * values on the edit screen. The target is cast to the activity class its mode expects.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.alarm.AlarmUtils;
import androidx.appcompat.app.AppCompatActivity;
import core.DatabaseHelper;
import model.AlarmData;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

public final class AlarmActionClickListener implements DialogInterface.OnClickListener {

    /**
     * Must be an ActivityAlarm for modes 0 and 1 and an ActivityAlarmEdit for any other mode; a
     * wrong pairing throws ClassCastException in onClick.
     */
    public final AppCompatActivity target;
    public final int mode;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                final ActivityAlarm activity = (ActivityAlarm) this.target;
                final SharedPreferences.Editor editor = activity.apiClient.prefs.edit();
                // For the sort dialog, which is the index of the chosen item, stored under
                // "alarmSort"; apply() writes it to disk asynchronously.
                editor.putInt("alarmSort", which);
                editor.apply();
                activity.updateAlarm(null);
                dialog.dismiss();
                break;
            }
            case 1: {
                final ActivityAlarm activity = (ActivityAlarm) this.target;
                // The item is taken by selectedIndex; if it is null, nothing is deleted or
                // cancelled.
                final AlarmData item = activity.adapter.getItem(activity.selectedIndex);
                if (item != null) {
                    SQLiteDatabase db = null;
                    try {
                        db = DatabaseHelper.getInstance(activity.getApplicationContext())
                                .getWritableDatabase();
                        // The row delete and the in-memory removal happen inside the transaction,
                        // so a delete that throws leaves the adapter list untouched.
                        db.beginTransactionNonExclusive();
                        db.delete("T_ALARM", "recno = ?", new String[]{ String.valueOf(item.recno) });
                        // The removal goes by index, so selectedIndex must still point at the same
                        // row that was just deleted.
                        activity.adapter.alarms.remove(activity.selectedIndex);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        // A toast is shown only when the exception has a non-empty message, and
                        // any toast failure is only printed; the method then returns, so the list
                        // is not refreshed and no ticks are cancelled.
                        try {
                            if (!TextUtils.isEmpty(e.getMessage())) {
                                Toast.makeText(activity.getApplicationContext(),
                                        e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // 削除できなければアラームはそのまま
                        return;
                    } finally {
                        // endTransaction always runs; when setTransactionSuccessful was not
                        // reached, it rolls the delete back.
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
                    // Ticks for this recno are cancelled with both flag values, false then true,
                    // only after the delete has succeeded.
                    AlarmUtils.cancelTick(activity.getApplicationContext(), item.recno, true);
                }
                break;
            }
            default: {
                final ActivityAlarmEdit activity = (ActivityAlarmEdit) this.target;
                // Each of the seven week fields is set to 0, then refreshWeekView redraws them
                // from alarmData.
                activity.alarmData.week1 = 0;
                activity.alarmData.week2 = 0;
                activity.alarmData.week3 = 0;
                activity.alarmData.week4 = 0;
                activity.alarmData.week5 = 0;
                activity.alarmData.week6 = 0;
                activity.alarmData.week7 = 0;
                activity.refreshWeekView();
                break;
            }
        }
    }

    public AlarmActionClickListener(@NonNull AppCompatActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}

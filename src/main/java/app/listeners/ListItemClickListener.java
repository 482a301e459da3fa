/*
 * Handles taps on list rows for two screens, picked by the action code. For action 0 on the alarm
 * list, the id argument decides the result. One id toggles the alarm's enable flag and another
 * toggles its skip flag, each written to T_ALARM in a transaction before the adapter refreshes.
 * Any other id opens an icon menu whose choices AlarmDialogListener handles with action 1. For
 * other actions on the video search screen, tapping a result shows a progress dialog and hands the
 * entry to a ResultPoster on a shared executor.
 */
package app.listeners;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.Arrays;

import app.alarm.AlarmUtils;
import androidx.appcompat.app.AppCompatActivity;
import core.AppExecutors;
import core.DatabaseHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import helper.DialogHelper;
import model.AlarmData;
import model.VideoEntry;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;
import tasks.ResultPoster;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {

    public final int action;
    public final AppCompatActivity target;

    public ListItemClickListener(AppCompatActivity target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (action) {
            case 0: {
                final ActivityAlarm activity = (ActivityAlarm) this.target;
                // The toggles below re-read the alarm through selectedIndex, so it is set first.
                activity.selectedIndex = position;
                AlarmData alarm = activity.adapter.getItem(position);
                if (alarm != null) {
                    // The id argument, not the position, selects the branch, so a tap reaches a
                    // toggle only when it arrives with one of these two values as its id.
                    if (id == 2131296323L) {
                        // Toggles the enabled flag
                        int enableAfter = alarm.enable == 0 ? 1 : 0;
                        AlarmData alarmData = activity.adapter.getItem(activity.selectedIndex);
                        if (alarmData != null) {
                            SQLiteDatabase db = null;

                            try {
                                db = DatabaseHelper.getInstance(activity.getApplicationContext()).getWritableDatabase();
                                db.beginTransactionNonExclusive();
                                ContentValues values = new ContentValues();
                                values.put("enable", enableAfter);
                                values.put("snooze_state", 0);
                                // snooze_state is cleared together with the flag; the in-memory
                                // alarm changes only after the update call returns without
                                // throwing.
                                db.update("T_ALARM", values, "recno = ?", new String[]{String.valueOf(alarmData.recno)});
                                alarmData.enable = enableAfter;
                                db.setTransactionSuccessful();
                            } catch (Exception exception) {
                                try {
                                    if (!TextUtils.isEmpty(exception.getMessage()))
                                        Toast.makeText(activity.getApplicationContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                                } catch (Exception exception2) {
                                    exception2.printStackTrace();
                                }
                                // 保存できなければスイッチを戻し、アラームもそのまま
                                activity.adapter.notifyDataSetChanged();
                                // Returning here also skips the tick cancel and re-arm below, so
                                // scheduling stays as it was for the unchanged row.
                                return;
                            } finally {
                                if (db != null) {
                                    try {
                                        db.endTransaction();
                                    } catch (Exception exception1) {
                                        exception1.printStackTrace();
                                    }
                                }
                            }

                            activity.adapter.notifyDataSetChanged();
                            // Both ticks for the recno are cancelled whatever the new state, and
                            // enableAlarm runs only when enabling: a change from 0 to 1 cancels
                            // and then re-arms, while a change from 1 to 0 only cancels.
                            AlarmUtils.cancelTick(activity.getApplicationContext(), alarmData.recno, false);
                            AlarmUtils.cancelTick(activity.getApplicationContext(), alarmData.recno, true);
                            if (enableAfter == 1) {
                                AlarmUtils.enableAlarm(activity.getApplicationContext(), alarmData.recno, true, true);
                            }
                        }
                    } else if (id == 2131296281L) {
                        // Toggles the skip flag
                        int SkipAfter = alarm.skip == 0 ? 1 : 0;
                        final AlarmData alarmData = activity.adapter.getItem(activity.selectedIndex);
                        if (alarmData != null) {
                            SQLiteDatabase db = null;

                            try {
                                db = DatabaseHelper.getInstance(activity.getApplicationContext()).getWritableDatabase();
                                db.beginTransactionNonExclusive();
                                ContentValues values = new ContentValues();
                                // Unlike the enable toggle, this branch cancels and schedules
                                // nothing.
                                values.put("skip", SkipAfter);
                                values.put("snooze_state", 0);
                                db.update("T_ALARM", values, "recno = ?", new String[]{String.valueOf(alarmData.recno)});
                                alarmData.skip = SkipAfter;
                                db.setTransactionSuccessful();
                            } catch (Exception exception) {
                                try {
                                    if (!TextUtils.isEmpty(exception.getMessage()))
                                        Toast.makeText(activity.getApplicationContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                                } catch (Exception exception2) {
                                    exception2.printStackTrace();
                                }
                            } finally {
                                if (db != null) {
                                    try {
                                        db.endTransaction();
                                    } catch (Exception exception1) {
                                        exception1.printStackTrace();
                                    }
                                }
                            }

                            // This also runs after a failure, because the catch does not return;
                            // in that case the alarm's skip field is unchanged, so the refresh
                            // shows the stored value again.
                            activity.adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Labels and icons are parallel arrays, and their order (edit, copy,
                        // delete, rehearsal) is the which index that AlarmDialogListener action 1
                        // branches on.
                        String[] item = {activity.getString(R.string.str_edit), activity.getString(R.string.str_copy), activity.getString(R.string.str_delete), activity.getString(R.string.str_rehearsal)};
                        Integer[] drawables = {R.drawable.ic_action_edit, R.drawable.ic_action_copy, R.drawable.ic_action_delete, R.drawable.ic_action_test};

                        IconItemAdapter adapter = new IconItemAdapter(activity, Arrays.asList(item), Arrays.asList(drawables));
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
                        builder.setTitle(alarm.title);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        // The tapped alarm travels as the listener's data, so the menu acts on
                        // this alarm object directly.
                        builder.setAdapter(adapter, new AlarmDialogListener(activity, 1, alarm));
                        builder.show();
                    }
                }
            }
            break;

            default: {
                final ActivityVideoSearch activity = (ActivityVideoSearch) this.target;
                // position indexes the adapter's items list directly; a null entry does nothing.
                final VideoEntry entry = activity.resultsAdapter.items.get(position);
                if (entry != null) {
                    // The progress dialog is shown before the background task is queued, and
                    // ResultPoster with code 13 then works on this entry off the main thread.
                    DialogHelper.show(activity.getSupportFragmentManager(), ProgressDialogFragment.newInstance(activity.getString(R.string.msg_youtube_wait), true), "DIALOG_PROGRESS", null, null);
                    AppExecutors.Holder.INSTANCE.executor.execute(new ResultPoster(activity, 13, entry));
                }
            }
        }
    }
}

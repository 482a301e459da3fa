/*
 * Handles clicks in alarm-related dialogs. The action code fixed at construction picks the
 * behaviour, and target and data are cast to the types that code expects. Action 0 opens a
 * developer market page chosen by the clicked row. Action 1 drives the per-alarm menu that
 * ListItemClickListener builds with an AlarmData, where the clicked row edits, copies, deletes or
 * rehearses that alarm. Any other action hands an APK file to the system installer through a
 * fragment. The copy path inserts a T_ALARM row in a transaction and touches the activity's list
 * only after that insert commits, so a failed insert leaves the list unchanged.
 */
package app.listeners;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.alarm.AlarmUtils;
import core.DatabaseHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import model.AlarmData;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityPlayNew;

public final class AlarmDialogListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick: 0, 1, or any other value for the APK install case.
     */
    public final int action;
    /**
     * Cast in onClick to ActivityAlarm for actions 0 and 1 and to AboutDialogFragment otherwise,
     * so it must match the action or the cast throws.
     */
    public final Object target;
    /**
     * Per-action payload: a String[] indexed by the clicked row for action 0, the AlarmData the
     * menu was opened for in action 1, and the APK File otherwise.
     */
    public final Object data;

    public AlarmDialogListener(Object target, int action, final Object data) {
        this.action = action;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        switch (action) {
            case 0: {
                final ActivityAlarm activity2 = (ActivityAlarm) this.target;
                String[] objArray = (String[]) data;
                // which indexes objArray directly, so the array must hold one entry per dialog row
                // in the same order.
                AlarmUtils.openMarketDeveloper(activity2, objArray[which]);
            }
            break;

            case 1: {
                // which: 0 edit, 1 copy, 2 delete, 3 rehearsal
                ActivityAlarm activity2 = (ActivityAlarm) this.target;
                AlarmData alarm = (AlarmData) this.data;
                if (which == 0) {
                    activity2.openAlarmEdit(alarm.recno);
                } else if (which == 1) {
                    // The copy starts disabled and not skipped with a suffixed title, e.g. "Wake"
                    // is saved as "Wake - コピー" with enable 0 and skip 0.
                    AlarmData copiedAlarm = alarm.clone();
                    copiedAlarm.title = copiedAlarm.title + " - コピー";
                    copiedAlarm.enable = 0;
                    copiedAlarm.skip = 0;
                    SQLiteDatabase db = null;
                    Cursor cursor = null;
                    try {
                        db = DatabaseHelper.getInstance(activity2.getApplicationContext()).getWritableDatabase();
                        // The insert and the last_insert_rowid query run as one unit;
                        // endTransaction in finally commits only if setTransactionSuccessful was
                        // reached.
                        db.beginTransactionNonExclusive();
                        ContentValues values = new ContentValues();
                        values.put("title", copiedAlarm.title);
                        values.put("hour", copiedAlarm.hour);
                        values.put("minute", copiedAlarm.minute);
                        values.put("week1", copiedAlarm.week1);
                        values.put("week2", copiedAlarm.week2);
                        values.put("week3", copiedAlarm.week3);
                        values.put("week4", copiedAlarm.week4);
                        values.put("week5", copiedAlarm.week5);
                        values.put("week6", copiedAlarm.week6);
                        values.put("week7", copiedAlarm.week7);
                        values.put("volume", copiedAlarm.volume);
                        values.put("vibrator", copiedAlarm.vibrator);
                        values.put("snooze_interval", copiedAlarm.snoozeInterval);
                        values.put("auto_snooze", copiedAlarm.autoSnooze);
                        values.put("snooze_cnt", copiedAlarm.snoozeCnt);
                        values.put("manner", copiedAlarm.manner);
                        values.put("mode", copiedAlarm.mode);
                        // The mode decides which media columns are copied: mode 0 keeps the
                        // keyword settings and blanks the video and file columns, modes 1 and 2
                        // keep the video fields, and mode 3 keeps the file fields; any other mode
                        // writes none of these columns.
                        if (copiedAlarm.mode == 0) {
                            values.put("keyword", copiedAlarm.keyword);
                            values.put("keyword_orderby", copiedAlarm.keywordOrderby);
                            values.put("video_title", "");
                            values.put("video_id", "");
                            values.putNull("thumbnail");
                            values.put("file_name", "");
                            values.put("file_path", "");
                            values.putNull("file_icon");
                        } else if (copiedAlarm.mode == 1 || copiedAlarm.mode == 2) {
                            // For modes 1 to 3 the keyword comes from the activity's apiClient,
                            // not from the source alarm.
                            values.put("keyword", activity2.apiClient.getKeyword());
                            // Mode 1 always stores order 0, while mode 2 keeps the source alarm's
                            // order.
                            values.put("keyword_orderby", copiedAlarm.mode == 1 ? 0 : copiedAlarm.keywordOrderby);
                            values.put("video_title", copiedAlarm.videoTitle);
                            values.put("video_id", copiedAlarm.videoId);
                            values.put("thumbnail", copiedAlarm.thumbnail);
                            values.put("file_name", "");
                            values.put("file_path", "");
                            values.putNull("file_icon");
                        } else if (copiedAlarm.mode == 3) {
                            values.put("keyword", activity2.apiClient.getKeyword());
                            values.put("keyword_orderby", 0);
                            values.put("video_title", "");
                            values.put("video_id", "");
                            values.putNull("thumbnail");
                            values.put("file_name", copiedAlarm.fileName);
                            values.put("file_path", copiedAlarm.filePath);
                            values.put("file_icon", copiedAlarm.fileIcon);
                        }

                        values.put("enable", copiedAlarm.enable);
                        values.put("skip", copiedAlarm.skip);
                        // The copy starts with snooze_state 0 whatever the source's state, so it
                        // carries no pending snooze.
                        values.put("snooze_state", 0);
                        values.put("holiday", copiedAlarm.holiday);
                        db.insertOrThrow("T_ALARM", null, values);
                        // last_insert_rowid reads the id of the row just inserted on this
                        // connection; if the cursor has no row, the id stays 0.
                        cursor = db.rawQuery("SELECT last_insert_rowid()", null);

                        int insertedId = 0;
                        if (cursor.moveToFirst()) {
                            insertedId = cursor.getInt(0);
                        }

                        cursor.close();
                        // The copy needs its own recno so that the edit, delete and rehearsal
                        // branches address the new row, not the source's.
                        copiedAlarm.recno = insertedId;
                        // Once this point is reached, endTransaction commits; any exception thrown
                        // earlier jumps to catch and the insert is rolled back.
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        try {
                            // An exception without a message shows no toast, and a failure while
                            // showing the toast is only logged.
                            if (!TextUtils.isEmpty(e.getMessage()))
                                Toast.makeText(activity2.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // 保存できなかったコピーはリストに加えない
                        return;
                    } finally {
                        // Each cleanup step is guarded separately, so a failing cursor close
                        // cannot stop endTransaction from running.
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception excep) {
                                excep.printStackTrace();
                            }
                        }
                        if (db != null) {
                            try {
                                db.endTransaction();
                            } catch (Exception excep) {
                                excep.printStackTrace();
                            }
                        }
                    }

                    // Reached only after a committed insert, because the catch block returns.
                    activity2.adapter.alarms.add(copiedAlarm);
                    // With sort preference 0 (also the default), the copy is appended at the end
                    // and the list selects the last row, e.g. with 6 rows it selects position 5;
                    // any other sort leaves placement to updateAlarm.
                    if (activity2.apiClient.prefs.getInt("alarmSort", 0) == 0) {
                        activity2.adapter.notifyDataSetChanged();
                        ListView listView = activity2.listView;
                        listView.setSelection(listView.getCount() - 1);
                    } else {
                        activity2.updateAlarm(copiedAlarm);
                    }
                } else if (which == 2) {
                    // Delete asks for confirmation first; OK hands off to AlarmActionClickListener
                    // with action 1, which is given only the activity, not the alarm.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity2, 0);
                    builder.setTitle(alarm.title);
                    builder.setMessage(R.string.msg_delete);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, new AlarmActionClickListener(activity2, 1));
                    builder.show();
                } else if (which == 3) {
                    ActivityPlayNew.launch(activity2, alarm.recno, true, false);
                }
            }
            break;

            default: {
                // Opens the given APK file for installation
                AboutDialogFragment fragment = (AboutDialogFragment) target;
                File target = (File) data;
                try {
                    // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
                    // FileProvider builds that URI from the "<package>.fileprovider" authority,
                    // which must match a provider the app declares.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(fragment.activity, fragment.activity.getPackageName() + ".fileprovider", target);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    Object host = fragment.getHost();
                    // A fragment with no host cannot start activities, so this throws into the
                    // catch block, which logs the error and shows it instead of installing.
                    if (host == null) {
                        throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                    }
                    fragment.startActivity(intent);
                    // After the installer starts, the hosting activity finishes with no transition
                    // animation.
                    fragment.activity.overridePendingTransition(0, 0);
                    fragment.activity.finish();
                } catch (Exception excep) {
                    excep.printStackTrace();
                    // Any failure, including a FileProvider path outside the configured roots,
                    // ends here and is shown as a toast of the exception text.
                    Toast.makeText(fragment.activity, String.valueOf(excep), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}

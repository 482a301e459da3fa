/*
 * Handles clicks on the alarm edit screen, with the branch chosen by the action code fixed at
 * construction. Codes 0 and 4 open text input dialogs for the title and keyword, 1 and 3 open
 * choice dialogs for snooze count and weekdays, and 5 and the default case start activities
 * through the activity's result launchers. Code 2 validates the alarm, writes it to T_ALARM in one
 * transaction, reschedules it and returns it to the caller. Every branch reads or writes the
 * activity's shared alarmData, and the dialogs and launchers report their results through the
 * listeners and launchers passed to them.
 */
package app.listeners;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.alarm.AlarmUtils;
import helper.DialogHelper;
import core.DatabaseHelper;

import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;
import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;

public final class AlarmEditClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 5 falls to the default branch,
     * which opens the system document picker for a video.
     */
    public final int action;
    public final ActivityAlarmEdit activity;

    public AlarmEditClickListener(ActivityAlarmEdit activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                final ActivityAlarmEdit activity = this.activity;
                // The dialog is prefilled with the current title and shown under the tag
                // "DIALOG_TITLE"; the activity and its reloadTask are handed to DialogHelper along
                // with it.
                final TextInputDialog dialog = TextInputDialog.newInstance(
                        activity.getString(R.string.str_alarm_title),
                        activity.alarmData.title);
                DialogHelper.show(activity.getSupportFragmentManager(), dialog, "DIALOG_TITLE", activity, activity.reloadTask);
                return;
            }
            case 1: {
                final ActivityAlarmEdit activity = this.activity;
                // A theme override of 0 keeps the theme resolved from the activity.
                final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity, 0);
                dialog.setTitle(R.string.str_snooze_cnt);
                dialog.setNegativeButton(android.R.string.cancel, null);
                // The stored snoozeCnt is used directly as the preselected index into
                // arr_snooze_cnt, so it must be a position in that array; the pick is handled by
                // AlarmEditChoiceListener with code 3, and Cancel has no listener, so it only
                // dismisses.
                dialog.setSingleChoiceItems(
                        activity.getResources().getStringArray(R.array.arr_snooze_cnt),
                        activity.alarmData.snoozeCnt,
                        new AlarmEditChoiceListener(activity, 3));
                dialog.create().show();
                return;
            }
            case 2: {
                final ActivityAlarmEdit activity = this.activity;
                // Each check runs only if the earlier ones passed, so at most one toast appears;
                // for example, mode 2 with an empty videoId shows msg_not_channel and returns
                // before anything is saved, while mode 0 needs no media at all.
                boolean result = true;
                if (activity.alarmData.mode == 1 && TextUtils.isEmpty(activity.alarmData.videoId) ) {
                    Toast.makeText(activity.getApplicationContext(), R.string.msg_not_video, Toast.LENGTH_SHORT).show();
                    result = false;
                }
                if (result && activity.alarmData.mode == 2 && TextUtils.isEmpty(activity.alarmData.videoId) ) {
                    Toast.makeText(activity.getApplicationContext(), R.string.msg_not_channel, Toast.LENGTH_SHORT).show();
                    result = false;
                }
                if (result && activity.alarmData.mode == 3 && TextUtils.isEmpty(activity.alarmData.filePath) ) {
                    Toast.makeText(activity.getApplicationContext(), R.string.msg_not_file, Toast.LENGTH_SHORT).show();
                    result = false;
                }
                if (!result)
                    return;
                // Runs before any field of alarmData is copied below, so whatever it stores is
                // part of the saved row.
                activity.saveFormState();
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    DatabaseHelper helper = DatabaseHelper.getInstance(activity.getApplicationContext());
                    db = helper.getWritableDatabase();
                    // The insert or update is committed only if setTransactionSuccessful is
                    // reached; endTransaction in the finally block rolls back any earlier failure.
                    db.beginTransactionNonExclusive();
                    ContentValues values = new ContentValues();
                    values.put("title", activity.alarmData.title);
                    values.put("hour", activity.alarmData.hour);
                    values.put("minute", activity.alarmData.minute);
                    values.put("week1", activity.alarmData.week1);
                    values.put("week2", activity.alarmData.week2);
                    values.put("week3", activity.alarmData.week3);
                    values.put("week4", activity.alarmData.week4);
                    values.put("week5", activity.alarmData.week5);
                    values.put("week6", activity.alarmData.week6);
                    values.put("week7", activity.alarmData.week7);
                    values.put("volume", activity.alarmData.volume);
                    values.put("vibrator", activity.alarmData.vibrator);
                    values.put("snooze_interval", activity.alarmData.snoozeInterval);
                    values.put("auto_snooze", activity.alarmData.autoSnooze);
                    values.put("snooze_cnt", activity.alarmData.snoozeCnt);
                    values.put("manner", activity.alarmData.manner);
                    values.put("mode", activity.alarmData.mode);
                    // Each mode branch writes all eight media columns and blanks the ones its mode
                    // does not use, so an update does not keep media from a previous mode; a mode
                    // outside 0 to 3 writes none of them.
                    if (activity.alarmData.mode == 0) {
                        values.put("keyword", activity.alarmData.keyword);
                        values.put("keyword_orderby", activity.alarmData.keywordOrderby);
                        values.put("video_title", "");
                        values.put("video_id", "");
                        values.putNull("thumbnail");
                        values.put("file_name", "");
                        values.put("file_path", "");
                        values.putNull("file_icon");
                    }
                    else if (activity.alarmData.mode == 1 || activity.alarmData.mode == 2) {
                        // In modes 1 to 3 the keyword comes from apiClient rather than
                        // alarmData.keyword.
                        values.put("keyword", activity.apiClient.getKeyword());
                        // Mode 1 always stores an ordering of 0, while mode 2 keeps the ordering
                        // from alarmData.
                        values.put("keyword_orderby", activity.alarmData.mode == 1 ? 0 : activity.alarmData.keywordOrderby);
                        values.put("video_title", activity.alarmData.videoTitle);
                        values.put("video_id", activity.alarmData.videoId);
                        values.put("thumbnail", activity.alarmData.thumbnail);
                        values.put("file_name", "");
                        values.put("file_path", "");
                        values.putNull("file_icon");
                    }
                    else if (activity.alarmData.mode == 3) {
                        values.put("keyword", activity.apiClient.getKeyword());
                        values.put("keyword_orderby", 0);
                        values.put("video_title", "");
                        values.put("video_id", "");
                        values.putNull("thumbnail");
                        values.put("file_name", "");
                        values.put("file_path", activity.alarmData.filePath);
                        values.putNull("file_icon");
                        // Keeps read access to the picked content URI after a restart; if the
                        // grant was not persistable this throws, the catch below returns and the
                        // transaction rolls back, so nothing is saved.
                        activity.getContentResolver().takePersistableUriPermission(Uri.parse(activity.alarmData.filePath), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    values.put("enable", activity.alarmData.enable);
                    // An alarm with no weekday set has its skip value forced to 0, and this is
                    // written into alarmData too, so the returned result matches the stored row.
                    if (activity.alarmData.week1 == 0 &&
                            activity.alarmData.week2 == 0 &&
                            activity.alarmData.week3 == 0 &&
                            activity.alarmData.week4 == 0 &&
                            activity.alarmData.week5 == 0 &&
                            activity.alarmData.week6 == 0 &&
                            activity.alarmData.week7 == 0) {
                        activity.alarmData.skip = 0;
                    }
                    values.put("skip", activity.alarmData.skip);
                    // Any pending snooze is cleared on every save.
                    values.put("snooze_state", 0);
                    values.put("holiday", activity.alarmData.holiday);
                    // recno 0 marks a new alarm: after the insert, last_insert_rowid on the same
                    // connection gives its key, for example 12, which becomes recno for scheduling
                    // and the result; if the cursor is empty, recno stays 0.
                    if (activity.alarmData.recno == 0) {
                        db.insertOrThrow("T_ALARM", null, values);
                        cursor = db.rawQuery("SELECT last_insert_rowid()", null);
                        int id = 0;
                        if (cursor.moveToFirst()) {
                            id = cursor.getInt(0);
                        }
                        cursor.close();
                        activity.alarmData.recno = id;
                    }
                    else {
                        // Updates the row matching recno; if no row matches, nothing changes and
                        // no exception is raised.
                        db.update("T_ALARM", values, "recno = ?", new String[] { String.valueOf(activity.alarmData.recno) });
                    }
                    db.setTransactionSuccessful();
                }
                catch (Exception ex) {
                    // Empty messages are skipped, and a failure while showing the toast is only
                    // logged, so the save still returns without closing the screen.
                    try {
                        if (! TextUtils.isEmpty(ex.getMessage()))
                            Toast.makeText(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    // 保存できなければアラームを設定せず、画面も閉じない
                    return;
                }
                finally {
                    // Runs on success and on the failing return alike, releasing the cursor and
                    // ending the transaction either way.
                    if (cursor != null) {
                        try { cursor.close(); }
                        catch (Exception e) { e.printStackTrace(); }
                    }
                    if (db != null) {
                        try { db.endTransaction(); }
                        catch (Exception e) { e.printStackTrace(); }
                    }
                }
                // Both ticks are cancelled first, so a disabled alarm ends with neither scheduled
                // and an enabled one is scheduled afresh from the saved row.
                AlarmUtils.cancelTick(activity.getApplicationContext(), activity.alarmData.recno, false);
                AlarmUtils.cancelTick(activity.getApplicationContext(), activity.alarmData.recno, true);
                if (activity.alarmData.enable == 1) {
                    AlarmUtils.enableAlarm(activity.getApplicationContext(), activity.alarmData.recno, true, true);
                }
                // Only reached after a committed save; the alarm travels back as a Parcelable
                // under "dataAlarm" with RESULT_OK before the screen closes.
                Bundle bundle = new Bundle();
                bundle.putParcelable("dataAlarm", activity.alarmData);
                activity.resultIntent.putExtras(bundle);
                activity.setResult(Activity.RESULT_OK, activity.resultIntent);
                activity.finish();
                return;
            }
            case 3: {
                final ActivityAlarmEdit activity = this.activity;
                // Labels for week1 to week7 in order, parallel to the checked array below.
                final CharSequence[] items = {
                        activity.getString(R.string.str_week1),
                        activity.getString(R.string.str_week2),
                        activity.getString(R.string.str_week3),
                        activity.getString(R.string.str_week4),
                        activity.getString(R.string.str_week5),
                        activity.getString(R.string.str_week6),
                        activity.getString(R.string.str_week7),
                };
                // The same array instance is the dialog's initial state and is passed to both
                // MultiChoiceListener and WeekdaySelectListener, so toggles made in the list are
                // what the OK listener receives.
                final boolean[] checked = {
                        activity.alarmData.week1 == 1,
                        activity.alarmData.week2 == 1,
                        activity.alarmData.week3 == 1,
                        activity.alarmData.week4 == 1,
                        activity.alarmData.week5 == 1,
                        activity.alarmData.week6 == 1,
                        activity.alarmData.week7 == 1,
                };
                final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity, 0);
                dialog.setTitle(R.string.dialog_title_week);
                dialog.setNegativeButton(android.R.string.cancel, null);
                // neutral button
                dialog.setNeutralButton(R.string.str_once, new AlarmActionClickListener(activity, 2));
                dialog.setPositiveButton(android.R.string.ok, new WeekdaySelectListener(activity, checked));
                dialog.setMultiChoiceItems(items, checked, new MultiChoiceListener(checked));
                dialog.create().show();
                break;
            }
            case 4: {
                final ActivityAlarmEdit activity = this.activity;
                // Same flow as the title dialog, prefilled with the current keyword and tagged
                // "DIALOG_KEYWORD".
                final TextInputDialog dialog = TextInputDialog.newInstance(
                        activity.getString(R.string.str_keyword),
                        activity.alarmData.keyword);
                DialogHelper.show(activity.getSupportFragmentManager(), dialog, "DIALOG_KEYWORD",
                        activity, activity.reloadTask);
                return;
            }
            case 5: {
                final ActivityAlarmEdit activity = this.activity;
                // ActivityVideoSearch is started through pickFileLauncher, and the transition
                // animation is turned off.
                Intent intent = new Intent(activity.getApplicationContext(), ActivityVideoSearch.class);
                activity.pickFileLauncher.launch(intent);
                activity.overridePendingTransition(0, 0);
                return;
            }
            default: {
                final ActivityAlarmEdit activity = this.activity;
                try {
                    // Opens openable video documents through a chooser, asking for read and
                    // persistable grants so that saving in mode 3 can take a persistable
                    // permission on the chosen URI.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("video/*");
                    activity.pickVideoLauncher.launch(Intent.createChooser(intent, activity.getString(R.string.str_choice)));
                    activity.overridePendingTransition(0, 0);
                }
                catch (Exception ex) {
                    // Any failure to start the picker is shown as a toast when it carries a
                    // message, and the screen stays as it is.
                    try {
                        if (! TextUtils.isEmpty(ex.getMessage())) {
                            Toast.makeText(
                                    activity.getApplicationContext(),
                                    ex.getMessage(),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                return;
            }
        }
    }
}

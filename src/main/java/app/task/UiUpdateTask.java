/*
 * Runs one step of a load-then-show flow on the thread that executes it, chosen by a numeric code,
 * against a target activity or fragment and a payload. Codes 7 and 9 fetch data (alarm rows from
 * the database, or a channel's videos) and post a new ShowResultTask carrying the result to the
 * mainThread executor. Codes 8, 10, 11 and 12 take a core.LoadResult payload and update their
 * target's screen with it. Every other code shows the payload as an exception message. Each branch
 * casts target and payload to its own types, so a task is only valid when its code, target and
 * payload match.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;


import app.listeners.AboutDialogFragment;
import app.listeners.AlarmCancelListener;
import app.listeners.AlarmDialogListener;
import app.listeners.FirstButtonClickListener;
import app.listeners.HolidayListDialogFragment;
import app.listeners.SecondButtonClickListener;
import app.listeners.SortDialogClickListener;

import app.alarm.AlarmUtils;

import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityChannelSearch;
import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;

// Runs one of several posted actions; taskId selects which one.
public final class UiUpdateTask implements Runnable {
    /**
     * Selects the branch in run(): codes 7 through 12 each have their own branch, and any other
     * value falls to the default.
     */
    public final int taskId;
    /**
     * The activity or fragment a branch acts on; a target of the wrong type fails with
     * ClassCastException at that branch's first cast.
     */
    public final Object target;
    /**
     * Branch input: an AlarmData for 7, a VideoEntry for 9, a LoadResult for 8, 10, 11 and 12, and
     * an Exception for the default branch.
     */
    public final Object payload;

    /**
     * Each branch ends in a return, so no case falls through into the next.
     */
    @Override
    public final void run() {
        int id = taskId;
        // Declared outside the switch so that branch 7's finally block can still reach the cursor
        // when the query or the read loop throws.
        Cursor cursor = null;
        AlarmDialogListener listener = null;
        // Used only by branch 8 as a flag that becomes 1 once every required permission is held.
        int granted = 0;
        switch (id) {
            case 7:
                {
                    Context activity = (ActivityAlarm) this.target;
                    model.AlarmData alarm = (model.AlarmData) payload;
                    Context applicationContext = activity.getApplicationContext();
                    SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(applicationContext);
                    ArrayList list = new ArrayList();
                    core.LoadResult result;
                    try {
                        SQLiteDatabase readableDatabase = core.DatabaseHelper.getInstance(applicationContext).getReadableDatabase();
                        StringBuilder query = new StringBuilder(" SELECT * FROM T_ALARM ORDER BY");
                        // alarmSort picks the ORDER BY columns: 0 gives recno, 1 gives hour,
                        // minute, recno, and any other value, e.g. 2, gives title, hour, minute,
                        // recno; recno ends every list so rows that tie keep a fixed order.
                        if (sharedPreferences.getInt("alarmSort", 0) == 0) {
                            query.append(" recno");
                        } else if (sharedPreferences.getInt("alarmSort", 0) == 1) {
                            query.append(" hour, minute, recno");
                        } else {
                            query.append(" title, hour, minute, recno");
                        }
                        cursor = readableDatabase.rawQuery(query.toString(), null);
                        // getColumnIndex returns -1 for a column the table lacks, and the getter
                        // then throws, which the catch below turns into a failed result.
                        while (cursor.moveToNext()) {
                            model.AlarmData entry = new model.AlarmData();
                            entry.recno = cursor.getInt(cursor.getColumnIndex("recno"));
                            entry.title = cursor.getString(cursor.getColumnIndex("title"));
                            entry.hour = cursor.getInt(cursor.getColumnIndex("hour"));
                            entry.minute = cursor.getInt(cursor.getColumnIndex("minute"));
                            entry.week1 = cursor.getInt(cursor.getColumnIndex("week1"));
                            entry.week2 = cursor.getInt(cursor.getColumnIndex("week2"));
                            entry.week3 = cursor.getInt(cursor.getColumnIndex("week3"));
                            entry.week4 = cursor.getInt(cursor.getColumnIndex("week4"));
                            entry.week5 = cursor.getInt(cursor.getColumnIndex("week5"));
                            entry.week6 = cursor.getInt(cursor.getColumnIndex("week6"));
                            entry.week7 = cursor.getInt(cursor.getColumnIndex("week7"));
                            entry.volume = cursor.getInt(cursor.getColumnIndex("volume"));
                            entry.vibrator = cursor.getInt(cursor.getColumnIndex("vibrator"));
                            entry.snoozeInterval = cursor.getInt(cursor.getColumnIndex("snooze_interval"));
                            entry.autoSnooze = cursor.getInt(cursor.getColumnIndex("auto_snooze"));
                            entry.snoozeCnt = cursor.getInt(cursor.getColumnIndex("snooze_cnt"));
                            entry.manner = cursor.getInt(cursor.getColumnIndex("manner"));
                            entry.mode = cursor.getInt(cursor.getColumnIndex("mode"));
                            entry.keyword = cursor.getString(cursor.getColumnIndex("keyword"));
                            entry.keywordOrderby = cursor.getInt(cursor.getColumnIndex("keyword_orderby"));
                            entry.videoTitle = cursor.getString(cursor.getColumnIndex("video_title"));
                            entry.videoId = cursor.getString(cursor.getColumnIndex("video_id"));
                            entry.thumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
                            entry.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                            entry.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                            entry.fileIcon = cursor.getBlob(cursor.getColumnIndex("file_icon"));
                            entry.enable = cursor.getInt(cursor.getColumnIndex("enable"));
                            entry.skip = cursor.getInt(cursor.getColumnIndex("skip"));
                            entry.snoozeState = cursor.getInt(cursor.getColumnIndex("snooze_state"));
                            entry.holiday = cursor.getInt(cursor.getColumnIndex("holiday"));
                            AlarmUtils.attachThumbnail(applicationContext, entry);
                            list.add(entry);
                        }
                        cursor.close();
                        // Success is built only after every row is read; any exception from
                        // opening the database, the query or a row ends up as a failure carrying
                        // the exception's message.
                        result = core.LoadResult.success(list);
                    } catch (Exception e) {
                        result = core.LoadResult.failure(e.getMessage());
                    } finally {
                        core.DatabaseHelper.closeCursor(cursor);
                    }
                    // Posted for success and failure alike, together with the alarm that came in
                    // and code 1.
                    core.AppExecutors.Holder.INSTANCE.mainThread.execute(new ShowResultTask(activity, result, alarm, 1));
                    return;
                }
            case 8:
                {
                    ActivityAlarm activity = (ActivityAlarm) this.target;
                    core.LoadResult result = (core.LoadResult) payload;
                    // The progress dialog is removed first so it goes away whatever the outcome.
                    helper.DialogHelper.dismissDialog(activity.getSupportFragmentManager(), "DIALOG_PROGRESS_INIT");
                    // A failed load shows its message and closes the activity.
                    if (result.failed) {
                        Toast.makeText(activity.getApplicationContext(), result.message, Toast.LENGTH_SHORT).show();
                        activity.finish();
                    } else if (((Integer) result.data).intValue() < 2) {
                        try {
                            InputStream stream = activity.getResources().getAssets().open("info.txt");
                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                            StringBuilder builder = new StringBuilder();
                            while (true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    break;
                                }
                                builder.append(line);
                                // Each asset line is followed by a break tag so line breaks
                                // survive HTML parsing; lines A and B become A<br/>B<br/>.
                                builder.append("<br/>");
                            }
                            reader.close();
                            // Parallel arrays: entries[0] and entries[1] label the two buttons,
                            // and the whole values array goes to both listeners. Fewer than two
                            // entries throws and lands in the catch below.
                            String[] entries = activity.getResources().getStringArray(R.array.developer_entries);
                            String[] values = activity.getResources().getStringArray(R.array.developer_values);
                            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity, 0);
                            dialogBuilder.setTitle(R.string.str_notice);
                            String html = builder.toString();
                            // API 24 and up use the overload that takes a mode; older devices use
                            // the single-argument form.
                            dialogBuilder.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html));
                            dialogBuilder.setNeutralButton(entries[0], null);
                            dialogBuilder.setPositiveButton(entries[1], null);
                            dialogBuilder.setOnCancelListener(new AlarmCancelListener(activity));
                            androidx.appcompat.app.AlertDialog dialog = dialogBuilder.create();
                            // Touches outside cannot close the dialog; the back key cancels it and
                            // reaches AlarmCancelListener.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            // getButton only returns the buttons once the dialog is shown, so the
                            // click listeners are attached here, and the null listeners given to
                            // the builder are replaced.
                            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new FirstButtonClickListener(activity, values));
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SecondButtonClickListener(activity, values));
                            return;
                        } catch (Exception e) {
                            // Any failure in this block, such as a missing asset, is only printed;
                            // execution then reaches the return below and no dialog appears.
                            e.printStackTrace();
                        }
                    } else {
                        String[] required;
                        // API 33 and up ask for the three media permissions; older versions use
                        // the activity's own list.
                        if (Build.VERSION.SDK_INT >= 33) {
                            required = new String[]{"android.permission.READ_MEDIA_IMAGES",
                                    "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO"};
                        } else {
                            required = ActivityAlarm.REQUIRED_PERMISSIONS;
                        }
                        Context applicationContext = activity.getApplicationContext();
                        // granted stays 0 when any required permission is missing
                        check: {
                            // Below API 23 permissions are granted at install time, so the loop is
                            // skipped and the flag becomes 1.
                            if (Build.VERSION.SDK_INT >= 23) {
                                int length = required.length;
                                for (int index = 0; index < length; index++) {
                                    if (applicationContext.checkSelfPermission(required[index]) != PackageManager.PERMISSION_GRANTED) {
                                        // The first missing permission leaves the labeled block
                                        // and skips the assignment of 1.
                                        break check;
                                    }
                                }
                            }
                            granted = 1;
                        }
                        if (granted != 0) {
                            AlarmUtils.requestIgnoreBatteryOptimization(activity);
                        } else {
                            // The request covers the whole array, including any permissions
                            // already held.
                            activity.permissionLauncher.launch(required);
                        }
                    }
                    return;
                }
            case 9:
                {
                    ActivityChannelSearch activity = (ActivityChannelSearch) this.target;
                    model.VideoEntry channel = (model.VideoEntry) payload;
                    // The load runs synchronously on the thread executing this task; only the
                    // display step is posted.
                    core.LoadResult result = core.VideoLoader.load(channel.channelId);
                    // The channel entry and code 3 travel with the result to the display task.
                    core.AppExecutors.Holder.INSTANCE.mainThread.execute(new ShowResultTask(activity, result, channel, 3));
                    return;
                }
            case 10:
                {
                    ActivityVideoSearch activity = (ActivityVideoSearch) this.target;
                    core.LoadResult result = (core.LoadResult) payload;
                    // The loading bar is hidden and the list is shown before the result is
                    // examined, on failure as well as success.
                    activity.loadingBar.setVisibility(View.INVISIBLE);
                    activity.videoList.setVisibility(View.VISIBLE);
                    if (result.failed) {
                        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity, 0);
                        dialogBuilder.setMessage(result.message);
                        // The failure dialog cannot be cancelled; only OK closes it, handled by
                        // SortDialogClickListener with code 1.
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton(android.R.string.ok, new SortDialogClickListener(1, activity));
                        dialogBuilder.show();
                    } else {
                        Object data;
                        Object value = data = result.data;
                        // The data is assumed to be an ArrayList; an empty one skips to the
                        // no-results toast below.
                        if (((ArrayList) data).size() != 0) {
                            List list = (List) value;
                            activity.hasMore = true;
                            // The same page came back again: stop paging
                            if (activity.nextPageToken.equals(((model.VideoEntry) list.get(0)).id)) {
                                activity.hasMore = false;
                                activity.videoList.removeFooterView(activity.footerView);
                                return;
                            }
                            // 30 is treated as a full page: a page of 30 keeps hasMore true, while
                            // a page of 12 marks the end and removes the footer.
                            if (list.size() < 30) {
                                activity.hasMore = false;
                            }
                            if (activity.hasMore) {
                                // The footer is added only while no adapter exists, that is, on
                                // the first page. Removing it first prevents a second copy, and
                                // the false flag makes it unselectable.
                                if (activity.resultsAdapter == null) {
                                    activity.videoList.removeFooterView(activity.footerView);
                                    activity.videoList.addFooterView(activity.footerView, null, false);
                                }
                            } else {
                                activity.videoList.removeFooterView(activity.footerView);
                            }
                            ActivityVideoSearch.ResultsAdapter adapter = activity.resultsAdapter;
                            // The first page creates the adapter. Later pages append to its items
                            // and notify it, so earlier rows stay in the list.
                            if (adapter == null) {
                                ActivityVideoSearch.ResultsAdapter created = activity.resultsAdapter = activity.new ResultsAdapter(activity.getApplicationContext(), list);
                                activity.videoList.setAdapter(created);
                            } else {
                                adapter.items.addAll(list);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                            // The last entry's id becomes the token. If a page ends with id X, a
                            // later page that starts with X is treated as a repeat by the check
                            // above.
                            activity.currentQuery = ((model.VideoEntry) list.get(0)).query;
                            activity.nextPageToken = ((model.VideoEntry) list.get(list.size() - 1)).id;
                            return;
                        }
                        // An empty page shows the toast only when the list holds no rows yet; the
                        // search text is wrapped in corner brackets before the message.
                        if (activity.videoList.getCount() == 0) {
                            Toast.makeText(activity.getApplicationContext(),
                                    new StringBuilder("「").append(activity.query).append("」").append(activity.getString(R.string.msg_failed_video_search)).toString(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    // Reached after a failure dialog and after an empty page; in both cases paging
                    // ends by removing the footer.
                    activity.videoList.removeFooterView(activity.footerView);
                    return;
                }
            case 11:
                {
                    AboutDialogFragment fragment = (AboutDialogFragment) this.target;
                    core.LoadResult result = (core.LoadResult) payload;
                    // The progress dialog tagged DIALOG_PROGRESS is dismissed before either
                    // outcome is shown.
                    helper.DialogHelper.dismissDialog(fragment.getParentFragmentManager(), "DIALOG_PROGRESS");
                    if (result.failed) {
                        Toast.makeText(fragment.activity, result.message, Toast.LENGTH_SHORT).show();
                    } else {
                        File file = (File) result.data;
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.activity, 0);
                        // A null File shows a message whose Yes button has no listener and only
                        // closes the dialog. A non-null file adds a No button and hands the file
                        // to AlarmDialogListener with code 2.
                        if (file == null) {
                            builder.setMessage(R.string.msg_latest_version);
                        } else {
                            builder.setMessage(R.string.msg_update_apk);
                            builder.setNegativeButton(android.R.string.no, null);
                            listener = new AlarmDialogListener(fragment, 2, file);
                        }
                        // listener is still null on the latest-version path, so Yes there just
                        // dismisses.
                        builder.setPositiveButton(android.R.string.yes, listener);
                        builder.show();
                    }
                    return;
                }
            case 12:
                {
                    HolidayListDialogFragment fragment = (HolidayListDialogFragment) this.target;
                    core.LoadResult result = (core.LoadResult) payload;
                    // The progress bar is set to GONE, so it frees its layout space, unlike the
                    // INVISIBLE loading bar in branch 10.
                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.listView.setVisibility(View.VISIBLE);
                    if (result.failed) {
                        Toast.makeText(fragment.activity, result.message, Toast.LENGTH_SHORT).show();
                    } else {
                        // A fresh adapter replaces any earlier one, so repeated results do not
                        // accumulate.
                        fragment.listView.setAdapter(new HolidayListDialogFragment.HolidayAdapter(fragment.activity, (List) result.data));
                    }
                    return;
                }
            default:
                // The target must be a Context and the payload an Exception; its message is shown
                // as a long toast.
                Toast.makeText((Context) this.target, ((Exception) payload).getMessage(), Toast.LENGTH_LONG).show();
                return;
        }
    }

    /**
     * The arguments come in a different order than the fields: target first, then taskId, then
     * payload. All three are final, so a task cannot change after it is created.
     */
    public UiUpdateTask(Object target, int taskId, Object payload) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
    }
}

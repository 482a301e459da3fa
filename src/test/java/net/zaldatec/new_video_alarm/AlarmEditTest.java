/*
 * Drives ActivityAlarmEdit under Robolectric as a user does, through its buttons, dialogs and
 * activity results. Each test then checks the screen text, view visibility, the rows in T_ALARM
 * and T_HOLIDAY, and the alarms scheduled with the system. setUp resets the database, calls
 * Screen.useStubServer and writes both API keys into the package metadata, and most tests seed
 * both holiday years before opening. open() reaches the editor from the alarm list, while start()
 * builds it straight from an intent, as a share does. The dialog helpers always act on the newest
 * dialog and call Screen.settle afterwards, so each assertion sees the state after the action's
 * follow-up work.
 */
package net.zaldatec.new_video_alarm;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.alarm.AlarmUtils;
import core.DatabaseHelper;
import model.AlarmData;
import model.VideoEntry;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;
import net.zaldatec.new_video_alarm.ui.ActivityChannelSearch;
import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ActivityAlarmEdit, opened as the app opens it: from the alarm list or by a share. */
@RunWith(RobolectricTestRunner.class)
public class AlarmEditTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built; seeded and expected holiday rows use this year and the
     * next.
     */
    final int year = Calendar.getInstance().get(Calendar.YEAR);
    ActivityAlarm list;
    Intent opened;
    /**
     * Kept so a test can recreate the same editor instance, as a rotation does.
     */
    ActivityController<ActivityAlarmEdit> controller;

    @Before
    public void setUp() throws Exception {
        Screen.resetDatabase();
        Screen.useStubServer();
        // the API keys a release build carries in its manifest
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString(app.getPackageName() + ".youtube.API_KEY", "test-key");
        meta.putString(app.getPackageName() + ".calendar.API_KEY", "test-key");
    }

    SQLiteDatabase db() {
        return DatabaseHelper.getInstance(app).getWritableDatabase();
    }

    int count(String where) {
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + where, null)) {
            // Returns -1 if the query gives no row, which is never a real count.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** T_HOLIDAY holds this year and next, so opening fetches nothing. */
    void seedHolidays() {
        // Writes one row for each of year and year+1, the two years the editor looks for on
        // opening.
        for (int y = year; y <= year + 1; y++) {
            ContentValues v = new ContentValues();
            v.put("year", y); v.put("month", 0); v.put("day", 1); v.put("title", "元日");
            db().insert("T_HOLIDAY", null, v);
        }
    }

    /** Opens the alarm list, then the edit screen from its add button (row -1) or the row's Edit. */
    ActivityAlarmEdit open(int row) throws Exception {
        list = (ActivityAlarm) Screen.launch();
        // Clears whatever the list shows on launch, so later newest-dialog lookups reach only
        // dialogs this test opens.
        for (Dialog d : Screen.dialogs()) d.dismiss();
        if (row < 0) {
            click(list, R.id.B_ADD);
        } else {
            ListView lv = list.findViewById(R.id.LV_MAIN);
            // Tapping a row opens a choice dialog, and its entry 0 is what leads to the editor
            // here.
            lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getAdapter().getItemId(row));
            Screen.settle();
            pick(0);
        }
        // Stored in opened so a test can later hand the editor's result back to the list for this
        // same request.
        opened = shadowOf(list).getNextStartedActivity();
        return start(opened);
    }

    ActivityAlarmEdit start(Intent intent) {
        // setup() takes the activity through creation, start and resume before the test touches
        // it.
        controller = Robolectric.buildActivity(ActivityAlarmEdit.class, intent).setup();
        Screen.settle();
        return controller.get();
    }

    static Dialog lastDialog() {
        // The newest dialog is last in Screen.dialogs(); with no dialog showing this throws.
        return Screen.dialogs().get(Screen.dialogs().size() - 1);
    }

    /** Taps row `which` of the newest dialog's list. */
    static void pick(int which) {
        ListView lv = ((AlertDialog) lastDialog()).getListView();
        // The row position is also passed as the item id.
        lv.performItemClick(lv.getAdapter().getView(which, null, lv), which, which);
        Screen.settle();
    }

    static void button(int which) {
        // Handles both the AndroidX and the framework AlertDialog, whose getButton methods are
        // separate; TimePickerDialog is a framework AlertDialog.
        Dialog d = lastDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        Screen.settle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Screen.settle();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Fills the text field of the newest dialog and presses its positive button, as a user
     * confirming input does.
     */
    static void type(String text) {
        ((EditText) lastDialog().findViewById(R.id.ET_VALUE)).setText(text);
        button(BUTTON_POSITIVE);
    }

    /** Chooses a mode in its dialog; returns what the mode's own button then started. */
    static Intent mode(ActivityAlarmEdit edit, int mode) {
        click(edit, R.id.B_MODE);
        pick(mode);
        // Null when the chosen mode starts no activity.
        return shadowOf(edit).getNextStartedActivity();
    }

    // ---------------------------------------------------------------- 1. each field from its control

    @Test
    public void titleAndKeywordComeFromTheTextDialogWhichRefusesBlank() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        click(edit, R.id.B_TITLE);
        // Whitespace-only input is refused with a toast and the dialog stays open, so there is
        // still exactly one dialog and the next type() goes to it.
        type("  ");
        assertEquals("タイトルを入力してください", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Screen.dialogs().size());
        type("朝の音楽");
        click(edit, R.id.B_KEYWORD);
        type("猫");
        // Both text dialogs closed after valid input.
        assertTrue(Screen.dialogs().isEmpty());
        String text = Screen.text(edit);
        assertTrue(text, text.contains("朝の音楽") && text.contains("猫"));
    }

    @Test
    public void timeComesFromThePickerIn24hOrAmPm() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        click(edit, R.id.B_TIME);
        // With default settings the picker is 24-hour and the button shows zero-padded HH:mm.
        assertTrue(shadowOf((TimePickerDialog) lastDialog()).getIs24HourView());
        ((TimePickerDialog) lastDialog()).updateTime(19, 5);
        button(BUTTON_POSITIVE);
        assertEquals("19:05", ((TextView) edit.findViewById(R.id.B_TIME)).getText().toString());

        // With the system setting at 12, both the picker and the button switch to 12-hour form,
        // while alarmData still keeps 24-hour values: 7:30 AM is 450 minutes.
        Settings.System.putString(edit.getContentResolver(), Settings.System.TIME_12_24, "12");
        click(edit, R.id.B_TIME);
        assertFalse(shadowOf((TimePickerDialog) lastDialog()).getIs24HourView());
        ((TimePickerDialog) lastDialog()).updateTime(7, 30);
        button(BUTTON_POSITIVE);
        assertEquals("07:30 AM", ((TextView) edit.findViewById(R.id.B_TIME)).getText().toString());
        assertEquals(7 * 60 + 30, edit.alarmData.hour * 60 + edit.alarmData.minute);
    }

    @Test
    public void weekdaysShowTheHolidayBoxAndOnceClearsThem() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        assertFalse(shown(edit, R.id.LL_HOLIDAY));
        click(edit, R.id.B_WEEK);
        // Entries 0 and 6 of the weekday list show as 日 and 土, and picking any day reveals the
        // holiday row.
        pick(0);
        pick(6);
        button(BUTTON_POSITIVE);
        assertTrue(Screen.text(edit).contains("日 土"));
        assertTrue(shown(edit, R.id.LL_HOLIDAY));
        click(edit, R.id.B_WEEK);
        // The neutral button means once only; it clears the days and hides the holiday row again.
        button(BUTTON_NEUTRAL);
        assertTrue(Screen.text(edit).contains("1回のみ"));
        assertFalse(shown(edit, R.id.LL_HOLIDAY));
    }

    @Test
    public void eachModeShowsItsRowsAndTheSortListFollowsTheMode() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        click(edit, R.id.B_KEYWORD_ORDERBY);
        // Outside channel mode the sort list has four entries, and entry 3 shows 再生回数順.
        assertEquals(4, ((AlertDialog) lastDialog()).getListView().getCount()); // arr_sort
        pick(3);
        assertTrue(Screen.text(edit).contains("再生回数順"));
        int[] rows = {R.id.LL_KEYWORD, R.id.LL_VIDEO, R.id.LL_CHANNEL, R.id.LL_FILE};
        // Walks the modes from 3 down to 0; for each, only the row at the same index in rows is
        // visible, and the sort row appears only for modes 0 and 2.
        for (int m = 3; m >= 0; m--) {
            mode(edit, m);
            for (Dialog d : Screen.dialogs()) d.dismiss(); // mode 0 opens the keyword dialog
            for (int i = 0; i < 4; i++) assertEquals(m + ":" + i, i == m, shown(edit, rows[i]));
            assertEquals(m == 0 || m == 2, shown(edit, R.id.LL_KEYWORD_ORDERBY));
        }
        // After switching to channel mode the sort text shows 新しい順, and its list has three
        // entries.
        mode(edit, 2);
        assertTrue(Screen.text(edit).contains("新しい順"));
        click(edit, R.id.B_KEYWORD_ORDERBY);
        assertEquals(3, ((AlertDialog) lastDialog()).getListView().getCount()); // arr_sort2
    }

    @Test
    public void volumeVibrationSnoozeAndMannerAreSaved() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        // Auto snooze starts checked with the count row visible; unchecking hides the row, and two
        // clicks leave it checked, so it saves as 1.
        assertTrue(shown(edit, R.id.LL_SNOOZE_CNT));
        click(edit, R.id.CB_AUTO_SNOOZE);
        assertFalse(shown(edit, R.id.LL_SNOOZE_CNT));
        click(edit, R.id.CB_AUTO_SNOOZE);
        assertTrue(shown(edit, R.id.LL_SNOOZE_CNT));
        ((SeekBar) edit.findViewById(R.id.SB_VOLUME)).setProgress(3);
        // The volume bar at 3 saves as 3, and this click turns vibration on, saving 1.
        click(edit, R.id.CB_VIBRATOR);
        click(edit, R.id.B_SNOOZE_INTERVAL);
        // Picks entry 2 for the interval and entry 1 for the count; those positions are what the
        // columns store, and the screen then shows 15分.
        pick(2);
        click(edit, R.id.B_SNOOZE_CNT);
        pick(1);
        click(edit, R.id.B_MANNER);
        pick(0);
        assertTrue(Screen.text(edit).contains("15分"));
        click(edit, R.id.B_OK);
        assertEquals(1, count("T_ALARM WHERE volume = 3 AND vibrator = 1 AND snooze_interval = 2 AND auto_snooze = 1 AND snooze_cnt = 1 AND manner = 0"));
    }

    // ---------------------------------------------------------------- 2. video, channel and file pickers

    static Intent answer(String id, String title) {
        // Builds the result intent a picker returns: a VideoEntry under dataYoutube and a 4x3 PNG
        // under thumbnail, the same extras ShowResultTask puts for a chosen channel.
        VideoEntry v = new VideoEntry();
        v.videoId = id;
        v.title = title;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return new Intent().putExtra("dataYoutube", v).putExtra("thumbnail", png.toByteArray());
    }

    @Test
    public void videoChannelAndFileComeFromTheirPickersAndANewModeClearsTheOld() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        Intent search = mode(edit, 1);
        assertEquals(ActivityVideoSearch.class.getName(), search.getComponent().getClassName());
        // Delivers the result as if the search screen had finished with OK.
        shadowOf(edit).receiveResult(search, Activity.RESULT_OK, answer("mUs1cWake01", "Wake Up Music"));
        Screen.settle();
        assertTrue(Screen.text(edit).contains("Wake Up Music"));
        assertTrue(shown(edit, R.id.IV_THUMBNAIL));

        search = mode(edit, 2);
        assertEquals(ActivityChannelSearch.class.getName(), search.getComponent().getClassName());
        // Switching mode drops the previous video title and thumbnail before any channel is
        // chosen.
        assertFalse(shown(edit, R.id.IV_THUMBNAIL));
        assertFalse(Screen.text(edit).contains("Wake Up Music"));
        shadowOf(edit).receiveResult(search, Activity.RESULT_OK, answer("UCmorningMusic3kT8vW1qRz", "Morning Music"));
        Screen.settle();
        assertEquals("UCmorningMusic3kT8vW1qRz", edit.alarmData.videoId);
        assertTrue(Screen.text(edit).contains("Morning Music"));

        Intent chooser = mode(edit, 3);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " video/*", pick.getAction() + " " + pick.getType());
        // Switching to file mode already emptied videoId, before any file is chosen.
        assertEquals("", edit.alarmData.videoId);
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/video%3A7");
        // Answers the display-name query for this URI with wake.mp4 and reports one row.
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() { // the provider's display name
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "wake.mp4"; }
            @Override public void close() { }
        });
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        Screen.settle();
        assertTrue(Screen.text(edit).contains("wake.mp4"));
        click(edit, R.id.B_OK);
        // The saved file_path is the URI string, and video_id stays empty.
        assertEquals(1, count("T_ALARM WHERE mode = 3 AND video_id = '' AND file_path = '" + uri + "'"));
    }

    // ---------------------------------------------------------------- 3. OK, Cancel, rotation

    @Test
    public void okInsertsSetsTheAlarmAndReturnsItToTheListThenEditUpdates() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        click(edit, R.id.B_TITLE);
        type("朝の音楽");
        // a save that the database refuses sets no alarm and leaves the screen open
        db().execSQL("CREATE TRIGGER refuse BEFORE INSERT ON T_ALARM BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END");
        click(edit, R.id.B_OK);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("disk I/O error"));
        assertFalse(edit.isFinishing());
        // The failed save scheduled no alarm.
        assertEquals(0, AlarmFiringTest.alarms().getScheduledAlarms().size());
        db().execSQL("DROP TRIGGER refuse");
        click(edit, R.id.B_OK);
        assertTrue(edit.isFinishing());
        assertEquals(1, count("T_ALARM WHERE title = '朝の音楽' AND enable = 1"));
        // The result carries the saved alarm under dataAlarm, with the recno the insert assigned.
        AlarmData returned = shadowOf(edit).getResultIntent().getParcelableExtra("dataAlarm");
        assertEquals(1, count("T_ALARM WHERE recno = " + returned.recno));
        assertEquals(1, AlarmFiringTest.alarms().getScheduledAlarms().size());
        // Hands the editor's result back to the list under the intent that opened it, so the list
        // shows the new title.
        shadowOf(list).receiveResult(opened, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Screen.settle();
        assertTrue(Screen.text(list).contains("朝の音楽"));

        // Row 0 is the alarm just saved; saving again updates it, leaving one row with the same
        // recno.
        edit = open(0);
        assertTrue(Screen.text(edit).contains("朝の音楽"));
        click(edit, R.id.B_TITLE);
        type("昼寝");
        click(edit, R.id.B_OK);
        assertEquals(1, count("T_ALARM"));
        assertEquals(1, count("T_ALARM WHERE title = '昼寝' AND recno = " + returned.recno));
    }

    @Test
    public void cancelClosesWithoutSaving() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        click(edit, R.id.B_TITLE);
        type("朝の音楽");
        click(edit, R.id.B_CANCEL);
        assertTrue(edit.isFinishing());
        // Cancel finishes with RESULT_CANCELED and writes no row.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals(0, count("T_ALARM"));
    }

    @Test
    public void theFormSurvivesARotation() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        click(edit, R.id.B_TITLE);
        type("朝の音楽");
        click(edit, R.id.B_WEEK);
        pick(1);
        button(BUTTON_POSITIVE);
        click(edit, R.id.CB_HOLIDAY);
        click(edit, R.id.CB_AUTO_SNOOZE);
        mode(edit, 1);
        // recreate() destroys and rebuilds the activity with its saved state, as a configuration
        // change does.
        edit = controller.recreate().get();
        Screen.settle();
        String text = Screen.text(edit);
        // Title, Monday (entry 1) and video mode survive, along with the checked holiday box and
        // the unchecked auto snooze, which hides the count row.
        assertTrue(text, text.contains("朝の音楽") && text.contains("月") && text.contains("動画"));
        assertTrue(((CheckBox) edit.findViewById(R.id.CB_HOLIDAY)).isChecked());
        assertFalse(shown(edit, R.id.LL_SNOOZE_CNT));
        assertTrue(shown(edit, R.id.LL_VIDEO));
    }

    // ---------------------------------------------------------------- 4. holidays on opening

    @Test
    public void openingFetchesMissingHolidaysFromTheCalendar() throws Exception {
        // With nothing seeded both years are missing, so opening fetches holidays under a progress
        // dialog, then closes it and shows a toast.
        ActivityAlarmEdit edit = open(-1);
        boolean progress = false;
        // Looks through every dialog ever shown, since the progress dialog is closed by now.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.TV_MESSAGE);
            progress |= message != null && "しばらくお待ちください…".contentEquals(message.getText());
        }
        assertTrue(progress);
        assertTrue(Screen.dialogs().isEmpty());
        assertEquals("祝日を更新しました", ShadowToast.getTextOfLatestToast());
        // what the stand-in holds for this year and next (it covers only some years)
        long expected = Files.readAllLines(Paths.get("stubs/data/holidays.tsv")).stream()
                .filter(l -> l.startsWith(year + "-") || l.startsWith((year + 1) + "-")).count();
        // Counts lines dated this year or next, so the check holds whichever years the file
        // covers.
        assertEquals(expected, count("T_HOLIDAY WHERE year IN (" + year + "," + (year + 1) + ")"));
    }

    @Test
    public void openingWithBothYearsStoredFetchesNothing() throws Exception {
        seedHolidays();
        open(-1);
        // Only the two seeded rows remain, and no toast was shown.
        assertEquals(2, count("T_HOLIDAY"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    // ---------------------------------------------------------------- 5. a shared link

    Intent share(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        // Resolves the share through the manifest's intent filters, checks it lands on the editor,
        // then makes the intent explicit.
        String target = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(ActivityAlarmEdit.class.getName(), target);
        return intent.setClassName(app, target);
    }

    @Test
    public void aSharedLinkOpensTheScreenWithThatVideo() throws Exception {
        seedHolidays();
        // The short link's path is the video ID; the full title shown comes from the video lookup.
        ActivityAlarmEdit edit = start(share("https://youtu.be/mUs1cWake01"));
        assertTrue(Screen.text(edit).contains("Wake Up Music ☀ 1 hour"));
        assertTrue(shown(edit, R.id.LL_VIDEO) && shown(edit, R.id.IV_THUMBNAIL));
        click(edit, R.id.B_OK);
        assertEquals(1, count("T_ALARM WHERE mode = 1 AND video_id = 'mUs1cWake01' AND thumbnail IS NOT NULL"));
    }

    @Test
    public void anUnknownSharedIdShowsTheErrorAndClosesOnOk() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = start(share("https://youtu.be/nOsuchVid00"));
        // An ID with no matching video shows the not-found message in a dialog, and its OK closes
        // the screen.
        assertTrue(Screen.text(edit).contains("「nOsuchVid00」の動画は見つかりませんでした"));
        button(BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void okRefusesVideoChannelOrFileModeWithoutItsChoice() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        String[] refusals = {"動画を選択してください", "チャンネルを選択してください", "ファイルを選択してください"};
        // Modes 1 to 3 without a choice are each refused with their own toast, refusals[m - 1],
        // and nothing is saved.
        for (int m = 1; m <= 3; m++) {
            mode(edit, m);
            click(edit, R.id.B_OK);
            assertEquals(refusals[m - 1], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(edit.isFinishing());
        assertEquals(0, count("T_ALARM"));
    }

    @Test
    public void sundayIsWeek1AndTheAlarmIsSetForASunday() throws Exception {
        seedHolidays();
        ActivityAlarmEdit edit = open(-1);
        click(edit, R.id.B_WEEK);
        // Entry 0 is Sunday and is stored as week1.
        pick(0);
        button(BUTTON_POSITIVE);
        click(edit, R.id.B_OK);
        assertEquals(1, count("T_ALARM WHERE week1 = 1 AND week2 + week3 + week4 + week5 + week6 + week7 = 0"));
        Calendar at = Calendar.getInstance();
        // The next scheduled trigger lands on a Sunday.
        at.setTimeInMillis(AlarmFiringTest.alarms().getNextScheduledAlarm().triggerAtTime);
        assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void aOneOffClearsSkip() throws Exception {
        seedHolidays();
        AppStartTest.insertAlarm("朝", 6, 30, 1, 1);
        // Every row is flagged skip before the editor opens.
        db().execSQL("UPDATE T_ALARM SET skip = 1");
        ActivityAlarmEdit edit = open(0);
        click(edit, R.id.B_WEEK);
        // The neutral button makes the alarm one-off; saving then clears skip as well as the
        // weekday flags.
        button(BUTTON_NEUTRAL);
        click(edit, R.id.B_OK);
        assertEquals(1, count("T_ALARM WHERE skip = 0 AND week2 = 0"));
    }

    @Test
    public void formatTimeIn24hAnd12h() {
        // In 24-hour form both fields are zero-padded to two digits.
        assertEquals("00:05 23:59", AlarmUtils.formatTime(app, 0, 5) + " " + AlarmUtils.formatTime(app, 23, 59));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        // In 12-hour form hour 0 shows as 12 AM, 12 as 12 PM and 13 as 01 PM.
        assertEquals("12:05 AM|11:59 AM|12:00 PM|01:30 PM", AlarmUtils.formatTime(app, 0, 5) + "|" + AlarmUtils.formatTime(app, 11, 59)
                + "|" + AlarmUtils.formatTime(app, 12, 0) + "|" + AlarmUtils.formatTime(app, 13, 30));
    }
}

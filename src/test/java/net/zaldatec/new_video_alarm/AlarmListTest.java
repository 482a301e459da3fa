/*
 * Tests the alarm list screen from the user's side at a fixed 411×891 dp screen size. Rows are
 * written straight into T_ALARM, then the tests tap switches, click rows, choose dialog items and
 * compare what the rows show, what the database holds and what AlarmManager has set. Dialogs are
 * read through Screen.dialogs, with the newest last. The list opens the edit screen for a result,
 * and editAndOk completes that round trip by building the edit activity from the captured intent
 * and feeding its result back. The static helpers are shared with AlarmRulesTest.
 */
package net.zaldatec.new_video_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import core.DatabaseHelper;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;
import net.zaldatec.new_video_alarm.ui.ActivityPlayNew;
import net.zaldatec.new_video_alarm.ui.ActivitySetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The alarm list (ActivityAlarm): each job from the user's side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AlarmListTest {
    @Before
    public void setUp() throws Exception {
        Screen.resetDatabase();
        Screen.useStubServer();
        // a later start: the first start's notice is tested on its own
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("startCount", 1).commit();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context()).getWritableDatabase();
    }

    /** Inserts an alarm: a one-off keyword alarm, disabled, changed by the column/value pairs given. */
    static int insert(Object... pairs) {
        ContentValues values = new ContentValues();
        // Defaults make a disabled, not skipped, one-off keyword alarm with no weekdays. Later
        // pairs override them, and every value except a byte[] blob is passed as its
        // String.valueOf text.
        for (String column : "week1 week2 week3 week4 week5 week6 week7 mode enable skip holiday".split(" ")) values.put(column, 0);
        values.put("keyword", "ニュース");
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof byte[]) values.put((String) pairs[i], (byte[]) pairs[i + 1]);
            else values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        // The row id serves as the recno the tests look up.
        return (int) db().insert("T_ALARM", null, values);
    }

    /** The stored row of that alarm, column by column (blobs as arrays); empty when there is none. */
    static Map<String, String> stored(int recno) {
        // A TreeMap keeps columns in name order, so two rows compare with equals whatever order
        // the cursor returns them in.
        Map<String, String> row = new TreeMap<>();
        try (Cursor c = db().rawQuery("SELECT * FROM T_ALARM WHERE recno = " + recno, null)) {
            // moveToFirst is part of the loop condition, so a missing row leaves the map empty,
            // and stored(recno).isEmpty() then proves a delete. Blobs become text such as "[1, 2,
            // 3]".
            for (int i = 0; c.moveToFirst() && i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_BLOB ? Arrays.toString(c.getBlob(i)) : c.getString(i));
            }
        }
        return row;
    }

    /** The alarms set with AlarmManager, as "recno snooze trigger-time", sorted. */
    static List<String> alarmsSet() {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : AlarmFiringTest.alarms().getScheduledAlarms()) {
            Intent tick = shadowOf(alarm.operation).getSavedIntent();
            // Entries read like "3 false <trigger millis>". A missing recno extra shows as 0.
            out.add(tick.getIntExtra("recno", 0) + " " + tick.getBooleanExtra("snooze", false) + " " + alarm.triggerAtTime);
        }
        // Plain string order, so "10 …" sorts before "9 …". AlarmRulesTest builds its expected
        // lists with a TreeSet, which orders them the same way.
        Collections.sort(out);
        return out;
    }

    /** Now moved by the hours and days given, to the minute. */
    static Calendar shift(int hours, int days) {
        Calendar at = Calendar.getInstance();
        // Hours are added before days, so shift(1, 3) at 10:20:35 gives 11:20:00 three days later.
        // When the added hour crosses midnight the date moves one day further.
        at.add(Calendar.HOUR_OF_DAY, hours);
        at.add(Calendar.DATE, days);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    static View row(ActivityAlarm activity, int position) {
        // The ListView's children are only the rows on screen, so the list position is offset by
        // the first visible one; a row off screen gives null.
        return activity.listView.getChildAt(position - activity.listView.getFirstVisiblePosition());
    }

    static String rowText(ActivityAlarm activity, int position) {
        View row = row(activity, position);
        StringBuilder out = new StringBuilder();
        // The fields are joined with '|' in this order and followed by the switch states, for
        // example "title|06:30|days|mode|info|on skip".
        for (int id : new int[]{R.id.TV_TITLE, R.id.TV_TIME, R.id.TV_WEEK, R.id.TV_MODE, R.id.TV_INFO}) {
            out.append(((TextView) row.findViewById(id)).getText()).append('|');
        }
        return out.append(((CompoundButton) row.findViewById(R.id.S_ENABLE)).isChecked() ? "on" : "off")
                .append(((CompoundButton) row.findViewById(R.id.CB_SKIP)).isChecked() ? " skip" : "").toString();
    }

    static List<String> titles(ActivityAlarm activity) {
        List<String> out = new ArrayList<>();
        // Counts only the child views present, that is, the rows laid out on screen.
        for (int i = 0; i < activity.listView.getChildCount(); i++) {
            out.add(((TextView) activity.listView.getChildAt(i).findViewById(R.id.TV_TITLE)).getText().toString());
        }
        return out;
    }

    /** A finger's tap: down and up on the view's middle. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // A real down/up pair at the same point, so the toggle goes through the view's touch
        // handling rather than a direct performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screen.settle();
    }

    static AlertDialog lastDialog() {
        return (AlertDialog) Screen.dialogs().get(Screen.dialogs().size() - 1);
    }

    /** Chooses an item of the newest dialog's list. */
    static void choose(int item) {
        ListView list = lastDialog().getListView();
        // The child index stands in for the item position, which holds only while every item of
        // the dialog's list is laid out.
        list.performItemClick(list.getChildAt(item), item, item);
        Screen.settle();
    }

    /** Taps a row and chooses Edit, Copy, Delete or Rehearsal (0 to 3). */
    static void rowMenu(ActivityAlarm activity, int position, int item) {
        // A row click opens its action dialog, whose list gives choose its items.
        activity.listView.performItemClick(row(activity, position), position, position);
        Screen.settle();
        choose(item);
    }

    /** Follows the edit screen the list opened, presses its OK and hands its answer back to the list. */
    static ActivityAlarmEdit editAndOk(ActivityAlarm activity) {
        // Robolectric records the request instead of starting the edit screen, so this intent is
        // what the list asked for.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        int year = Calendar.getInstance().get(Calendar.YEAR);  // holidays stored: the edit screen fetches none
        db().execSQL("INSERT INTO T_HOLIDAY VALUES (" + year + ", 0, 1, '元日'), (" + (year + 1) + ", 0, 1, '元日')");
        // The edit screen is built from that same intent and gets the extras the list put there.
        ActivityAlarmEdit edit = Robolectric.buildActivity(ActivityAlarmEdit.class, opened.intent).setup().get();
        Screen.settle();
        edit.findViewById(R.id.B_OK).performClick();
        Screen.settle();
        // Passes the edit screen's result code and data to the list, as the system would when the
        // edit screen finishes.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Screen.settle();
        return edit;
    }

    @Test
    public void listShowsEachAlarmsTimeDaysModeAndSwitches() throws Exception {
        // Covers the three modes (0, 1, 2), a weekly enabled and skipped row, a disabled one-off,
        // and a weekly enabled row on day 1.
        insert("title", "朝", "hour", 6, "minute", 30, "week2", 1, "week4", 1, "week7", 1, "enable", 1, "skip", 1);
        insert("title", "昼寝", "hour", 13, "minute", 5, "mode", 1, "video_title", "猫の動画");
        insert("title", "夜", "hour", 22, "minute", 0, "week1", 1, "mode", 2, "video_title", "料理チャンネル", "enable", 1);

        ActivityAlarm activity = (ActivityAlarm) Screen.launch();
        assertEquals("朝|06:30|月 水 土|キーワード|ニュース|on skip", rowText(activity, 0));
        assertEquals("昼寝|13:05|1回のみ|動画|猫の動画|off", rowText(activity, 1));
        assertEquals("夜|22:00|日|チャンネル|料理チャンネル|on", rowText(activity, 2));
        // The skip box is disabled on a one-off row.
        assertFalse(row(activity, 1).findViewById(R.id.CB_SKIP).isEnabled());
    }

    @Test
    public void sortButtonOffersTheThreeOrdersAndTheListFollows() throws Exception {
        insert("title", "B", "hour", 7, "minute", 0);
        insert("title", "C", "hour", 6, "minute", 45);
        insert("title", "A", "hour", 9, "minute", 15);
        ActivityAlarm activity = (ActivityAlarm) Screen.launch();
        // Indexed by the dialog item chosen: 0 keeps insertion order B, C, A; 1 sorts by time
        // (6:45 before 7:00 before 9:15); 2 sorts by title.
        String[] orders = {"[B, C, A]", "[C, B, A]", "[A, B, C]"};
        // Choosing 1, then 2, then 0 makes every pick change the order from the previous one.
        for (int order : new int[]{1, 2, 0}) {
            activity.findViewById(R.id.IB_SORT).performClick();
            Screen.settle();
            assertTrue(Screen.text(activity), Screen.text(activity).contains("登録順\n時刻順\nタイトル順\n"));
            choose(order);
            assertEquals(orders[order], titles(activity).toString());
        }
    }

    @Test
    public void enableSwitchSetsTheNextAlarmAndToastsItsDateSkipBoxStoresSkipOffCancelsBothTicks() throws Exception {
        // An hour from now, so the one-off's time has not passed and it should be set for exactly
        // that minute.
        Calendar at = shift(1, 0);
        int recno = insert("title", "朝", "hour", at.get(Calendar.HOUR_OF_DAY), "minute", at.get(Calendar.MINUTE));
        ActivityAlarm activity = (ActivityAlarm) Screen.launch();
        tap(row(activity, 0).findViewById(R.id.S_ENABLE));
        assertEquals("1", stored(recno).get("enable"));
        assertEquals("[" + recno + " false " + at.getTimeInMillis() + "]", alarmsSet().toString());
        // The toast should begin with the next ring's date as year, two-digit month and two-digit
        // day; Calendar.MONTH is 0-based, hence + 1.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(String.format("%d年%02d月%02d日",
                at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DATE))));

        tap(row(activity, 0).findViewById(R.id.CB_SKIP));
        assertEquals("1", stored(recno).get("skip"));
        // Skip appears in the row while the alarm stays on.
        assertTrue(rowText(activity, 0).endsWith("|on skip"));

        app.alarm.AlarmUtils.scheduleAlarm(context(), recno, 2030, 0, 1, 7, 0, true);  // a snooze waiting
        // Switching off clears enable and leaves no tick at all, the waiting snooze included,
        // while the stored skip flag stays.
        tap(row(activity, 0).findViewById(R.id.S_ENABLE));
        assertEquals("0", stored(recno).get("enable"));
        assertEquals("[]", alarmsSet().toString());
        assertTrue(rowText(activity, 0).endsWith("|off skip"));
    }

    @Test
    public void rowOffersItsActionsEditShowsTheSavedAlarmSelectedRehearsalStartsThePlayer() throws Exception {
        insert("title", "朝", "hour", 6, "minute", 30);
        int recno = insert("title", "昼寝", "hour", 13, "minute", 5);
        ActivityAlarm activity = (ActivityAlarm) Screen.launch();
        activity.listView.performItemClick(row(activity, 1), 1, 1);
        Screen.settle();
        // The dialog shows the row's title, four actions and Cancel, in the order the item numbers
        // of rowMenu follow.
        assertTrue(Screen.text(activity), Screen.text(activity).endsWith("---- dialog\n昼寝\n編集\nコピー\n削除\nリハーサル\nCancel\n"));
        choose(0);

        ActivityAlarmEdit edit = editAndOk(activity);
        // The edit screen opened for the row that was clicked.
        assertEquals(recno, edit.alarmData.recno);
        // After the edit returns, the edited row is the selected one and the list order is
        // unchanged.
        assertEquals(1, activity.listView.getSelectedItemPosition());
        assertTrue(rowText(activity, 1), rowText(activity, 1).startsWith("昼寝|13:05|") && rowText(activity, 1).endsWith("on"));
        assertEquals("[朝, 昼寝]", titles(activity).toString());

        // Item 3 starts the player for that recno with rehearsal set.
        rowMenu(activity, 1, 3);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPlayNew.class.getName() + " " + recno + " true", play.getComponent().getClassName() + " "
                + play.getIntExtra("recno", 0) + " " + play.getBooleanExtra("rehearsal", false));
    }

    @Test
    public void deleteAsksThenRemovesTheRowAndItsTicks() throws Exception {
        int recno = insert("title", "朝", "hour", 6, "minute", 30, "week2", 1, "enable", 1);
        insert("title", "夜", "hour", 22, "minute", 0);
        // Gives the alarm a real tick, so the test can see the delete keep it and then remove it.
        app.alarm.AlarmUtils.enableAlarm(context(), recno, true, false);
        ActivityAlarm activity = (ActivityAlarm) Screen.launch();
        rowMenu(activity, 0, 2);
        assertTrue(Screen.text(activity), Screen.text(activity).endsWith("朝\nこのアラームを削除しますか？\nCancel\nOK\n"));
        // a delete that the database refuses keeps the alarm, its row and its tick
        db().execSQL("CREATE TRIGGER refuse BEFORE DELETE ON T_ALARM BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END");
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("disk I/O error"));
        assertEquals("[朝, 夜]", titles(activity).toString());
        assertEquals(1, alarmsSet().size());
        // Without the trigger, the same steps remove the row from the list and the database and
        // cancel its tick.
        db().execSQL("DROP TRIGGER refuse");
        rowMenu(activity, 0, 2);
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals("[夜]", titles(activity).toString());
        assertTrue(stored(recno).isEmpty());
        assertEquals("[]", alarmsSet().toString());
    }

    @Test
    public void addButtonOpensANewAlarmWithTheDeviceVolumeThenTheLastAlarmsDefaults() throws Exception {
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // The first new alarm should take its volume from the music stream (5).
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ActivityAlarm activity = (ActivityAlarm) Screen.launch();
        activity.findViewById(R.id.B_ADD).performClick();
        ActivityAlarmEdit first = editAndOk(activity);
        assertEquals(5, first.alarmData.volume);
        assertEquals("[アラーム 1]", titles(activity).toString());

        // The device volume changes to 2, but the second new alarm keeps 5, the value the earlier
        // alarm stored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        activity.findViewById(R.id.B_ADD).performClick();
        ActivityAlarmEdit second = editAndOk(activity);
        assertEquals(5, second.alarmData.volume);
        assertEquals("[アラーム 1, アラーム 2]", titles(activity).toString());
    }

    @Test
    public void firstStartShowsTheNoticeAndBackClosesTheAppLaterStartsAskForPermissionsThenBattery() throws Exception {
        // Clearing preferences also drops the startCount set in setUp, which turns this launch
        // into a first start.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
        Activity first = Screen.launch();
        assertTrue(Screen.text(first).contains("New Video Alarm をインストールしていただき"));
        // Each button of the first-start notice opens a store page; the dialog stays up, so the
        // next button can be pressed on it.
        lastDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=zaldatec", shadowOf(first).getNextStartedActivity().getDataString());
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=zaldatec+games", shadowOf(first).getNextStartedActivity().getDataString());
        // Back on that notice finishes the whole activity, not just the dialog.
        lastDialog().onBackPressed();
        Screen.settle();
        assertTrue(first.isFinishing());

        Activity later = Screen.launch();
        // A later start shows no dialog and asks for the three media permissions instead.
        assertEquals(0, Screen.dialogs().size());
        ShadowActivity.PermissionsRequest asked = shadowOf(later).getLastRequestedPermission();
        assertEquals("[android.permission.READ_MEDIA_IMAGES, android.permission.READ_MEDIA_VIDEO, android.permission.READ_MEDIA_AUDIO]",
                Arrays.toString(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[3] is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every permission
        // reads as granted. The battery optimisation request follows that result.
        later.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[3]);
        Screen.settle();
        Intent battery = shadowOf(later).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:" + context().getPackageName(),
                battery.getAction() + " " + battery.getDataString());
    }

    @Test
    public void menuOpensTheDeveloperFollowAndPrivacyPagesAndSettingsButtonOpensSettings() throws Exception {
        Activity activity = Screen.launch();
        ShadowActivity screen = shadowOf(activity);
        // The developer item opens a chooser dialog, and choosing item 1 opens the second store
        // page.
        screen.clickMenuItem(R.id.M_DEVELOPER);
        Screen.settle();
        choose(1);
        assertEquals("https://play.google.com/store/apps/developer?id=zaldatec+games", screen.getNextStartedActivity().getDataString());
        screen.clickMenuItem(R.id.M_FOLLOW);
        assertEquals("https://twitter.com/example_user", screen.getNextStartedActivity().getDataString());
        screen.clickMenuItem(R.id.M_PRIVACY);
        assertEquals("https://zaldatec.net/privacy_policy.html", screen.getNextStartedActivity().getDataString());
        // The settings button opens ActivitySetting directly.
        activity.findViewById(R.id.IB_SETTINGS).performClick();
        assertEquals(ActivitySetting.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Tests what happens when an alarm's tick fires and when the boot, clock-change, time-zone-change
 * and package-replaced broadcasts arrive. Rows go straight into T_ALARM through insert, and
 * AlarmUtils sets their ticks on Robolectric's shadow alarm manager. fire then delivers one tick,
 * and each test checks the activity started, the next trigger time and the enable, skip and
 * snooze_state columns. The helpers are static and package-visible, and AlarmListTest and
 * AlarmRulesTest reuse alarms from them.
 */
package net.zaldatec.new_video_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;

import app.alarm.AlarmUtils;
import core.DatabaseHelper;
import net.zaldatec.new_video_alarm.receiver.ReceiverTick;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The alarm's tick and the boot, time-change and update broadcasts, delivered to the receivers the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFiringTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's inserts start from whatever Screen.resetDatabase
        // leaves.
        Screen.resetDatabase();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores an alarm with every column as the edit screen writes it (a one-off, mode 1), the given columns changed. */
    static int insert(Object... changes) {
        // Alternating column/value pairs. The base pass is written first and the changes second,
        // so a column named in changes overwrites it: insert("enable", 0) stores 1 and then 0.
        Object[] base = {"title", "朝", "hour", 6, "minute", 30, "volume", 9, "vibrator", 0, "snooze_interval", 0,
                "auto_snooze", 0, "snooze_cnt", 0, "manner", 1, "mode", 1, "keyword", "ニュース", "keyword_orderby", 0,
                "video_id", "mUs1cWake01", "enable", 1, "skip", 0, "snooze_state", 0, "holiday", 0};
        ContentValues values = new ContentValues();
        // All seven weekday flags start at 0 so that a change such as "week3", 1 is the only day
        // set.
        for (int i = 1; i <= 7; i++) values.put("week" + i, 0);
        for (Object[] pairs : new Object[][]{base, changes}) {
            for (int i = 0; i < pairs.length; i += 2) {
                // Only Integer and String values are handled; any other value type reaches the
                // String cast and throws ClassCastException.
                if (pairs[i + 1] instanceof Integer) values.put((String) pairs[i], (Integer) pairs[i + 1]);
                else values.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        // The returned row id, which is -1 if the insert fails, is the recno the tests pass to
        // AlarmUtils and look up in tick intents.
        return (int) DatabaseHelper.getInstance(app()).getWritableDatabase().insert("T_ALARM", null, values);
    }

    /**
     * Reads one integer column of an existing row; the callers only ask for rows they inserted.
     */
    static int column(int recno, String name) {
        try (Cursor cursor = DatabaseHelper.getInstance(app()).getReadableDatabase()
                .rawQuery("SELECT " + name + " FROM T_ALARM WHERE recno = " + recno, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The tick AlarmUtils set for the alarm (plain or snooze), or null. */
    static ScheduledAlarm tick(int recno, boolean snooze) {
        // Matches on the recno and snooze extras saved in each tick's PendingIntent and returns
        // the first match. A missing recno reads as -1, which no inserted row id equals.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra("recno", -1) == recno && intent.getBooleanExtra("snooze", false) == snooze) return alarm;
        }
        return null;
    }

    /** Lets the tick go off as the alarm manager does; the activity it starts, or null. */
    static Intent fire(ScheduledAlarm tick) {
        // The started activity is read only after Screen.settle, and it stays null when the
        // receiver starts nothing, as for a skipped alarm.
        alarms().fireAlarm(tick);
        Screen.settle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** A weekly alarm on today's weekday one minute ago: it rings now and next in a week. */
    static Calendar aMinuteAgo() {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, -1);
        // Seconds and milliseconds are cleared so the expected time equals one built from the
        // stored hour and minute; 07:15:42.310 becomes 07:14:00.000.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    @Test
    public void tickOfAnEnabledAlarmStartsThePlayerAndSetsItForNextWeek() {
        Calendar at = aMinuteAgo();
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, and that number selects the single week
        // column set. snooze_state 2 is stored so the test can see the tick reset it to 0.
        int recno = insert("week" + at.get(Calendar.DAY_OF_WEEK), 1,
                "hour", at.get(Calendar.HOUR_OF_DAY), "minute", at.get(Calendar.MINUTE), "snooze_state", 2);
        AlarmUtils.enableAlarm(app(), recno, true, false);

        Intent started = fire(tick(recno, false));

        assertNotNull(started);
        assertEquals("net.zaldatec.new_video_alarm.ui.ActivityPlayNew", started.getComponent().getClassName());
        assertEquals(recno, started.getIntExtra("recno", 0));
        assertFalse(started.getBooleanExtra("rehearsal", true) || started.getBooleanExtra("snooze", true));
        assertTrue(ReceiverTick.wakeLock.isHeld());
        // A weekly alarm whose time passed a minute ago next rings at the same minute seven days
        // on.
        at.add(Calendar.DATE, 7);
        assertEquals(at.getTimeInMillis(), tick(recno, false).getTriggerAtMs());
        assertEquals(1, column(recno, "enable"));
        assertEquals(0, column(recno, "snooze_state"));
    }

    @Test
    public void aSkippedAlarmDoesNotRingButIsSetForNextWeekAndAOneOffEndsAfterRinging() {
        Calendar at = aMinuteAgo();
        int skipped = insert("week" + at.get(Calendar.DAY_OF_WEEK), 1, "skip", 1,
                "hour", at.get(Calendar.HOUR_OF_DAY), "minute", at.get(Calendar.MINUTE));
        // With the base mode 1 and no weekday flags this row is a one-off at 06:30.
        int oneOff = insert("title", "一度だけ");
        AlarmUtils.enableAlarm(app(), skipped, true, false);
        AlarmUtils.enableAlarm(app(), oneOff, true, false);

        // The skipped tick starts no activity, yet the alarm stays enabled, its skip flag clears
        // and it is set again a week later.
        assertNull(fire(tick(skipped, false)));
        assertEquals(0, column(skipped, "skip"));
        assertEquals(1, column(skipped, "enable"));
        at.add(Calendar.DATE, 7);
        assertEquals(at.getTimeInMillis(), tick(skipped, false).getTriggerAtMs());

        assertEquals(oneOff, fire(tick(oneOff, false)).getIntExtra("recno", 0));
        // After a one-off rings, its enable column drops to 0 and no plain tick remains for it.
        assertEquals(0, column(oneOff, "enable"));
        assertNull(tick(oneOff, false));
    }

    @Test
    public void bootTimeChangeAndUpdateSetEveryEnabledAlarmAgainAndClearSnoozes() {
        Calendar at = aMinuteAgo();
        int weekly = insert("week" + at.get(Calendar.DAY_OF_WEEK), 1,
                "hour", at.get(Calendar.HOUR_OF_DAY), "minute", at.get(Calendar.MINUTE));
        // There are no weekday flags, and the time passed a minute ago, so the next ring expected
        // is the same minute tomorrow.
        int daily = insert("hour", at.get(Calendar.HOUR_OF_DAY), "minute", at.get(Calendar.MINUTE));
        // A disabled row must get no tick from any broadcast.
        int off = insert("enable", 0);
        Calendar tomorrow = (Calendar) at.clone();
        tomorrow.add(Calendar.DATE, 1);
        at.add(Calendar.DATE, 7);

        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // The shadow alarm manager is cleared for every action, so the count below comes from
            // that broadcast alone.
            ShadowAlarmManager.reset();
            // Every row, the disabled one included, gets snooze_state 2 so the check at the end
            // proves each broadcast clears it everywhere.
            DatabaseHelper.getInstance(app()).getWritableDatabase().execSQL("UPDATE T_ALARM SET snooze_state = 2");
            // A waiting snooze tick for the weekly alarm. Expecting exactly two alarms afterwards
            // shows that the broadcast drops it and keeps only the plain ticks of the two enabled
            // rows.
            AlarmUtils.scheduleAlarm(app(), weekly, 2030, 0, 1, 6, 0, true);

            app().sendBroadcast(new Intent(action));
            Screen.settle();

            // The action is the assertion message, so a failure names the broadcast that broke.
            assertEquals(action, 2, alarms().getScheduledAlarms().size());
            assertEquals(action, at.getTimeInMillis(), tick(weekly, false).getTriggerAtMs());
            assertEquals(action, tomorrow.getTimeInMillis(), tick(daily, false).getTriggerAtMs());
            assertNull(action, tick(off, false));
            for (int recno : new int[]{weekly, daily, off}) assertEquals(action, 0, column(recno, "snooze_state"));
        }
    }
}

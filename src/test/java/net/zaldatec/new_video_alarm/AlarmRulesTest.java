/*
 * Tests the rules behind the list: when an enabled alarm is set to ring next, how holidays and
 * skipping affect that, what a Copy stores, and what the About dialog's update check answers. It
 * reuses the static helpers of AlarmListTest and AlarmFiringTest. Expected schedules are written
 * as the same "recno snooze trigger" strings that alarmsSet yields and sorted in a TreeSet, so
 * both sides share one string order. The update tests build an APK with the aapt tool before
 * launching the screen.
 */
package net.zaldatec.new_video_alarm;

import static net.zaldatec.new_video_alarm.AlarmFiringTest.alarms;
import static net.zaldatec.new_video_alarm.AlarmListTest.alarmsSet;
import static net.zaldatec.new_video_alarm.AlarmListTest.context;
import static net.zaldatec.new_video_alarm.AlarmListTest.db;
import static net.zaldatec.new_video_alarm.AlarmListTest.insert;
import static net.zaldatec.new_video_alarm.AlarmListTest.shift;
import static net.zaldatec.new_video_alarm.AlarmListTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.alarm.AlarmUtils;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** The alarm list's rules: when an enabled alarm rings next, what Copy stores, the update check's answers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AlarmRulesTest {
    @Before
    public void setUp() throws Exception {
        Screen.resetDatabase();
        Screen.useStubServer();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("startCount", 1).commit();
    }

    /** An alarm at that time, on that day's weekday only (or a one-off), enabled through enableAlarm. */
    static int enabled(Calendar at, boolean weekly, int holiday) {
        // For a weekly alarm only the weekday column of that date is set to 1; a one-off writes 0
        // there and so keeps no weekdays at all.
        int recno = insert("title", "t", "hour", at.get(Calendar.HOUR_OF_DAY), "minute", at.get(Calendar.MINUTE),
                "week" + at.get(Calendar.DAY_OF_WEEK), weekly ? 1 : 0, "holiday", holiday, "enable", 1);
        // The alarm is stored already enabled, and enableAlarm is what sets its tick.
        AlarmUtils.enableAlarm(context(), recno, true, false);
        return recno;
    }

    /**
     * Built in the same form as an alarmsSet entry for a plain (not snooze) tick.
     */
    static String set(int recno, Calendar at) {
        return recno + " false " + at.getTimeInMillis();
    }

    @Test
    public void weeklyAndOneOffAlarmsRingAtTheirNextTimeAndATimePastTodayMovesOn() {
        // One-offs an hour ahead and an hour back, a weekly alarm three days and an hour ahead,
        // and a weekly alarm an hour back.
        Calendar later = shift(1, 0), earlier = shift(-1, 0), weekday = shift(1, 3);
        int oneOffLater = enabled(later, false, 0);
        int oneOffEarlier = enabled(earlier, false, 0);
        int weeklyLater = enabled(weekday, true, 0);
        int weeklyEarlier = enabled(earlier, true, 0);
        // A one-off whose time has passed today rings at that time tomorrow; adding 1 and then 6
        // days puts the weekly alarm that passed today seven days on.
        earlier.add(Calendar.DATE, 1);
        String oneOffNextDay = set(oneOffEarlier, earlier);
        earlier.add(Calendar.DATE, 6);
        assertEquals(new TreeSet<>(Arrays.asList(set(oneOffLater, later), oneOffNextDay, set(weeklyLater, weekday),
                set(weeklyEarlier, earlier))).toString(), alarmsSet().toString());
    }

    @Test
    public void eachAlarmsNextAlarmIconOpensItsOwnEditScreen() {
        enabled(shift(1, 0), false, 0);
        enabled(shift(2, 0), false, 0);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // The show intent each alarm was set with must open the edit screen for the same recno
            // as its tick.
            Intent show = shadowOf(alarm.showIntent).getSavedIntent();
            assertEquals(ActivityAlarmEdit.class.getName(), show.getComponent().getClassName());
            assertEquals(shadowOf(alarm.operation).getSavedIntent().getIntExtra("recno", 0), show.getIntExtra("recno", -1));
        }
    }

    @Test
    public void aStoredHolidayIsSkippedOnlyByAnAlarmThatExcludesHolidays() {
        Calendar day = shift(1, 3);
        // The holiday is stored by year, 0-based Calendar.MONTH and day of month, the same layout
        // editAndOk uses for the first of January.
        db().execSQL("INSERT INTO T_HOLIDAY VALUES (?, ?, ?, '祝日')",
                new Object[]{day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE)});
        int ringsOnHolidays = enabled(day, true, 0);
        int excludesHolidays = enabled(day, true, 1);
        String onTheHoliday = set(ringsOnHolidays, day);
        day.add(Calendar.DATE, 7);
        // The alarm with holiday 0 still rings on the holiday, while the one with holiday 1 passes
        // it and rings a week later.
        assertEquals(new TreeSet<>(Arrays.asList(onTheHoliday, set(excludesHolidays, day))).toString(), alarmsSet().toString());
    }

    @Test
    public void copyStoresTheSameAlarmRetitledDisabledAndNotSkipped() throws Exception {
        // Every column gets a value different from the insert defaults, the blob included, so any
        // column the copy drops or alters shows up in the map comparison.
        int recno = insert("title", "朝", "hour", 6, "minute", 30, "week2", 1, "week6", 1, "volume", 4, "vibrator", 1,
                "snooze_interval", 2, "auto_snooze", 1, "snooze_cnt", 3, "manner", 1, "mode", 2,
                "keyword", context().getString(R.string.str_keyword_default), "keyword_orderby", 2,
                "video_title", "料理チャンネル", "video_id", "UC123", "thumbnail", new byte[]{1, 2, 3},
                "file_name", "", "file_path", "", "enable", 1, "skip", 1, "snooze_state", 0, "holiday", 1);
        insert("title", "夜", "hour", 22, "minute", 0);
        ActivityAlarm activity = (ActivityAlarm) Screen.launch();
        // Item 1 of the row dialog is Copy.
        AlarmListTest.rowMenu(activity, 0, 1);

        assertEquals("[朝, 夜, 朝 - コピー]", AlarmListTest.titles(activity).toString());
        assertTrue(AlarmListTest.rowText(activity, 2).endsWith("|off"));
        // The copy's recno comes from the adapter's third item, since the copy's row id is not
        // returned to the test.
        int copy = activity.adapter.getItem(2).recno;
        Map<String, String> expected = stored(recno);
        // Every column matches the original except recno, the suffixed title, enable 0 and skip 0.
        expected.put("recno", String.valueOf(copy));
        expected.put("title", "朝 - コピー");
        expected.put("enable", "0");
        expected.put("skip", "0");
        assertEquals(expected, stored(copy));
    }

    /** Serves an APK of this app with the version code given, opens About (name, version, year, description) and presses its update check. */
    static Activity checkForUpdate(int versionCode) throws Exception {
        File manifest = new File("target/update/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        // A bare manifest carrying the given versionCode; the package name matches the app's own.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"net.zaldatec.new_video_alarm\" android:versionCode=\"" + versionCode + "\"/>");
        // Needs aapt and the framework resource APK on the host, and a nonzero exit fails the test
        // before the screen opens.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "target/update.apk").inheritIO().start();
        assertEquals(0, aapt.waitFor());

        Activity activity = Screen.launch();
        shadowOf(activity).clickMenuItem(R.id.M_ABOUT);
        Screen.settle();
        assertTrue(Screen.text(activity), Screen.text(activity).contains("---- dialog\nNew Video Alarm\nVer 1.0\n© "
                + Calendar.getInstance().get(Calendar.YEAR) + " zaldatec\n更新を確認する\n指定した時刻に、YouTube の動画"));
        // The first dialog is About, and its update-check text starts the check.
        Screen.dialogs().get(0).findViewById(R.id.TV_UPDATE_CHECK).performClick();
        Screen.settle();
        return activity;
    }

    @Test
    public void updateCheckSaysLatestVersionWhenTheServedApkIsNotNewer() throws Exception {
        // A served version code of 1 gets the latest-version message.
        Activity activity = checkForUpdate(1);
        assertTrue(Screen.text(activity), Screen.text(activity).endsWith("---- dialog\n最新バージョンです\nOK\n"));
    }

    @Test
    public void updateCheckOffersANewerApkAndStartsItsInstallThroughTheFileProvider() throws Exception {
        // A served version code of 2 gets an offer to update, with Cancel and OK.
        Activity activity = checkForUpdate(2);
        assertTrue(Screen.text(activity), Screen.text(activity).endsWith("---- dialog\n新しいバージョンがあります。更新しますか？\nCancel\nOK\n"));
        AlarmListTest.lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.VIEW application/vnd.android.package-archive "
                        + "content://net.zaldatec.new_video_alarm.fileprovider/apk/com.example.new_video_alarm.apk",
                install.getAction() + " " + install.getType() + " " + install.getDataString());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file behind that URI holds the served APK, which still reports version code 2.
        assertEquals(2, context().getPackageManager().getPackageArchiveInfo(
                new File(context().getCacheDir(), "apk/com.example.new_video_alarm.apk").getPath(), 0).getLongVersionCode());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Checks the first screen the app opens. Alarms written straight into T_ALARM show up in
 * ActivityAlarm's list with their titles and zero-padded times. The install notice appears on the
 * first launch but not on a second one. Each test starts from Screen.resetDatabase(), so the list
 * holds only the rows inserted here.
 */
package net.zaldatec.new_video_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import core.DatabaseHelper;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        Screen.resetDatabase();
    }

    /**
     * Writes one T_ALARM row through the app's DatabaseHelper, so the list has data without going
     * through any UI. Mode is fixed at 0 with a keyword, and enable is passed through as given.
     */
    static void insertAlarm(String title, int hour, int minute, int week2, int enable) {
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("hour", hour);
        values.put("minute", minute);
        // Fills week1 through week7 with 0, except week2, which takes the argument. So week2 = 1
        // marks that one day only, and 0 leaves all seven clear.
        for (int i = 1; i <= 7; i++) values.put("week" + i, i == 2 ? week2 : 0);
        values.put("mode", 0);
        values.put("keyword", "ニュース");
        values.put("enable", enable);
        db.insert("T_ALARM", null, values);
    }

    @Test
    public void startsOnTheAlarmListWithTheNoticeOnTheFirstStartOnly() throws Exception {
        insertAlarm("朝", 6, 30, 1, 1);
        insertAlarm("昼寝", 13, 5, 0, 0);

        ActivityAlarm activity = (ActivityAlarm) Screen.launch();
        ListView list = activity.findViewById(R.id.LV_MAIN);
        // Both inserted rows are listed, including the one stored with enable 0.
        assertEquals(2, list.getAdapter().getCount());
        String text = Screen.text(activity);
        // Hour and minute are shown as two digits each: 6 and 30 appear as 06:30, and 13 and 5
        // appear as 13:05.
        assertTrue(text, text.contains("朝") && text.contains("06:30") && text.contains("昼寝") && text.contains("13:05"));
        assertTrue(text, text.contains("New Video Alarm をインストールしていただき"));

        // Finishing the activity and dismissing every open dialog, the notice among them, clears
        // the first run before relaunching. The second launch must then not show the notice text.
        activity.finish();
        for (android.app.Dialog dialog : Screen.dialogs()) dialog.dismiss();
        ActivityAlarm again = (ActivityAlarm) Screen.launch();
        assertFalse(Screen.text(again).contains("New Video Alarm をインストールしていただき"));
    }
}

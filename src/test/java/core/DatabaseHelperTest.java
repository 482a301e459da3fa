/*
 * Checks under Robolectric that the database helper creates T_ALARM with every column the app
 * reads and T_HOLIDAY with exactly its four columns in order. columns() takes the names from a
 * SELECT * cursor, which reports them even when the table has no rows.
 */
package core;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private static List<String> columns(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + table, null)) {
            return Arrays.asList(cursor.getColumnNames());
        }
    }

    @Test
    public void createsBothTablesWithTheColumnsTheAppReads() {
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<String> alarm = columns(db, "T_ALARM");
        for (String column : new String[]{"recno", "title", "hour", "minute", "week1", "week2", "week3", "week4",
                "week5", "week6", "week7", "volume", "vibrator", "snooze_interval", "auto_snooze", "snooze_cnt",
                "manner", "mode", "keyword", "keyword_orderby", "video_title", "video_id", "thumbnail", "file_name",
                "file_path", "file_icon", "enable", "skip", "snooze_state", "holiday"}) {
            // The column name is the failure message, so a missing column is named in the report.
            assertEquals(column, true, alarm.contains(column));
        }
        // DataLoadTask reads T_HOLIDAY by position: year, month, day, title
        assertEquals(Arrays.asList("year", "month", "day", "title"), columns(db, "T_HOLIDAY"));
    }
}

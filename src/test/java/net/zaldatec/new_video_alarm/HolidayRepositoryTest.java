/*
 * Tests HolidayRepository.fetch after Screen.useStubServer(). With a calendar key, it replaces the
 * T_HOLIDAY rows for the current and next year with the calendar's holidays and keeps rows of
 * other years. Without a key, it fails with a message carrying the server's 403 and changes no
 * rows. calendarRows() reads stubs/data/holidays.tsv into the same "year-month-day title" form
 * that rows() produces, so the database and the calendar data compare as plain lists.
 */
package net.zaldatec.new_video_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import core.DatabaseHelper;
import core.LoadResult;
import holiday.HolidayRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HolidayRepositoryTest {
    /**
     * The current year from the JVM's default calendar. Every year the tests insert or expect is
     * written relative to it.
     */
    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Screen.resetDatabase();
        Screen.useStubServer();
    }

    /** The calendar key a release build puts into the manifest's meta-data (empty in the sources). */
    static void calendarKey(String key) {
        Context context = RuntimeEnvironment.getApplication();
        // Writes the key into the package's meta-data bundle through Robolectric's shadow package
        // manager. The bundle key is the package name followed by .calendar.API_KEY.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(context.getPackageName() + ".calendar.API_KEY", key);
    }

    /**
     * Month is stored exactly as passed, so callers give 0-based months: 0 is January and 6 is
     * July in Calendar terms.
     */
    static void insert(int year, int month, int day, String title) {
        ContentValues values = new ContentValues();
        values.put("year", year);
        values.put("month", month);
        values.put("day", day);
        values.put("title", title);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("T_HOLIDAY", null, values);
    }

    /** T_HOLIDAY as "year-month-day title" lines (month 0-based), in date order. */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Ordering by year, month and day makes the result independent of insert order, so it can
        // be compared with a list built in date order.
        try (Cursor c = db.rawQuery("SELECT year, month, day, title FROM T_HOLIDAY ORDER BY year, month, day", null)) {
            while (c.moveToNext()) rows.add(c.getInt(0) + "-" + c.getInt(1) + "-" + c.getInt(2) + " " + c.getString(3));
        }
        return rows;
    }

    /** What the stand-in calendar holds for this year and next, in the form of rows(). */
    static List<String> calendarRows() throws Exception {
        List<String> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/holidays.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            // Skips any line whose first field is not a yyyy-MM-dd date, such as a header line.
            if (!f[0].matches("\\d{4}-\\d\\d-\\d\\d")) continue;
            int year = Integer.parseInt(f[0].substring(0, 4));
            // Keeps only this year and next, the years fetch is expected to replace.
            if (year != YEAR && year != YEAR + 1) continue;
            // Converts the date into the rows() form: month "01" becomes 0 and day "05" becomes 5,
            // then the title follows after a space.
            rows.add(year + "-" + (Integer.parseInt(f[0].substring(5, 7)) - 1) + "-" + Integer.parseInt(f[0].substring(8)) + " " + f[1]);
        }
        return rows;
    }

    @Test
    public void fetchReplacesThisAndNextYearWithTheCalendarsAnswerAndKeepsOtherYears() throws Exception {
        calendarKey("TEST-KEY");
        insert(YEAR - 1, 0, 1, "去年の元日");
        // Rows in the two replaced years that the calendar does not contain. They must be gone
        // after the fetch.
        insert(YEAR, 6, 1, "古い祝日");
        insert(YEAR + 1, 6, 2, "古い祝日");
        insert(YEAR + 2, 0, 1, "再来年の元日");

        LoadResult result = HolidayRepository.fetch(context);

        assertFalse(result.message, result.failed);
        assertEquals("祝日を更新しました", result.message);
        List<String> expected = new ArrayList<>(calendarRows());
        // result.data must equal the number of calendar holidays stored for both years.
        assertEquals(expected.size(), result.data);
        // Rows from last year and from the year after next survive the fetch. In date order they
        // come first and last.
        expected.add(0, (YEAR - 1) + "-0-1 去年の元日");
        expected.add((YEAR + 2) + "-0-1 再来年の元日");
        assertEquals(expected, rows());
    }

    @Test
    public void fetchWithoutAKeyFailsWithTheServersAnswerAndKeepsTheRows() throws Exception {
        // No key is set in this test, and the request is rejected with 403.
        insert(YEAR, 6, 1, "登録済みの祝日");

        LoadResult result = HolidayRepository.fetch(context);

        assertTrue(result.failed);
        assertTrue(result.message, result.message.startsWith("通信エラーが発生しました\n") && result.message.contains("403"));
        // The existing row for this year is still there, so a failed fetch deletes nothing.
        assertEquals(List.of(YEAR + "-6-1 登録済みの祝日"), rows());
    }
}

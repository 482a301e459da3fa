/*
 * Reads and refreshes the holiday table. getHolidaySummary lists the distinct stored years from
 * the current year onward. fetch reads holiday events for this year and next from the Google
 * Calendar API, turns each into a row, and swaps those two years' rows in one transaction. Neither
 * method throws: the summary falls back to a not-set message, and fetch returns a failed
 * LoadResult.
 */
package holiday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.alarm.AlarmUtils;
import core.ApiClient;
import core.DatabaseHelper;
import core.LoadResult;
import net.zaldatec.new_video_alarm.R;

/**
 * 休日（T_HOLIDAY）の取得と更新
 */
public final class HolidayRepository {

    public static final String CALENDAR_ID = "ja.japanese#holiday@group.v.calendar.google.com";

    /**
     * 登録されている休日の年（例「2026年, 2027年」）。なければ未設定
     */
    public static String getHolidaySummary(Context context) {
        final StringBuilder sb = new StringBuilder();
        Cursor cursor = null;
        try {
            // Past years are filtered out, and GROUP BY collapses each year's many rows to a
            // single ascending row.
            cursor = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(
                    " SELECT year FROM T_HOLIDAY WHERE year >= ? GROUP BY year ORDER BY year",
                    new String[]{String.valueOf(Calendar.getInstance().get(Calendar.YEAR))});
            while (cursor.moveToNext()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(cursor.getInt(0)).append(context.getString(R.string.str_year));
            }
        } catch (Exception e) {
            DatabaseHelper.logError(context, e);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        // No rows and a failed query both end here with the not-set text.
        if (sb.length() == 0) {
            return context.getString(R.string.msg_not_set);
        }
        return sb.toString();
    }

    /**
     * Google カレンダーから今年と来年の祝日を取得し、T_HOLIDAY のその2年分を置き換える
     */
    public static LoadResult fetch(Context context) {
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        try {
            // With the current year Y, the window runs from Y-01-01 up to but not including
            // (Y+2)-01-01, so it covers exactly years Y and Y+1.
            final String url = "https://www.googleapis.com/calendar/v3/calendars/"
                    + URLEncoder.encode(CALENDAR_ID, "UTF-8") + "/events"
                    + "?key=" + URLEncoder.encode(AlarmUtils.getApiKey(context, "calendar"), "UTF-8")
                    + "&timeMin=" + year + "-01-01T00:00:00Z"
                    + "&timeMax=" + (year + 2) + "-01-01T00:00:00Z"
                    + "&singleEvents=true&orderBy=startTime&maxResults=2500";
            final JSONArray items = new JSONObject(ApiClient.get(url)).getJSONArray("items");

            // 日付「yyyy-MM-dd」と名称
            final List<ContentValues> rows = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                // A "yyyy-MM-dd" value splits into three parts. An event whose start has no date
                // field makes getString throw, which fails the whole fetch.
                final String[] date = item.getJSONObject("start").getString("date").split("-");
                final ContentValues values = new ContentValues();
                values.put("year", Integer.parseInt(date[0]));
                // Month is stored 0-based like Calendar, so a date whose middle part is 03 is
                // saved as 2.
                values.put("month", Integer.parseInt(date[1]) - 1);
                values.put("day", Integer.parseInt(date[2]));
                values.put("title", item.optString("summary"));
                rows.add(values);
            }

            // Every item is parsed before the database is touched, so a bad item aborts the fetch
            // with the old rows still in place.
            final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            db.beginTransaction();
            try {
                // The delete and all inserts share one transaction. If any insert throws,
                // endTransaction runs without setTransactionSuccessful and rolls everything back.
                db.delete("T_HOLIDAY", "year = ? OR year = ?",
                        new String[]{String.valueOf(year), String.valueOf(year + 1)});
                for (ContentValues values : rows) {
                    db.insertOrThrow("T_HOLIDAY", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // data holds the number of inserted rows as an Integer.
            final LoadResult result = LoadResult.success(rows.size());
            result.message = context.getString(R.string.msg_holiday_updated);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return LoadResult.failure(context.getString(R.string.msg_http_error) + "\n" + e.getMessage());
        }
    }
}

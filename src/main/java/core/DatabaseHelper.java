/*
 * Opens the app's SQLite database as one shared helper and creates its alarm and holiday tables on
 * first open. Callers must go through getInstance, which keeps only the application context so the
 * shared helper never holds an activity. closeCursor and logError are common helpers for the query
 * code that uses this database.
 */
package core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * アプリのデータベース（T_ALARM, T_HOLIDAY）
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "video_alarm.db";
    private static final int DB_VERSION = 1;
    /**
     * Created once by the synchronized getInstance, so concurrent first calls still build only one
     * helper.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE T_ALARM ("
                + " recno INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, hour INTEGER, minute INTEGER,"
                + " week1 INTEGER, week2 INTEGER, week3 INTEGER, week4 INTEGER, week5 INTEGER, week6 INTEGER, week7 INTEGER,"
                + " volume INTEGER, vibrator INTEGER, snooze_interval INTEGER, auto_snooze INTEGER, snooze_cnt INTEGER,"
                + " manner INTEGER, mode INTEGER, keyword TEXT, keyword_orderby INTEGER, video_title TEXT, video_id TEXT,"
                + " thumbnail BLOB, file_name TEXT, file_path TEXT, file_icon BLOB,"
                + " enable INTEGER, skip INTEGER, snooze_state INTEGER, holiday INTEGER)");
        // T_HOLIDAY has no key, so nothing in the schema stops repeated dates.
        // HolidayRepository.fetch deletes the target years before inserting them again.
        db.execSQL("CREATE TABLE T_HOLIDAY (year INTEGER, month INTEGER, day INTEGER, title TEXT)");
    }

    /**
     * The version is still 1, so this never runs yet. Raising DB_VERSION needs migration steps
     * here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Accepts null or an already closed cursor, so it can run in a finally block even when the
     * query itself threw.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void logError(Context context, Exception e) {
        Log.e(context.getPackageName(), "database error", e);
    }
}

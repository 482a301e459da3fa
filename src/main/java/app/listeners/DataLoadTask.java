/*
 * Background job for the holiday dialog that loads data off the main thread and hands the outcome
 * back through the main-thread executor. Mode 0 reads holidays from the local T_HOLIDAY table and
 * builds a flat list with a heading entry before each year. Any other mode delegates to
 * HolidayRepository.fetch. In mode 0 any exception becomes a failure LoadResult carrying its
 * message, so a UI update is still posted.
 */
package app.listeners;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.task.UiUpdateTask;
import core.AppExecutors;
import core.DatabaseHelper;
import core.LoadResult;
import model.HolidayItem;
import holiday.HolidayRepository;
import tasks.ResultPoster;

public final class DataLoadTask implements Runnable {

    public final int mode;
    public final HolidayListDialogFragment fragment;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final androidx.fragment.app.FragmentActivity activity = this.fragment.activity;
                final List<HolidayItem> items = new ArrayList<>();
                // Declared outside the try so the finally block can release it even when the query
                // or a read throws.
                Cursor cursor = null;
                LoadResult result;
                try {
                    final SQLiteDatabase db = DatabaseHelper.getInstance(activity)
                            .getReadableDatabase();
                    final String sql = " SELECT * FROM T_HOLIDAY WHERE year >= ? "
                            + "ORDER BY year,month,day";
                    // Only the current calendar year and later are loaded, in date order; for
                    // example, when run in 2025 the rows for 2024 are skipped.
                    final String[] whereArgs = new String[] {
                            String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
                    };
                    cursor = db.rawQuery(sql, whereArgs);
                    // Starts at 0, which no loaded year equals, so the first row always gets a
                    // year heading.
                    int yearBack = 0;
                    // Columns are read by index, so this relies on year, month, day and title
                    // being the first four columns of T_HOLIDAY. Example: rows 2025-01-01,
                    // 2025-01-13 and 2026-01-01 give [2025 heading, 2025-01-01, 2025-01-13, 2026
                    // heading, 2026-01-01].
                    while (cursor.moveToNext()) {
                        if (yearBack != cursor.getInt(0)) {
                            // 年表示用レコード作成
                            final HolidayItem item = new HolidayItem();
                            item.year = cursor.getInt(0);
                            items.add(item);
                        }
                        final HolidayItem item = new HolidayItem();
                        item.year = cursor.getInt(0);
                        item.month = cursor.getInt(1);
                        item.day = cursor.getInt(2);
                        item.title = cursor.getString(3);
                        items.add(item);
                        yearBack = cursor.getInt(0);
                    }
                    cursor.close();
                    result = LoadResult.success(items);
                } catch (Exception e) {
                    result = LoadResult.failure(e.getMessage());
                } finally {
                    DatabaseHelper.closeCursor(cursor);
                }
                // Posted after the try, so the dialog receives either the list or the error
                // message on the main thread.
                AppExecutors.Holder.INSTANCE.mainThread.execute(
                        new UiUpdateTask(this.fragment, 12, result));
                break;
            }
            default: {
                final LoadResult result = HolidayRepository.fetch(this.fragment.activity);
                AppExecutors.Holder.INSTANCE.mainThread.execute(
                        new ResultPoster(this.fragment, 14, result));
                break;
            }
        }
    }

    public DataLoadTask(HolidayListDialogFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }
}

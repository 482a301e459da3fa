/*
 * Runs one of three jobs picked by the type code, casting target to the object that job needs.
 * Code 12 opens the writable database and raises a launch counter kept in default shared
 * preferences. Code 15 loads the next page of a video search, and any other code focuses a
 * dialog's text field and asks for the soft keyboard. The first two catch any exception into a
 * failed LoadResult and post the outcome to the main-thread executor as a UiUpdateTask. The
 * keyboard branch calls view methods directly, which Android allows only on the thread that owns
 * the views.
 */
package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import androidx.preference.PreferenceManager;

import app.listeners.TextInputDialog;
import core.AppExecutors;
import core.DatabaseHelper;
import core.LoadResult;
import model.VideoEntry;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;
import net.zaldatec.new_video_alarm.ui.VideoParser;

/**
 * 非同期処理（種類は type で選ぶ）
 */
public final class DeferredTask implements Runnable {

    /**
     * Chooses the branch in run(): 12 and 15 each have their own work, and every other value falls
     * through to the keyboard branch.
     */
    public final int type;
    /**
     * Cast in run() to ActivityAlarm, ActivityVideoSearch or TextInputDialog according to type; a
     * mismatch throws ClassCastException.
     */
    public final Object target;

    public DeferredTask(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (type) {
            case 12: {
                // 起動時：データベースを開き、起動回数を数える
                ActivityAlarm activity = (ActivityAlarm) target;
                Context context = activity.getApplicationContext();
                LoadResult result;
                try {
                    // Done before the counter, so a database failure leaves the stored count
                    // unchanged and yields a failed result instead.
                    DatabaseHelper.getInstance(context).getWritableDatabase();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // A missing key reads as 0, so the first launch stores 1; after four earlier
                    // launches this stores 5, and that same number goes into the result.
                    int count = prefs.getInt("startCount", 0) + 1;
                    prefs.edit().putInt("startCount", count).apply();
                    result = LoadResult.success(count);
                } catch (Exception e) {
                    DatabaseHelper.logError(context, e);
                    result = LoadResult.failure(e.getMessage());
                }
                // Posted on both success and failure, carrying either the count or the exception
                // message.
                AppExecutors.Holder.INSTANCE.mainThread.execute(new UiUpdateTask(activity, 8, result));
                break;
            }
            case 15: {
                // 動画検索の次のページ
                ActivityVideoSearch activity = (ActivityVideoSearch) target;
                String query = activity.query;
                String pageToken = activity.nextPageToken;
                // Captured with the query and token before the request, so the staleness check
                // below compares against the generation this load started with.
                int generation = activity.searchGeneration;
                LoadResult result;
                try {
                    // 最終ページ（次のトークンなし）の後は問い合わせない
                    List<VideoEntry> list = pageToken == null ? new ArrayList<>() : VideoParser.parseVideoResponse(
                            activity.appPreferences.searchVideo(query, activity.appPreferences.prefs.getInt("sort", 0), pageToken), query);
                    // A null list from the parser is reported as a JSON error, while an empty
                    // list, including the no-token case, counts as success.
                    if (list == null) {
                        result = LoadResult.failure(activity.getString(R.string.msg_json_error));
                    } else {
                        // Wrapped in a fresh ArrayList, so the result holds its own list object.
                        result = LoadResult.success(new ArrayList<>(list));
                    }
                } catch (Exception e) {
                    result = LoadResult.failure(e.getMessage());
                }
                UiUpdateTask update = new UiUpdateTask(activity, 10, result);
                // 読み込み中に新しい検索が始まっていたら結果を捨てる
                AppExecutors.Holder.INSTANCE.mainThread.execute(() -> {
                    // Runs on the main thread: if a new search moved searchGeneration, say from 3
                    // to 4, while this page loaded, update never runs and the page is dropped.
                    if (generation == activity.searchGeneration) update.run();
                });
                break;
            }
            default: {
                // 入力欄にフォーカスしてキーボードを出す
                TextInputDialog dialog = (TextInputDialog) target;
                dialog.editText.requestFocus();
                InputMethodManager manager = (InputMethodManager) dialog.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(dialog.editText, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
        }
    }
}

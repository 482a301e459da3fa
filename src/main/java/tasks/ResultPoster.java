/*
 * Runs one of four result steps chosen by type, casting target and payload to what that step
 * needs. Types 9, 10 and 13 do network work on the calling thread, then post their UI changes
 * through the main-thread executor. Type 14 touches the UI directly and, on success, queues a
 * holiday reload on the background executor. Any other type does nothing.
 */
package tasks;

import android.app.Activity;
import android.widget.Toast;

import java.util.regex.Matcher;

import app.alarm.AlarmUtils;
import app.listeners.DataLoadTask;
import app.listeners.HolidayListDialogFragment;
import app.listeners.YoutubeResultRunnable;
import core.ApiClient;
import core.AppExecutors;
import core.LoadResult;
import helper.DialogHelper;
import model.VideoEntry;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;
import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;
import net.zaldatec.new_video_alarm.ui.Utils;

/**
 * 動画情報・サムネイルの取得と結果の反映
 * <p>
 * 9：共有URLの動画情報（別スレッド）、10：共有動画をアラームに設定（別スレッド）、
 * 13：選択した動画を返す（別スレッド）、14：休日更新の結果（メインスレッド）
 */
public final class ResultPoster implements Runnable {
    public final Object target;
    public final int type;
    public final Object payload;

    public ResultPoster(Object target, int type, Object payload) {
        this.target = target;
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (type) {
            case 9: {
                final ActivityAlarmEdit activity = (ActivityAlarmEdit) target;
                // payload is a regex match over shared text. Its matched text is resolved to the
                // actual URL and then reduced to a video ID, or passed through when it is not a
                // watch URL.
                final String videoId = Utils.extractVideoId(AlarmUtils.getActualUrl(((Matcher) payload).group(), true));
                LoadResult result;
                try {
                    final VideoEntry entry = activity.apiClient.getVideo(videoId);
                    if (entry == null) {
                        // A null entry becomes a failure naming the ID. A thrown error becomes a
                        // failure with its message, which may be null.
                        result = LoadResult.failure("「" + videoId + "」" + activity.getString(R.string.msg_failed_video_search));
                    } else {
                        result = LoadResult.success(entry);
                    }
                } catch (Exception e) {
                    result = LoadResult.failure(e.getMessage());
                }
                // Success and failure are both handed to the main thread here.
                AppExecutors.Holder.INSTANCE.mainThread.execute(new YoutubeResultRunnable(activity, result, 1));
                break;
            }
            case 10: {
                final ActivityAlarmEdit activity = (ActivityAlarmEdit) target;
                final VideoEntry entry = (VideoEntry) payload;
                final byte[] thumbnail = downloadThumbnail(activity, entry);
                // A failed download has already shown a toast, so the alarm stays unchanged.
                if (thumbnail == null) break;
                AppExecutors.Holder.INSTANCE.mainThread.execute(() -> {
                    // 共有された動画をアラームに設定する
                    activity.alarmData.mode = 1;
                    activity.alarmData.videoId = entry.videoId;
                    activity.alarmData.videoTitle = entry.title;
                    activity.alarmData.thumbnail = thumbnail;
                    activity.refreshModeView();
                    activity.refreshVideoView();
                    activity.refreshThumbnail();
                    activity.isShare = true;
                });
                break;
            }
            case 13: {
                final ActivityVideoSearch activity = (ActivityVideoSearch) target;
                final VideoEntry entry = (VideoEntry) payload;
                final byte[] thumbnail = downloadThumbnail(activity, entry);
                AppExecutors.Holder.INSTANCE.mainThread.execute(() -> {
                    // The progress dialog is closed even when the download failed, so the search
                    // screen does not stay blocked.
                    DialogHelper.dismissDialog(activity.getSupportFragmentManager(), "DIALOG_PROGRESS");
                    if (thumbnail == null) return;
                    // 選択した動画を呼び出し元へ返す
                    activity.resultIntent.putExtra("dataYoutube", entry);
                    activity.resultIntent.putExtra("thumbnail", thumbnail);
                    activity.setResult(Activity.RESULT_OK, activity.resultIntent);
                    activity.finish();
                });
                break;
            }
            case 14: {
                final HolidayListDialogFragment fragment = (HolidayListDialogFragment) target;
                final LoadResult result = (LoadResult) payload;
                // Touches the UI directly, so this type must be run on the main thread.
                DialogHelper.dismissDialog(fragment.getParentFragmentManager(), "DIALOG_PROGRESS_WAIT");
                Toast.makeText(fragment.activity, result.message, Toast.LENGTH_SHORT).show();
                if (!result.failed) {
                    // 休日一覧を読み直す
                    fragment.hasResult = true;
                    // The reload is queued only on success; a failure just shows its message.
                    AppExecutors.Holder.INSTANCE.executor.execute(new DataLoadTask(fragment, 0));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * サムネイルを取得する（失敗時はメッセージを表示して null）
     */
    private static byte[] downloadThumbnail(Activity activity, VideoEntry entry) {
        try {
            return ApiClient.download(entry.thumbnailUrl);
        } catch (Exception e) {
            Utils.showException(activity, e, e.getMessage(), R.string.msg_http_error);
            return null;
        }
    }
}

/*
 * Does background work picked by taskId and posts the outcome to the main-thread executor. Code 15
 * fetches holidays through HolidayRepository for an ActivityAlarmEdit and delivers them in a
 * YoutubeResultRunnable. Any other code downloads an APK for an AboutDialogFragment, compares its
 * version code with the installed package, and delivers a UiUpdateTask with code 11. That result
 * holds the file only when it is strictly newer, null when it is not, and the exception message
 * when any step throws.
 */
package app.task;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import app.alarm.AlarmUtils;
import app.listeners.AboutDialogFragment;
import app.listeners.YoutubeResultRunnable;
import core.AppExecutors;
import core.LoadResult;
import holiday.HolidayRepository;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

/**
 * バックグラウンド処理（taskId で切り替え）
 */
public final class NetworkTask implements Runnable {

    /**
     * 15 selects the holiday fetch; every other value runs the APK check.
     */
    public final int taskId;
    public final Object target;

    public NetworkTask(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 15: {
                // 休日を取得する
                final ActivityAlarmEdit activity = (ActivityAlarmEdit) this.target;
                // There is no catch here, so an exception from fetch leaves run() and nothing is
                // posted.
                final LoadResult result = HolidayRepository.fetch(activity);
                AppExecutors.Holder.INSTANCE.mainThread.execute(
                        new YoutubeResultRunnable(activity, result, 0));
                break;
            }
            default: {
                // 最新版の APK を取得し、インストール済みより新しければそのファイル
                final AboutDialogFragment fragment = (AboutDialogFragment) this.target;
                LoadResult result;
                try {
                    // requireActivity() throws when the fragment is not attached; the catch below
                    // turns that into a failed result.
                    final FragmentActivity activity = fragment.requireActivity();
                    final File file = AlarmUtils.downloadApk(activity);
                    final PackageManager manager = activity.getPackageManager();
                    // Null when the downloaded file cannot be read as a package; the check below
                    // treats that as not newer.
                    final PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), 0);
                    final PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), 0);
                    // Long version codes are compared; equal codes, such as 42 and 42, give a
                    // success holding null.
                    if (archive != null && PackageInfoCompat.getLongVersionCode(archive) > PackageInfoCompat.getLongVersionCode(installed)) {
                        result = LoadResult.success(file);
                    } else {
                        result = LoadResult.success(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = LoadResult.failure(e.getMessage());
                }
                AppExecutors.Holder.INSTANCE.mainThread.execute(
                        new UiUpdateTask(fragment, 11, result));
                break;
            }
        }
    }
}

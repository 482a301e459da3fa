/*
 * Dialog button handler whose mode picks both the action and the expected type of target. Modes 0
 * and 1 expect an ActivityVideoSearch, and any other mode expects a HolidayListDialogFragment; a
 * mismatch fails at the cast.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import core.AppExecutors;
import helper.DialogHelper;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;

public final class SortDialogClickListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final int mode;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                final ActivityVideoSearch activity = (ActivityVideoSearch) this.target;
                final SharedPreferences.Editor editor = activity.appPreferences.prefs.edit();
                // which is the chosen index in the sort list. It is saved as-is and also used to
                // look up the button label, so it must fall within arr_sort; for example, choosing
                // the third entry stores 2 and shows arr_sort[2].
                editor.putInt("sort", which);
                editor.apply();
                activity.sortButton.setText(activity.getResources().getStringArray(R.array.arr_sort)[which]);
                // The dialog closes before the search restarts. With no query, the new order is
                // only saved and takes effect on the next search.
                dialog.dismiss();
                // 検索キーワードなしの場合
                if (TextUtils.isEmpty(activity.query)) {
                    break;
                }
                // 初期表示用データ設定
                activity.resetSearch();
                // 次ページを取得
                activity.loadNextPage();
                break;
            }
            case 1: {
                final ActivityVideoSearch activity = (ActivityVideoSearch) this.target;
                activity.finish();
                break;
            }
            default: {
                // Shows a non-cancelable wait dialog over the holiday dialog, then runs
                // DataLoadTask in mode 1, which fetches through HolidayRepository and posts the
                // result back on the main thread.
                final HolidayListDialogFragment dialog0 = (HolidayListDialogFragment) this.target;
                DialogHelper.show(dialog0.getParentFragmentManager(),
                        ProgressDialogFragment.newInstance(dialog0.getString(R.string.msg_please_wait), false),
                        "DIALOG_PROGRESS_WAIT", null, null);
                AppExecutors.Holder.INSTANCE.executor.execute(new DataLoadTask(dialog0, 1));
                break;
            }
        }
    }

    public SortDialogClickListener(int mode, @NonNull Object target) {
        this.mode = mode;
        this.target = target;
    }
}

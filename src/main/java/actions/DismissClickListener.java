/*
 * Routes a view click to one branch picked by the action code given at construction, and target
 * holds the object that branch works on. Code 1 opens a single-choice sort dialog over the video
 * search screen. Code 2 calls checkForUpdate on the about dialog fragment. Code 3 shows an
 * OK/cancel confirmation built on the holiday list fragment's context. Any other code dismisses
 * target as a dialog. Each branch casts target without checking, so every code must be paired with
 * a target of the matching type.
 */
package actions;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.listeners.AboutDialogFragment;
import app.listeners.HolidayListDialogFragment;
import app.listeners.SortDialogClickListener;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;

/**
 * ボタンタップ（種類は action で選ぶ）
 */
public final class DismissClickListener implements View.OnClickListener {

    /**
     * Fixed at construction; only this value selects the branch in onClick.
     */
    public final int action;
    public final Object target;

    public DismissClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 1: {
                // 動画検索の並び順
                ActivityVideoSearch activity = (ActivityVideoSearch) target;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
                builder.setTitle(R.string.str_sort);
                builder.setNegativeButton(android.R.string.cancel, null);
                // The preselected row is the stored "sort" preference, or 0 when none is saved. A
                // tap is handed to SortDialogClickListener in mode 0.
                builder.setSingleChoiceItems(activity.getResources().getStringArray(R.array.arr_sort), activity.appPreferences.prefs.getInt("sort", 0), new SortDialogClickListener(0, activity));
                builder.create().show();
                break;
            }
            case 2:
                // 更新チェック
                ((AboutDialogFragment) target).checkForUpdate();
                break;
            case 3: {
                // 休日を更新するか確認する
                HolidayListDialogFragment fragment = (HolidayListDialogFragment) target;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext(), 0);
                builder.setTitle(R.string.pref_holiday);
                builder.setMessage(R.string.msg_holiday_update);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Only OK is wired, to SortDialogClickListener in mode 2; cancel just closes the
                // dialog.
                builder.setPositiveButton(android.R.string.ok, new SortDialogClickListener(2, fragment));
                builder.show();
                break;
            }
            default:
                ((DialogInterface) target).dismiss();
                break;
        }
    }
}

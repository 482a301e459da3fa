/*
 * Maps a click to the branch picked by the code given at construction, and casts target to the
 * type that branch needs. Code 3 opens the alarm editor with 0. Code 4 shows the channel search
 * sort choice. Code 5 dismisses the about dialog. Code 6 cancels a dialog. Any other code submits
 * a text input dialog.
 */
package handlers;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.listeners.AboutDialogFragment;
import app.listeners.SortChoiceListener;
import app.listeners.TextInputDialog;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityChannelSearch;

/**
 * ボタンタップ（種類は action で選ぶ）
 */
public final class ConfirmClickListener implements View.OnClickListener {

    public final int action;
    public final Object target;

    public ConfirmClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 3:
                // アラーム追加
                ((ActivityAlarm) target).openAlarmEdit(0);
                break;
            case 4: {
                // チャンネル検索の並び順
                ActivityChannelSearch activity = (ActivityChannelSearch) target;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
                builder.setTitle(R.string.str_sort);
                builder.setNegativeButton(android.R.string.cancel, null);
                // The checked row comes from the "sort" preference in settings.prefs, defaulting
                // to 0. SortChoiceListener takes the activity first and the mode second.
                builder.setSingleChoiceItems(activity.getResources().getStringArray(R.array.arr_sort), activity.settings.prefs.getInt("sort", 0), new SortChoiceListener(activity, 0));
                builder.create().show();
                break;
            }
            case 5:
                // About を閉じる
                ((AboutDialogFragment) target).dismiss();
                break;
            case 6:
                ((DialogInterface) target).cancel();
                break;
            default:
                // 入力確定
                ((TextInputDialog) target).submit();
                break;
        }
    }
}

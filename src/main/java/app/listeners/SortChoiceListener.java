/*
 * Handles the sort dialog on the channel search screen. Type 0 saves the picked index as the
 * "sort" preference, puts that entry's label from R.array.arr_sort on the sort button, and runs
 * the current search again. Any other type finishes the activity.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityChannelSearch;

public final class SortChoiceListener implements DialogInterface.OnClickListener {
    private final int callbackType;

    private final ActivityChannelSearch activity;

    public SortChoiceListener(ActivityChannelSearch activity, int callbackType) {
        this.callbackType = callbackType;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.callbackType) {
            case 0:
                SharedPreferences.Editor editor = activity.settings.prefs.edit();
                editor.putInt("sort", which);
                editor.apply();
                // The index is used directly on arr_sort, so the dialog's items and that array
                // must be in the same order.
                activity.sortButton.setText(activity.getResources().getStringArray(R.array.arr_sort)[which]);
                dialog.dismiss();
                // With a null or empty query the choice is only saved and the button relabelled;
                // no search runs.
                if (!TextUtils.isEmpty(activity.searchQuery)) {
                    activity.reset();
                    activity.loadNextPage();
                }
                break;

            default:
                activity.finish();
                break;
        }
    }
}

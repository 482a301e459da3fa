/*
 * Handles clicks on the channel search screen's buttons, picked by callbackType. Type 0 flips the
 * stored "showDescription" preference, keeps the activity's field in step and redraws the list.
 * Any other type starts the current search again.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import net.zaldatec.new_video_alarm.ui.ActivityChannelSearch;

public final class ChannelClickListener implements View.OnClickListener {
    private final int callbackType;

    private final ActivityChannelSearch activity;

    public ChannelClickListener(ActivityChannelSearch activity, int callbackType) {
        this.callbackType = callbackType;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.callbackType) {
            case 0:
                // While there is no adapter, the toggle does nothing, so the preference is left
                // unchanged.
                if (activity.adapter != null) {
                    // The new value is the inverse of the stored preference, not of the field. The
                    // default is false, so the first toggle turns descriptions on.
                    activity.showDescription = !activity.settings.prefs.getBoolean("showDescription", false);
                    SharedPreferences.Editor editor = activity.settings.prefs.edit();
                    editor.putBoolean("showDescription", activity.showDescription);
                    editor.apply();
                    activity.adapter.notifyDataSetChanged();
                }
                break;
            default:
                // A null or empty query leaves the current results untouched.
                if (!TextUtils.isEmpty(activity.searchQuery)) {
                    activity.reset();
                    activity.loadNextPage();
                }
                break;
        }
    }
}

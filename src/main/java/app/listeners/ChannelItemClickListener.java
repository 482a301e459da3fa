/*
 * Opens a tapped channel search result. It shows a progress dialog tagged "DIALOG_PROGRESS" with a
 * wait message, then hands the entry to a UiUpdateTask of type 9, which runs on the shared
 * executor.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import helper.DialogHelper;
import app.task.UiUpdateTask;
import core.AppExecutors;
import model.VideoEntry;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityChannelSearch;

public final class ChannelItemClickListener implements AdapterView.OnItemClickListener {
    private final ActivityChannelSearch activity;

    public ChannelItemClickListener(ActivityChannelSearch activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The position indexes the adapter's items directly. A null entry at that position shows
        // no dialog and starts no task.
        VideoEntry videoEntry = activity.adapter.items.get(i);
        if (videoEntry != null) {
            DialogHelper.show(this.activity.getSupportFragmentManager(), ProgressDialogFragment.newInstance(activity.getString(R.string.msg_youtube_wait), true), "DIALOG_PROGRESS", null, null);
            AppExecutors.Holder.INSTANCE.executor.execute(new UiUpdateTask(this.activity, 9, videoEntry));
        }
    }
}

/*
 * Opens the long-pressed search result as a YouTube watch page in an outside viewer, after a
 * vibration. The result comes from the activity's results adapter at the pressed position, and any
 * failure is shown as a short toast.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.alarm.AlarmUtils;
import model.VideoEntry;
import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;

public final class VideoItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final ActivityVideoSearch activity;

    public VideoItemLongClickListener(ActivityVideoSearch activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int initialIndex = ActivityVideoSearch.DEFAULT_INDEX;
        AlarmUtils.vibrateDevice(this.activity.getApplicationContext());
        try {
            // A position outside the list throws here and is caught below, so no viewer is
            // launched.
            VideoEntry entry = this.activity.resultsAdapter.items.get(position);
            if (entry != null) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.youtube.com/watch?v=" + entry.videoId));
                // The viewer starts in a new task that replaces any existing task for it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.activity.startActivity(intent);
                // Passing zeros for both animations turns off the transition when the viewer
                // opens.
                this.activity.overridePendingTransition(0, 0);
            }
        } catch (Exception exception) {
            try {
                // A toast appears only when the exception carries a non-empty message; otherwise
                // the failure is silent.
                if (!TextUtils.isEmpty(exception.getMessage()))
                    Toast.makeText(this.activity.getApplicationContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}

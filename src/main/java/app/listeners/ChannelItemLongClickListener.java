/*
 * On a long press over a channel search result, vibrates the device and opens the channel's
 * YouTube page, built from the entry's channelId, in whatever app handles the link. It returns
 * true in every case, including failure, which marks the long press as consumed so no normal item
 * click follows it.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import model.VideoEntry;
import app.alarm.AlarmUtils;
import net.zaldatec.new_video_alarm.ui.ActivityChannelSearch;

public final class ChannelItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final ActivityChannelSearch activity;

    public ChannelItemLongClickListener(ActivityChannelSearch activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        AlarmUtils.vibrateDevice(activity.getApplicationContext());
        try {
            VideoEntry videoEntry = activity.adapter.items.get(i);
            if (videoEntry != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + videoEntry.channelId));
                // The viewer starts in a new, cleared task instead of being stacked on this
                // screen, and the transition animation is turned off.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            try {
                String str = e.getMessage();
                if (!TextUtils.isEmpty(str)) {
                    Toast.makeText(activity.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return true;
    }
}

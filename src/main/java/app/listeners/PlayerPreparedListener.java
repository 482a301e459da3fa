/*
 * Starts alarm video playback once the media player is ready, after applying the alarm volume and
 * hiding the loading indicator.
 */
package app.listeners;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import net.zaldatec.new_video_alarm.ui.ActivityPlayNew;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {

    public final ActivityPlayNew activity;

    public PlayerPreparedListener(ActivityPlayNew activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        int initialValue = ActivityPlayNew.initialValue;
        this.activity.applyVolume();
        this.activity.progressBar.setVisibility(View.GONE);
        VideoView videoView = this.activity.videoView;
        // The view may be null, so playback starts only when it is present.
        if (videoView != null) videoView.start();
    }
}

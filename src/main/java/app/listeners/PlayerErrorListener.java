/*
 * When the media player reports an error, hides the progress bar and calls the activity's
 * startAlarm. Returning false marks the error as not handled, so MediaPlayer then calls its
 * OnCompletionListener if one is set.
 */
package app.listeners;

import android.media.MediaPlayer;
import android.view.View;

import net.zaldatec.new_video_alarm.ui.ActivityPlayNew;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    private final ActivityPlayNew activity;

    public PlayerErrorListener(ActivityPlayNew activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        activity.progressBar.setVisibility(View.GONE);
        activity.startAlarm();
        return false;       // 再生終了
    }
}

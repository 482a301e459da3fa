/*
 * Reacts to the end of alarm video playback by releasing player resources and letting the screen
 * turn off, then automatically snoozes and dismisses when the alarm allows it.
 */
package app.listeners;

import android.media.MediaPlayer;

import net.zaldatec.new_video_alarm.ui.ActivityPlayNew;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {

    public final ActivityPlayNew activity;

    public PlayerCompletionListener(ActivityPlayNew activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        int initialValue = ActivityPlayNew.initialValue;
        this.activity.releaseResources();
        // The value 128 is the keep-screen-on window flag.
        this.activity.getWindow().clearFlags(128);
        // The auto-snooze path runs only while snoozeState is at most snoozeCnt; for example, a
        // snoozeCnt of 3 permits states 0 through 3. Otherwise the activity stays open.
        if (this.activity.alarm.autoSnooze == 1 && this.activity.alarm.snoozeState < this.activity.alarm.snoozeCnt + 1) {
            if (!this.activity.rehearsal) this.activity.snooze();
            this.activity.dismiss(true);
        }
    }
}

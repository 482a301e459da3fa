/*
 * Exercises ActivityPlayNew the way an alarm's tick starts it. Each test inserts an alarm row
 * through AlarmFiringTest.insert, enables it, fires its tick and builds the activity from the
 * intent the tick started. Player records which video id was handed over, ringing() checks that
 * the ringtone is what plays, and idle() advances the main looper so the activity's timers run.
 * setUp shares the ringtone preference, the API key, a STREAM_MUSIC volume of 4 and a locked
 * keyguard. The controller of the last opened activity is paused, stopped and destroyed before the
 * next one opens.
 */
package net.zaldatec.new_video_alarm;

import static net.zaldatec.new_video_alarm.AlarmFiringTest.app;
import static net.zaldatec.new_video_alarm.AlarmFiringTest.column;
import static net.zaldatec.new_video_alarm.AlarmFiringTest.fire;
import static net.zaldatec.new_video_alarm.AlarmFiringTest.insert;
import static net.zaldatec.new_video_alarm.AlarmFiringTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Calendar;

import app.alarm.AlarmUtils;
import net.zaldatec.new_video_alarm.ui.ActivityPlayNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** ActivityPlayNew as the alarm's tick starts it: the video or the ringtone, vibration, Stop, Snooze and the timers. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Ringtone URI stored in the pick_alarm_ringtone preference. setUp registers it with
     * ShadowMediaPlayer as a 60-second sound so it can be prepared and played.
     */
    static final String RINGTONE = "content://media/internal/audio/media/7";
    /**
     * Set by open() and replaced on each call, so it refers to the activity opened last.
     */
    ActivityController<ActivityPlayNew> controller;

    @Before
    public void setUp() throws Exception {
        Screen.resetDatabase();
        Screen.useStubServer();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pick_alarm_ringtone", RINGTONE).putString("api_key", "test-key").commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(RINGTONE)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Volume 4 is the baseline the tests expect back after an alarm ends. The alarm's own
        // volume, such as 9, 11 or 12, differs from it, so a restore is visible.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // the phone is locked when the alarm rings (unlocked, Robolectric's keyguard calls the null callback)
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    /** The player the WebView would hand over: it records what it was asked to load. */
    static final class Player implements YouTubePlayer {
        /**
         * Last id passed to loadVideo. It stays null when the activity never loads a video.
         */
        String loaded;
        public void loadVideo(String videoId, float start) { loaded = videoId; }
        public void cueVideo(String videoId, float start) { }
        public void play() { }
        public void pause() { }
        public void mute() { }
        public void unMute() { }
        public void setVolume(int volume) { }
        public void seekTo(float time) { }
        public void setPlaybackRate(PlayerConstants.PlaybackRate rate) { }
        public boolean addListener(YouTubePlayerListener listener) { return true; }
        public boolean removeListener(YouTubePlayerListener listener) { return true; }
    }

    static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Gives the active network internet and validated capabilities when on, or an empty capability
     * set when off. The activity then sees the connection as usable or not.
     */
    static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Sets the alarm as its list switch does, lets its tick go off and opens the screen the tick starts. */
    ActivityPlayNew ring(int recno) {
        // Enables the alarm, then takes its scheduled tick from AlarmFiringTest, fires it and
        // opens the intent that the tick started.
        AlarmUtils.enableAlarm(app(), recno, true, false);
        return open(fire(tick(recno, false)));
    }

    ActivityPlayNew open(Intent started) {
        // The started intent must target ActivityPlayNew. setup() takes the activity through
        // create, start and resume, and Screen.settle() follows so the checks see the work queued
        // at start.
        assertEquals(ActivityPlayNew.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivityPlayNew.class, started).setup();
        Screen.settle();
        return controller.get();
    }

    /** The YouTube player becomes ready and is handed the video the alarm looks up. */
    static Player watch(ActivityPlayNew activity) {
        Player player = new Player();
        // Calls onReady directly, in place of the YouTube view. The settle afterwards lets the
        // look-up started there pass its video to loadVideo.
        activity.onReady(player);
        Screen.settle();
        return player;
    }

    static void idle(long seconds) {
        // Moves the main looper's clock forward so delayed tasks due within that many seconds run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Screen.settle();
    }

    static boolean ringing(ActivityPlayNew activity) {
        // True only when a MediaPlayer exists, is playing, and plays RINGTONE. The default alarm
        // sound or a video does not count.
        return activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()
                && Uri.parse(RINGTONE).equals(shadowOf(activity.mediaPlayer).getSourceUri());
    }

    static boolean vibrating() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void aKeywordAlarmShowsItsTitleAndHandsTheFirstVideoInItsOrderToThePlayer() {
        network(true);
        // insert takes column/value pairs. This is a mode-0 alarm with keyword order 3, and its
        // title is expected on screen.
        ActivityPlayNew activity = ring(insert("title", "ニュースで起きる", "mode", 0, "keyword_orderby", 3));
        assertTrue(Screen.text(activity).contains("ニュースで起きる"));

        Player player = watch(activity);

        assertEquals("wEather_0x1", player.loaded);
        // A dialog was created, yet Screen.dialogs() reports none left open.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(Screen.dialogs().isEmpty());
        assertFalse(ringing(activity));
        activity.findViewById(R.id.B_STOP).performClick();
        assertTrue(activity.isFinishing());
        // Stop finishes the activity and clears youTubeView.
        assertNull(activity.youTubeView);
    }

    @Test
    public void eachKindOfSourceIsLookedUpThroughTheServer() {
        network(true);
        // Each row holds three column/value pairs for insert, then the id the player must receive.
        // Both mode-2 rows use the same channel, and order 0 and order 2 pick different videos
        // from it.
        Object[][] cases = {
                {"mode", 0, "keyword", "ニュース", "keyword_orderby", 1, "aN3ws2026Mr"},
                {"mode", 1, "video_id", "nEko-Box_01", "keyword_orderby", 0, "nEko-Box_01"},
                {"mode", 2, "video_id", "UCmorningMusic3kT8vW1qRz", "keyword_orderby", 0, "lofiCat_Mix"},
                {"mode", 2, "video_id", "UCmorningMusic3kT8vW1qRz", "keyword_orderby", 2, "mUs1cWake01"}};
        for (Object[] c : cases) {
            ActivityPlayNew activity = ring(insert(c[0], c[1], c[2], c[3], c[4], c[5]));
            assertEquals(String.valueOf(c[3]), c[6], watch(activity).loaded);
            // Destroying each activity before the next case keeps one alarm screen alive at a
            // time.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void modeThreePlaysItsFileInTheVideoViewAtTheAlarmsVolume() {
        // Mode 3 plays a file in the VideoView instead of the YouTube player, with the alarm's own
        // volume of 11.
        ActivityPlayNew activity = ring(insert("mode", 3, "file_path", "file:///sdcard/Movies/wake.mp4", "volume", 11));
        ShadowVideoView video = shadowOf(activity.videoView);
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        assertEquals("file:///sdcard/Movies/wake.mp4", video.getVideoPath());

        // The test calls the prepared listener itself. The activity then starts playback and sets
        // the stream volume.
        video.getOnPreparedListener().onPrepared(null);

        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(11, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(ringing(activity));
    }

    @Test
    public void aPlayerErrorAFailedLookUpOrNoNetworkRingsTheRingtoneOnceAtTheAlarmsVolume() {
        // No network has been set up yet, so the ringtone plays at the alarm's volume 12.
        // Destroying the activity brings back 4.
        ActivityPlayNew offline = ring(insert("mode", 0, "volume", 12));
        assertTrue(ringing(offline));
        assertEquals(12, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.pause().stop().destroy();
        assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        network(true);
        // A channel without videos makes the look-up fail. Nothing is loaded, the ringtone plays,
        // and a toast containing "no video" appears with no dialog left open.
        ActivityPlayNew failed = ring(insert("mode", 2, "video_id", "UCemptyChannel0Qx8Lr2Vd6"));
        assertNull(watch(failed).loaded);
        assertTrue(ringing(failed));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no video"));
        assertTrue(Screen.dialogs().isEmpty());
        controller.pause().stop().destroy();

        // Here a video does load first, and the later player error VIDEO_NOT_FOUND switches to the
        // ringtone.
        ActivityPlayNew error = ring(insert("mode", 1));
        Player player = watch(error);
        assertEquals("mUs1cWake01", player.loaded);
        assertFalse(ringing(error));
        error.onError(player, PlayerConstants.PlayerError.VIDEO_NOT_FOUND);
        assertTrue(ringing(error));
        MediaPlayer ringtone = error.mediaPlayer;
        // The MediaPlayer captured before idling past 30 seconds must be the one that Stop ends,
        // reaching END state.
        idle(31);
        error.findViewById(R.id.B_STOP).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
        controller.pause().stop().destroy();

        network(false);
        // Without a ringtone preference the activity plays
        // Settings.System.DEFAULT_ALARM_ALERT_URI. The test registers that URI so it can be
        // played.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("pick_alarm_ringtone").commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityPlayNew neverChosen = ring(insert("mode", 0));
        assertTrue(neverChosen.mediaPlayer.isPlaying());
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, shadowOf(neverChosen.mediaPlayer).getSourceUri());
        controller.pause().stop().destroy();

        String deleted = "file:///sdcard/Ringtones/deleted.ogg";  // the chosen sound was deleted since
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pick_alarm_ringtone", deleted).commit();
        // Preparing the deleted file throws FileNotFoundException. The alarm stays silent, but
        // Stop still finishes the activity.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.parse(deleted)), new FileNotFoundException(deleted));
        ActivityPlayNew silent = ring(insert("mode", 0));
        assertFalse(silent.mediaPlayer.isPlaying());
        silent.findViewById(R.id.B_STOP).performClick();
        assertTrue(silent.isFinishing());
    }

    @Test
    public void aVideoThatNeverStartsFallsBackToTheRingtoneAfterThirtySeconds() {
        network(true);
        ActivityPlayNew started = ring(insert("mode", 1));
        // Once the player reports PLAYING, the 30-second fallback does not ring.
        started.onStateChange(watch(started), PlayerConstants.PlayerState.PLAYING);
        idle(31);
        assertFalse(ringing(started));
        controller.pause().stop().destroy();

        ActivityPlayNew stuck = ring(insert("mode", 1));
        watch(stuck);
        // A video that never reports PLAYING: nothing rings at 29 seconds, the ringtone starts at
        // 30, and the YouTube view turns invisible.
        idle(29);
        assertFalse(ringing(stuck));
        idle(1);
        assertTrue(ringing(stuck));
        assertEquals(View.INVISIBLE, stuck.findViewById(R.id.YPV_MAIN).getVisibility());
    }

    @Test
    public void itVibratesWhenSetOrWhenMannerModeSilencesTheAlarm() {
        // Silent or vibrate ringer mode with manner 0 silences the ringtone and vibrates instead.
        // Manner 1 keeps the ringtone in vibrate mode without vibrating. In normal mode the alarm
        // rings, and it vibrates only with vibrator 1.
        Object[][] cases = {
                // ringer mode, manner (0: silent in manner mode), vibrator, vibrates, rings
                {AudioManager.RINGER_MODE_NORMAL, 0, 1, true, true},
                {AudioManager.RINGER_MODE_NORMAL, 0, 0, false, true},
                {AudioManager.RINGER_MODE_SILENT, 0, 0, true, false},
                {AudioManager.RINGER_MODE_VIBRATE, 0, 0, true, false},
                {AudioManager.RINGER_MODE_VIBRATE, 1, 0, false, true}};
        for (Object[] c : cases) {
            audio().setRingerMode((Integer) c[0]);
            ActivityPlayNew activity = ring(insert("manner", c[1], "vibrator", c[2]));
            String name = c[0] + "/" + c[1] + "/" + c[2];
            assertEquals(name, c[3], vibrating());
            assertEquals(name, c[4], ringing(activity));
            activity.findViewById(R.id.B_STOP).performClick();
            // Stop must end vibration in every case.
            assertFalse(name, vibrating());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void snoozeSetsTheAlarmAgainAfterItsIntervalAndItsTickRingsAgain() {
        // With snooze_interval 2 the check below expects the snooze about 15 minutes after the
        // press. snooze_state 3 must read 0 once the snoozed tick fires.
        int recno = insert("snooze_interval", 2, "snooze_state", 3);
        ActivityPlayNew activity = ring(recno);
        // In portrait the landscape button row is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.LL_LAND).getVisibility());
        Calendar before = Calendar.getInstance();

        activity.findViewById(R.id.B_SNOOZE).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(ringing(activity));
        assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(tick(recno, true).getTriggerAtMs());
        before.add(Calendar.MINUTE, 15);
        // Accepts a trigger within one minute either side of 15 minutes after the press. Time
        // passing while the test runs cannot fail it.
        assertTrue(at.getTimeInMillis() > before.getTimeInMillis() - 60000 && at.getTimeInMillis() <= before.getTimeInMillis() + 60000);
        // The toast shows the new time formatted with its weekday by AlarmUtils, then the setting
        // message on a second line.
        assertEquals(AlarmUtils.formatDateWithWeek(app(), at) + "\n" + app().getString(R.string.msg_setting),
                ShadowToast.getTextOfLatestToast());

        Intent again = fire(tick(recno, true));
        // The snoozed tick's intent carries snooze true, and firing it resets snooze_state to 0.
        assertTrue(again.getBooleanExtra("snooze", false));
        assertEquals(0, column(recno, "snooze_state"));
        assertTrue(ringing(open(again)));
    }

    @Test
    public void inLandscapeStopAndSnoozeEndTheAlarmAndARehearsalSetsNoAlarm() {
        int recno = insert();
        ActivityPlayNew activity = ring(recno);
        // After switching to landscape, the landscape buttons show and the portrait ones are gone.
        // Its Stop ends the alarm and leaves no tick scheduled.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LL_LAND).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.LL_PORT).getVisibility());
        activity.findViewById(R.id.B_STOP_L).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(ringing(activity));
        assertNull(tick(recno, true));

        // Launched directly instead of by a tick, as a rehearsal. Its Snooze finishes the screen
        // without scheduling a tick or showing a toast.
        ActivityPlayNew.launch(app(), recno, true, false);
        ActivityPlayNew rehearsal = open(shadowOf(app()).getNextStartedActivity());
        assertEquals(View.VISIBLE, rehearsal.findViewById(R.id.LL_LAND).getVisibility());
        assertTrue(ringing(rehearsal));
        rehearsal.findViewById(R.id.B_SNOOZE_L).performClick();
        assertTrue(rehearsal.isFinishing());
        assertNull(tick(recno, true));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theAutoStopSettingStopsItAndAutoSnoozeRingsAgainWhileItsCountAllows() {
        // autoStop 2 makes ringing end at 180 seconds, which the loop checks at 179 and 180.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("autoStop", "2").commit();
        // auto_snooze 1 with snooze_cnt 1: after each automatic stop a new tick is scheduled while
        // the count allows. This gives three rings before no tick remains.
        int recno = insert("auto_snooze", 1, "snooze_cnt", 1);
        ActivityPlayNew activity = ring(recno);
        int rings = 1;
        while (true) {
            idle(179);
            assertTrue(ringing(activity));
            idle(1);
            assertFalse(ringing(activity));
            assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
            // Stops when no tick is left. rings == 5 caps the loop so the test ends even if ticks
            // keep coming.
            if (tick(recno, true) == null || rings == 5) break;
            assertTrue(activity.isFinishing());
            activity = open(fire(tick(recno, true)));
            rings++;
        }
        assertEquals(3, rings);
        // After the last ring, with no snooze left, the activity is not finished.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeOrScreenOffStopsItAndTheVolumeComesBack() {
        for (String action : new String[]{Intent.ACTION_CLOSE_SYSTEM_DIALOGS, Intent.ACTION_SCREEN_OFF}) {
            ActivityPlayNew activity = ring(insert());
            // While the alarm rings, STREAM_MUSIC is raised to 9.
            assertEquals(9, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
            app().sendBroadcast(new Intent(action));
            Screen.settle();
            assertFalse(action, ringing(activity));
            assertEquals(action, 4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
            // Both broadcasts silence the alarm and restore volume 4. Only
            // ACTION_CLOSE_SYSTEM_DIALOGS finishes the activity, while screen off leaves it open.
            assertEquals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action), activity.isFinishing());
            controller.pause().stop().destroy();
        }
    }
}

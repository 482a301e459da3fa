/*
 * Shows an alarm over the lock screen and plays its media: a local video in a VideoView, a YouTube
 * stream in a YouTubePlayerView, or, when offline or when playback fails, a looping ringtone via
 * startAlarm. onCreate loads the alarm named by the recno extra, starts vibration and playback,
 * and registers two receivers that release playback. A non-null autoStopHandler marks that
 * startAlarm has run, and onError and the playback timeout skip it while it is set.
 * releaseResources stops every player, vibration and timer and restores the music volume. The
 * auto-stop and video-end paths may then schedule a snooze and finish.
 */
package net.zaldatec.new_video_alarm.ui;

import helper.DialogHelper;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

import core.ApiClient;
import core.AppExecutors;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import model.AlarmData;

import app.listeners.PlayerClickListener;
import app.listeners.PlayerClickListener2;
import app.listeners.PlayerCompletionListener;
import app.listeners.PlayerErrorListener;
import app.listeners.PlayerPreparedListener;
import app.listeners.ProgressDialogFragment;

import app.alarm.AlarmUtils;

import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.receiver.ReceiverTick;

public class ActivityPlayNew extends AppCompatActivity implements YouTubePlayerListener {
	public ApiClient settings;
	public AlarmData alarm;

	/**
	 * When true, the auto-stop and video-end paths finish without scheduling a snooze.
	 */
	public boolean rehearsal;

	/**
	 * Set once the YouTube player reports PLAYING. The playback timeout checks it to decide
	 * whether to fall back to the ringtone.
	 */
	public boolean playing = false;

	/**
	 * Holds the 30-second playback timeout started after the YouTube video is loaded; null when
	 * none is pending.
	 */
	public PlaybackTimeoutHandler snoozeHandler = null;
	/**
	 * Created by startAlarm. A non-null value means the fallback alarm has started, and
	 * releaseResources sets it back to null.
	 */
	public AutoStopHandler autoStopHandler = null;
	public TextView titleView;
	public VideoView videoView;
	public YouTubePlayerView youTubeView;
	public YouTubePlayer youTubePlayer;
	public YouTubePlayerTracker playerTracker;

	public ProgressBar progressBar;
	public Button stopButton;
	public MediaPlayer mediaPlayer;
	public Vibrator vibrator;
	/**
	 * Music stream volume captured in onCreate before anything changes it. releaseResources
	 * restores it.
	 */
	public int originalVolume;
	public LinearLayout portraitLayout;
	public LinearLayout landscapeLayout;
	/**
	 * True only when the ringer is silent or vibrate and the alarm's manner is 0. It forces
	 * vibration and keeps the ringtone from playing.
	 */
	public boolean silentMode;

	public static final int initialValue = 0;

	@Override
	public final void onCreate(Bundle savedInstanstState) {
		super.onCreate(savedInstanstState);
		settings = new ApiClient(getApplicationContext());
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
			final View view = View.inflate(getApplicationContext(), R.layout.title_play, null);
			titleView = view.findViewById(R.id.TV_TITLE);
			actionBar.setCustomView(view);
		}
		setContentView(R.layout.activity_play_new);

		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			final int RECNO = bundle.getInt("recno");
			alarm = AlarmUtils.loadAlarm(getApplicationContext(), RECNO);
			rehearsal = bundle.getBoolean("rehearsal", false);
			// Without a loadable alarm the activity closes at once, before any window flags,
			// receivers or playback are set up.
			if (alarm == null) {
				finish();
				return;
			} else {
				titleView.setText(alarm.title);
			}
			// API 27 and above use the activity methods to show over the lock screen and turn the
			// screen on; older versions get the same effect from window flags.
			if (Build.VERSION.SDK_INT >= 27) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				setShowWhenLocked(true);
				setTurnScreenOn(true);
				final KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				if (manager != null) manager.requestDismissKeyguard(ActivityPlayNew.this, null);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			}
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// マナーモード
			final AudioManager audioMannager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioMannager != null) {
				final int ringerMode = audioMannager.getRingerMode();
				// Silent and vibrate ringer modes set silent mode only when alarm.manner is 0. A
				// normal ringer mode clears it, and it stays false if there is no AudioManager.
				if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
					silentMode = alarm.manner == 0;
				} else {
					silentMode = false;
				}
			}
			// バイブレーション
			if (silentMode || alarm.vibrator == 1) {
				if (Build.VERSION.SDK_INT >= 31) {
					final VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
					vibrator = vibratorManager.getDefaultVibrator();
				} else {
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				}
				if (vibrator != null) {
					// Waveform timings start with an off period, so this gives 500 ms off then 500
					// ms on. Repeat index 0 loops the pattern until releaseResources cancels it.
					final long[] pattern = {500, 500};
					// API 33 takes VibrationAttributes, API 26 to 32 take a VibrationEffect with
					// AudioAttributes, and older versions take the raw pattern; each one marks the
					// usage as an alarm.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0),
								new VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_ALARM).build());
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0),
								new AudioAttributes.Builder()
										.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
										.setUsage(AudioAttributes.USAGE_ALARM)
										.build());
					} else {
						vibrator.vibrate(pattern, 0,
								new AudioAttributes.Builder()
										.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
										.setUsage(AudioAttributes.USAGE_ALARM)
										.build());
					}
				}
			}
			progressBar = findViewById(R.id.PB_MAIN);
			// YouTube再生
			if (alarm.mode == 3) {
				videoView = findViewById(R.id.VV_MAIN);
				videoView.setVisibility(View.VISIBLE);
				videoView.setMediaController(new MediaController(this));
				videoView.setOnPreparedListener(new PlayerPreparedListener(this));
				videoView.setOnCompletionListener(new PlayerCompletionListener(this));
				videoView.setOnErrorListener(new PlayerErrorListener(this));
				titleView.setText(AlarmUtils.getDisplayName(getApplicationContext(), Uri.parse(alarm.getVideoPath())));
				videoView.setVideoPath(alarm.getVideoPath());
			} else if (AlarmUtils.isNetworkAvailable(getApplicationContext())) {
				youTubeView = findViewById(R.id.YPV_MAIN);
				// Initializing by hand with this activity as the listener makes onReady run once
				// the player is ready.
				youTubeView.setEnableAutomaticInitialization(false);
				youTubeView.initialize(ActivityPlayNew.this);
			} else {
				progressBar.setVisibility(View.GONE);
				startAlarm();
			}
			// コントロールボタン
			portraitLayout = findViewById(R.id.LL_PORT);
			landscapeLayout = findViewById(R.id.LL_LAND);
			stopButton = findViewById(R.id.B_STOP);
			// Portrait buttons use PlayerClickListener2 and landscape buttons PlayerClickListener.
			// Code 0 is on the stop buttons and 1 on the snooze buttons.
			stopButton.setOnClickListener(new PlayerClickListener2(ActivityPlayNew.this, 0));
			findViewById(R.id.B_STOP_L).setOnClickListener(new PlayerClickListener(ActivityPlayNew.this, 0));
			findViewById(R.id.B_SNOOZE).setOnClickListener(new PlayerClickListener2(ActivityPlayNew.this, 1));
			findViewById(R.id.B_SNOOZE_L).setOnClickListener(new PlayerClickListener(ActivityPlayNew.this, 1));

			// Only the button bar for the current orientation is shown; onConfigurationChanged
			// keeps it in step later.
			final int ornt = getResources().getConfiguration().orientation;
			if (ornt == Configuration.ORIENTATION_PORTRAIT) {
				portraitLayout.setVisibility(View.VISIBLE);
				landscapeLayout.setVisibility(View.GONE);
			} else if (ornt == Configuration.ORIENTATION_LANDSCAPE) {
				portraitLayout.setVisibility(View.GONE);
				landscapeLayout.setVisibility(View.VISIBLE);
			}

			// ホームボタン押下時
			final IntentFilter windowFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			// Both receivers are registered only on this path, which is why onDestroy unregisters
			// them inside try blocks.
			registerReceiver(closeSystemDialogsReceiver, windowFilter);
			// スクリーンオフ
			final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenOffReceiver, screenFilter);
		} else {
			finish();
		}
	}


	/**
	 * Closing system dialogs, as when the home button is pressed, posts dismiss(true) to the main
	 * looper, which releases playback and finishes.
	 */
	public final BroadcastReceiver closeSystemDialogsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> dismiss(true));
		}

	};

	/**
	 * Turning the screen off releases playback but leaves the activity open, through
	 * dismiss(false).
	 */
	public final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> dismiss(false));
		}

	};


	/**
	 * Starts the fallback alarm: the auto-stop timer and, unless in silent mode or with no
	 * ringtone set, the looping ringtone.
	 */
	public final void startAlarm() {
		autoStopHandler = new AutoStopHandler(ActivityPlayNew.this);
		// autoStop is stored as a string index. Values 1 to 4 give 2 to 5 minutes, and 0 or any
		// other number gives 1 minute; for example "3" yields 240000 ms. A non-numeric value makes
		// parseInt throw.
		final int timeoutIndex = Integer.parseInt(settings.getString("autoStop", "0"));
		long timeoutMillis = 60000L;
		switch (timeoutIndex) {
			case 1:
				timeoutMillis = 120000L;
				break;
			case 2:
				timeoutMillis = 180000L;
				break;
			case 3:
				timeoutMillis = 240000L;
				break;
			case 4:
				timeoutMillis = 300000L;
				break;
		}
		autoStopHandler.removeMessages(0);
		final Message autoStopMessage = autoStopHandler.obtainMessage(0);
		autoStopHandler.sendMessageDelayed(autoStopMessage, timeoutMillis);

		if (!silentMode && !TextUtils.isEmpty(settings.getRingtoneUri())) {
			final Uri ringtoneUri = Uri.parse(settings.getRingtoneUri());
			// 再生開始
			applyVolume();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(true);
			try {
				mediaPlayer.setDataSource(getApplicationContext(), ringtoneUri);
				mediaPlayer.prepare();
			} catch (Exception e) {
				// On failure the player is left unstarted. mediaPlayer stays set, so
				// releaseResources still resets and releases it.
				e.printStackTrace();
				// 開けない（準備できない）アラーム音は鳴らさない
				return;
			}
			mediaPlayer.start();
		}
	}


	/**
	 * Resolves the alarm's URL to a stream URL on the network executor while a progress dialog
	 * shows. It then loads the result on the UI thread and starts the 30-second timeout. If
	 * resolving throws, the ringtone alarm starts instead.
	 */
	@Override
	public final void onReady(YouTubePlayer youTubePlayer) {
		this.youTubePlayer = youTubePlayer;
		// The tracker records the player's state, so releaseResources and the timeout can check
		// whether it is playing.
		playerTracker = new YouTubePlayerTracker();
		youTubePlayer.addListener(playerTracker);
		try {
			final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(getString(R.string.msg_youtube_wait), false);
			DialogHelper.show(getSupportFragmentManager(), fragment, "DIALOG_PROGRESS", null, null);
			AppExecutors.Holder.INSTANCE.networkIO.execute(() -> {
				String youTubeUrl = Utils.extractVideoId(AlarmUtils.getActualUrl(alarm.getVideoPath(), true));
				Uri youTubeData = null;
				Exception error = null;
				try {
					youTubeData = Uri.parse(settings.getStreamUrl(youTubeUrl, 0));
				} catch (Exception e) {
					e.printStackTrace();
					error = e;
				}
				// 動画の取得が終わったら待機ダイアログを閉じる
				runOnUiThread(() -> DialogHelper.dismissDialog(getSupportFragmentManager(), "DIALOG_PROGRESS"));
				if (error != null) {
					Utils.showException(ActivityPlayNew.this, error, "onReady", 0);
					runOnUiThread(() -> startAlarm());
				} else {
					final String surl = youTubeData.toString();
					runOnUiThread(() -> {
						// An empty stream URL loads nothing and starts no timeout.
						if (!TextUtils.isEmpty(surl)) {
							youTubePlayer.loadVideo(surl, 0);
							// 30 秒たっても再生が始まらなければアラームに切り替える
							snoozeHandler = new PlaybackTimeoutHandler(ActivityPlayNew.this);
							snoozeHandler.sendMessageDelayed(snoozeHandler.obtainMessage(0), 30000L);
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * PLAYING marks that playback began. ENDED acts only while the fallback alarm has not started:
	 * it releases everything and lets the screen sleep. Then, when auto-snooze is on and snoozes
	 * remain, it snoozes (except in rehearsal) and finishes; otherwise the screen stays open.
	 */
	@Override
	public final void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
		if (state == PlayerConstants.PlayerState.PLAYING) {
			playing = true;
		} else if (state == PlayerConstants.PlayerState.ENDED && autoStopHandler == null) {
			releaseResources();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// snoozeState < snoozeCnt + 1 means at most snoozeCnt. For example, snoozeCnt 2 allows
			// states 0, 1 and 2 but not 3.
			if (alarm.autoSnooze == 1 && alarm.snoozeState < alarm.snoozeCnt + 1) {
				if (!rehearsal) snooze();
				dismiss(true);
			}
		}
	}


	/**
	 * Zero animation resources suppress the transition, here and in onResume.
	 */
	@Override
	public final void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}


	@Override
	public final void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
	}


	/**
	 * Below API 31, a ringing or active phone call stops the alarm by clicking the stop button.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT < 31) {
			final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				if (manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
					stopButton.performClick();
				}
			}
		}
	}


	/**
	 * Unregistering is wrapped because the receivers are not registered when onCreate returned
	 * early. If the activity is destroyed without finishing, playback is still released. The
	 * static wake lock kept in ReceiverTick is released and cleared here.
	 */
	@Override
	public final void onDestroy() {
		try {
			unregisterReceiver(closeSystemDialogsReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(screenOffReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!isFinishing()) dismiss(false);
		try {
			if (ReceiverTick.wakeLock != null) {
				ReceiverTick.wakeLock.release();
				ReceiverTick.wakeLock = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}


	/**
	 * Back does whatever the portrait stop button does.
	 */
	@Override
	public final void onBackPressed() {
		stopButton.performClick();
	}


	/**
	 * Swaps the visible button bar in place. This runs only when the activity receives
	 * configuration changes instead of being recreated.
	 */
	@Override
	public final void onConfigurationChanged(final Configuration configuration) {
		super.onConfigurationChanged(configuration);
		if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			portraitLayout.setVisibility(View.VISIBLE);
			landscapeLayout.setVisibility(View.GONE);
		} else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			portraitLayout.setVisibility(View.GONE);
			landscapeLayout.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Stops each player, vibration and pending timer, nulling each reference so a later call skips
	 * the ones already stopped. It then restores originalVolume on the music stream.
	 */
	public final void releaseResources() {
		if (videoView != null) {
			try {
				if (videoView.isPlaying()) videoView.pause();
				videoView = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (youTubePlayer != null) {
			try {
				// Pauses only when the tracker reports PLAYING.
				if (playerTracker.getState() == PlayerConstants.PlayerState.PLAYING) youTubePlayer.pause();
				youTubePlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (youTubeView != null) {
			youTubeView.release();
			youTubeView = null;
		}
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (vibrator != null) {
			try {
				vibrator.cancel();
				vibrator = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (snoozeHandler != null) {
			try {
				snoozeHandler.removeMessages(0);
				snoozeHandler = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (autoStopHandler != null) {
			try {
				autoStopHandler.removeMessages(0);
				autoStopHandler = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The volume is restored on every call, even when nothing was playing.
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
	}


	/**
	 * Starts the activity in a fresh task, clearing any existing one, with the alarm number and
	 * the rehearsal and snooze flags as extras. Returns false if starting throws.
	 */
	public static boolean launch(final Context context, final int recno, final boolean rehearsal, final boolean snoozeRelease) {
		try {
			final Intent intent = new Intent(context, ActivityPlayNew.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("recno", recno);
			intent.putExtra("rehearsal", rehearsal);
			intent.putExtra("snooze", snoozeRelease);
			context.startActivity(intent);
			if (context instanceof Activity) ((Activity) context).overridePendingTransition(0, 0);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Always releases resources; finishes only when snooze is true.
	 */
	public final void dismiss(final boolean snooze) {
		releaseResources();
		if (snooze) finish();
	}

	@Override
	public final void onApiChange(YouTubePlayer youTubePlayer) {

	}


	@Override
	public final void onCurrentSecond(YouTubePlayer youTubePlayer, float value) {

	}


	@Override
	public final void onPlaybackQualityChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackQuality value) {

	}


	/**
	 * A YouTube player error hides the progress bar and starts the ringtone unless it is already
	 * running.
	 */
	@Override
	public final void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError value) {
		progressBar.setVisibility(View.GONE);
		if (autoStopHandler == null) startAlarm();
	}


	@Override
	public final void onPlaybackRateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackRate value) {

	}

	@Override
	public final void onVideoDuration(YouTubePlayer youTubePlayer, float value) {

	}


	@Override
	public final void onVideoId(YouTubePlayer youTubePlayer, String s) {
	}


	@Override
	public final void onVideoLoadedFraction(YouTubePlayer youTubePlayer, float value) {
	}


	/**
	 * Posted by startAlarm. When the auto-stop time runs out, it does what the ENDED state does:
	 * release resources, let the screen sleep, and snooze and finish when allowed. The weak
	 * reference lets a destroyed activity be collected while the message is pending, in which case
	 * nothing happens.
	 */
	public static final class AutoStopHandler extends Handler {
		public final WeakReference<ActivityPlayNew> activity;


		public AutoStopHandler(ActivityPlayNew other) {
			activity = new WeakReference<>(other);
		}


		@Override
		public final void handleMessage(Message message) {
			final ActivityPlayNew context = activity.get();
			if (context == null) return;
			context.releaseResources();
			context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (context.alarm.autoSnooze == 1 && context.alarm.snoozeState < context.alarm.snoozeCnt + 1) {
				if (!context.rehearsal) context.snooze();
				context.dismiss(true);
			}
		}

	}


	/**
	 * Fires 30 seconds after loadVideo.
	 */
	public static final class PlaybackTimeoutHandler extends Handler {
		public final WeakReference<ActivityPlayNew> activity;


		public PlaybackTimeoutHandler(ActivityPlayNew other) {
			activity = new WeakReference<>(other);
		}


		@Override
		public final void handleMessage(Message message) {
			final ActivityPlayNew context = activity.get();
			if (context == null) return;
			// 再生開始されていなければ打ち切ってアラームを鳴らす
			if (context.youTubePlayer != null && !context.playing) {
				try {
					if (context.playerTracker.getState() == PlayerConstants.PlayerState.PLAYING) context.youTubePlayer.pause();
					context.youTubePlayer = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				context.youTubeView.setVisibility(View.INVISIBLE);
				// アラーム再生
				if (context.autoStopHandler == null) context.startAlarm();
			}
		}

	}


	/**
	 * Schedules the same alarm again (snoozeInterval + 1) × 5 minutes from now and toasts the new
	 * time. For example, snoozeInterval 0 gives 5 minutes and 2 gives 15. Calendar.MONTH is
	 * zero-based and is passed to scheduleAlarm unchanged.
	 */
	public final void snooze() {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MINUTE, (alarm.snoozeInterval + 1) * 5);
		AlarmUtils.scheduleAlarm(getApplicationContext(), alarm.recno,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
		final String strDate = "\n" + getString(R.string.msg_setting);
		Toast.makeText(getApplicationContext(),
				AlarmUtils.formatDateWithWeek(getApplicationContext(), calendar) + strDate, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Flag 0 changes the volume without showing the system volume UI. Silent mode sets it to 0.
	 */
	public final void applyVolume() {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, silentMode ? 0 : alarm.volume, 0);
	}

}

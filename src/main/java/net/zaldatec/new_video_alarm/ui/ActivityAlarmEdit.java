/*
 * Lets the user edit one alarm record. The record comes from the database, using the "recno"
 * extra, or from saved instance state. The refresh methods read the shared alarmData field and
 * rewrite button labels and row visibility, so after any field changes the matching refresh method
 * must run again. Checkbox and seek bar values go back into alarmData only through saveFormState.
 * On creation it checks whether holiday rows exist for this year and next; with both, it requests
 * overlay permission and handles a shared link, otherwise it shows a wait dialog and runs a
 * background task.
 */
package net.zaldatec.new_video_alarm.ui;

import helper.DialogHelper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import core.ApiClient;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.listeners.ProgressDialogFragment;
import app.listeners.AlarmEditClickListener;
import app.listeners.VisibilityToggleListener;
import app.listeners.AlarmOptionClickListener;
import app.listeners.AlarmEditListener;
import app.listeners.AlarmEditResultListener;

import app.alarm.AlarmUtils;
import app.task.NetworkTask;

import model.AlarmData;

import core.AppExecutors;
import core.DatabaseHelper;

import net.zaldatec.new_video_alarm.R;

import tasks.ResultPoster;

public class ActivityAlarmEdit extends AppCompatActivity {
    /**
     * View references are bound in onCreate by findViewById and are null until then, so no refresh
     * method may run before onCreate has assigned them.
     */
    public Button titleButton;
    public Button timeButton;
    public Button weekButton;
    public LinearLayout holidayLayout;
    public CheckBox holidayCheckBox;
    public View holidayLine;
    public Button modeButton;
    public LinearLayout keywordLayout;
    public Button keywordButton;
    public View keywordLine;
    public LinearLayout orderByLayout;
    public Button orderByButton;
    public LinearLayout videoLayout;
    public Button videoButton;
    public LinearLayout channelLayout;
    public Button channelButton;
    public LinearLayout fileLayout;
    public Button fileButton;
    public ImageView thumbnailView;
    public SeekBar volumeSeekBar;
    public CheckBox vibratorCheckBox;
    public Button snoozeIntervalButton;
    public CheckBox autoSnoozeCheckBox;
    public LinearLayout snoozeCountLayout;
    public Button snoozeCountButton;
    public View snoozeLine;
    public Button mannerButton;

    /**
     * All four launchers are registered in onCreate, as AndroidX requires before the activity
     * reaches the started state; launching one earlier would dereference null.
     */
    public ActivityResultLauncher<Intent> overlayPermissionLauncher;
    public ActivityResultLauncher<Intent> pickImageLauncher;
    public ActivityResultLauncher<Intent> pickVideoLauncher;
    public ActivityResultLauncher<Intent> pickFileLauncher;
    public ApiClient apiClient;
    /**
     * Holds every value the screen shows. It is set in onCreate from the "recno" extra or from
     * saved state, and every refresh method dereferences it, so it must be non-null before they
     * run.
     */
    public AlarmData alarmData;
    /**
     * Restored from and written to saved state; handleSharedIntent acts only while it is false.
     */
    public boolean isShare;
    /**
     * Passed to setResult in onCreate; it is kept as a field so extras can be added to the same
     * object the activity will return.
     */
    public Intent resultIntent;
    /**
     * Equals Activity.RESULT_CANCELED, which is also 0, so a caller cannot tell this from a plain
     * cancel by code alone.
     */
    public static final int RESULT_NONE = 0;

    public final AlarmEditListener reloadTask = new AlarmEditListener(this, 0);

    /**
     * オーバーレイ権限のチェックを行う
     */
    public final void requestOverlayPermission() {
        // API level 29 is Android 10; below it no check is made and no settings screen opens.
        if (Build.VERSION.SDK_INT >= 29) {
            // OSバージョンが10以上または、SDKが29以上の場合
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                // The "package:" URI opens the overlay settings page for this app only. The result
                // arrives at the AlarmEditResultListener registered with index 1 in onCreate.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                overlayPermissionLauncher.launch(intent);
                // Passing 0 for both animations suppresses the transition, as finish and onResume
                // also do.
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * チャンネルを表示する
     */
    public final void refreshChannelView() {
        try {
            // The channel row is keyed on videoId and shows videoTitle, the same fields the video
            // row uses.
            if (TextUtils.isEmpty(alarmData.videoId)) {
                // Html.fromHtml renders a two-line label: the "not set" text, then a smaller gray
                // hint below it.
                channelButton.setText(Html.fromHtml(getString(R.string.msg_not_set) + "<br>" + "<small><font color=\"#404040\">" + getString(R.string.msg_tap_here) + "</font></small>"));
            } else {
                channelButton.setText(alarmData.videoTitle);
            }
        } catch (Exception e) {
            // Any exception shows its message as a toast. An empty or null message shows nothing,
            // and a failure while showing the toast is only printed.
            try {
                if (!TextUtils.isEmpty(e.getMessage()))
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * フォーム入力内容を変数に設定する
     */
    public final void saveFormState() {
        // Only these four values are read from widgets; the refresh methods show the other fields
        // straight from alarmData. Checkboxes map to 1 or 0, and saving also sets enable to 1 and
        // skip to 0.
        alarmData.holiday = holidayCheckBox.isChecked() ? 1 : 0;
        alarmData.volume = volumeSeekBar.getProgress();
        alarmData.vibrator = vibratorCheckBox.isChecked() ? 1 : 0;
        alarmData.autoSnooze = autoSnoozeCheckBox.isChecked() ? 1 : 0;
        alarmData.enable = 1;
        alarmData.skip = 0;
    }

    /**
     * ファイルを表示する
     */
    public final void refreshFileView() {
        try {
            if (TextUtils.isEmpty(alarmData.filePath)) {
                fileButton.setText(Html.fromHtml(getString(R.string.msg_not_set) + "<br>" + "<small><font color=\"#404040\">" + getString(R.string.msg_tap_here) + "</font></small>"));
            } else {
                fileButton.setText(alarmData.fileName);
            }
        } catch (Exception e) {
            try {
                if (!TextUtils.isEmpty(e.getMessage()))
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * キーワードを表示する
     */
    public final void refreshKeywordView() {
        // htmlEncode makes characters such as < or & in the user's keyword display literally
        // instead of being parsed as markup.
        keywordButton.setText(Html.fromHtml(getString(R.string.str_keyword) + "<br>" + "<small><font color=\"#404040\">" + TextUtils.htmlEncode(alarmData.keyword) + "</font></small>"));
    }

    /**
     * 並び順を表示する
     */
    public final void refreshOrderByView() {
        // Mode 0 selects arr_sort and every other mode arr_sort2, and keywordOrderby must be a
        // valid index into the selected array. For example, mode 2 with keywordOrderby 1 shows
        // arr_sort2[1].
        final String[] modes = 0 == alarmData.mode ? getResources().getStringArray(R.array.arr_sort) : getResources().getStringArray(R.array.arr_sort2);
        orderByButton.setText(Html.fromHtml(getString(R.string.str_keyword_orderby) + "<br>" + "<small><font color=\"#404040\">" + modes[alarmData.keywordOrderby] + "</font></small>"));
    }

    /**
     * マナーモードを表示する
     */
    public final void refreshMannerView() {
        final String[] mannerModes = getResources().getStringArray(R.array.arr_manner);
        // manner is used directly as an index into arr_manner, so it must lie within that array.
        mannerButton.setText(Html.fromHtml(getString(R.string.str_manner) + "<br>" + "<small><font color=\"#404040\">" + mannerModes[alarmData.manner] + "</font></small>"));
    }

    /**
     * 検索モードを表示する
     */
    public final void refreshModeView() {
        int vIsChannel = View.GONE;
        final String[] modes = getResources().getStringArray(R.array.arr_mode);
        modeButton.setText(Html.fromHtml(getString(R.string.str_mode) + "<br>" + "<small><font color=\"#404040\">" + modes[alarmData.mode] + "</font></small>"));

        // Row layout per mode: 0 shows keyword and order-by; 1 shows video; 2 shows channel and
        // order-by; 3 shows only the file row. Any other value leaves every row as it was.
        switch (alarmData.mode) {
            case 0:
                keywordLayout.setVisibility(View.VISIBLE);
                keywordLine.setVisibility(View.VISIBLE);
                orderByLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);
                channelLayout.setVisibility(View.GONE);
                vIsChannel = View.GONE;
                break;
            case 1:
                keywordLayout.setVisibility(View.GONE);
                keywordLine.setVisibility(View.GONE);
                orderByLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                channelLayout.setVisibility(View.GONE);
                vIsChannel = View.GONE;
                break;
            case 2:
                keywordLayout.setVisibility(View.GONE);
                keywordLine.setVisibility(View.GONE);
                orderByLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);
                channelLayout.setVisibility(View.VISIBLE);
                vIsChannel = View.GONE;
                break;
            case 3:
                keywordLayout.setVisibility(View.GONE);
                keywordLine.setVisibility(View.GONE);
                orderByLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);
                channelLayout.setVisibility(View.GONE);
                fileLayout.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
        // Reached only for modes 0 to 2. For example, mode 1 leaves the video row visible and
        // hides the file row.
        fileLayout.setVisibility(vIsChannel);
    }

    /**
     * スヌーズ回数を表示する
     */
    public final void refreshSnoozeCountView() {
        // snoozeCnt is used directly as an index into arr_snooze_cnt and must be in range.
        final String[] snoozeCountList = getResources().getStringArray(R.array.arr_snooze_cnt);
        snoozeCountButton.setText(Html.fromHtml(getString(R.string.str_snooze_cnt) + "<br>" + "<small><font color=\"#404040\">" + snoozeCountList[alarmData.snoozeCnt] + "</font></small>"));
    }

    /**
     * スヌーズ間隔を表示する
     */
    public final void refreshSnoozeIntervalView() {
        // snoozeInterval is used directly as an index into arr_snooze_interval and must be in
        // range.
        final String[] snoozeIntervalList = getResources().getStringArray(R.array.arr_snooze_interval);
        snoozeIntervalButton.setText(Html.fromHtml(getString(R.string.str_snooze_interval) + "<br>" + "<small><font color=\"#404040\">" + snoozeIntervalList[alarmData.snoozeInterval] + "</font></small>"));
    }

    /**
     * サムネイルを表示する
     */
    public final void refreshThumbnail() {
        // Modes 1 and 2 decode thumbnail only when videoId is set, so thumbnail must then be
        // non-null. With no videoId they fall through to the mode 0 branch, which clears and hides
        // the image. Modes outside 0 to 3 leave the view untouched.
        switch (alarmData.mode) {
            case 1:
            case 2:
                if (!TextUtils.isEmpty(alarmData.videoId)) {
                    thumbnailView.setImageBitmap(BitmapFactory.decodeByteArray(alarmData.thumbnail, 0, alarmData.thumbnail.length));
                    thumbnailView.setVisibility(View.VISIBLE);
                    return;
                }
                // no break
            case 0:
                thumbnailView.setImageBitmap(null);
                thumbnailView.setVisibility(View.GONE);
                return;
            case 3:
                // Mode 3 needs both a file path and a non-null fileIcon. If the bytes do not
                // decode, decodeByteArray returns null and the view is shown empty.
                if (!TextUtils.isEmpty(alarmData.filePath) && null != alarmData.fileIcon) {
                    thumbnailView.setImageBitmap(BitmapFactory.decodeByteArray(alarmData.fileIcon, 0, alarmData.fileIcon.length));
                    thumbnailView.setVisibility(View.VISIBLE);
                    return;
                } else {
                    thumbnailView.setImageBitmap(null);
                    thumbnailView.setVisibility(View.GONE);
                    return;
                }
            default:
        }
    }

    /**
     * タイトルを表示する
     */
    public final void refreshTitleView() {
        // The title is HTML-encoded for the same reason as the keyword.
        titleButton.setText(Html.fromHtml(getString(R.string.str_alarm_title) + "<br>" + "<small><font color=\"#404040\">" + TextUtils.htmlEncode(alarmData.title) + "</font></small>"));
    }

    /**
     * ビデオを表示する
     */
    public final void refreshVideoView() {
        try {
            // Uses the same videoId and videoTitle rule as the channel row.
            if (TextUtils.isEmpty(alarmData.videoId)) {
                videoButton.setText(Html.fromHtml(getString(R.string.msg_not_set) + "<br>" + "<small><font color=\"#404040\">" + getString(R.string.msg_tap_here) + "</font></small>"));
            } else {
                videoButton.setText(alarmData.videoTitle);
            }
        } catch (Exception e) {
            try {
                if (!TextUtils.isEmpty(e.getMessage()))
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 曜日を表示する
     */
    public final void refreshWeekView() {
        final StringBuilder sbText = new StringBuilder();
        int vis;

        // When all seven flags are 0, the alarm is one-time: the label reads "once" and the
        // holiday row is hidden.
        if (alarmData.week1 == 0 && alarmData.week2 == 0 && alarmData.week3 == 0 && alarmData.week4 == 0 && alarmData.week5 == 0 && alarmData.week6 == 0 && alarmData.week7 == 0) {
            sbText.append(getString(R.string.str_once));
            vis = View.GONE;
        } else {
            // Each day whose flag is exactly 1 is appended with a leading space: week1 in pink,
            // week7 in blue, the rest in black. For example, week2=1 and week7=1 gives two spans.
            // A flag of 2 counts as repeating but adds no label.
            if (alarmData.week1 == 1) {
                sbText.append(" <font color=\"#ff69b4\">").append(getString(R.string.str_week1)).append("</font>");
            }
            if (alarmData.week2 == 1) {
                sbText.append(" <font color=\"#000000\">").append(getString(R.string.str_week2)).append("</font>");
            }
            if (alarmData.week3 == 1) {
                sbText.append(" <font color=\"#000000\">").append(getString(R.string.str_week3)).append("</font>");
            }
            if (alarmData.week4 == 1) {
                sbText.append(" <font color=\"#000000\">").append(getString(R.string.str_week4)).append("</font>");
            }
            if (alarmData.week5 == 1) {
                sbText.append(" <font color=\"#000000\">").append(getString(R.string.str_week5)).append("</font>");
            }
            if (alarmData.week6 == 1) {
                sbText.append(" <font color=\"#000000\">").append(getString(R.string.str_week6)).append("</font>");
            }
            if (alarmData.week7 == 1) {
                sbText.append(" <font color=\"#0094ff\">").append(getString(R.string.str_week7)).append("</font>");
            }
            vis = View.VISIBLE;
        }

        // The holiday option and its divider appear only for repeating alarms.
        holidayLayout.setVisibility(vis);
        holidayLine.setVisibility(vis);

        // trim removes the leading space added before the first day span.
        weekButton.setText(Html.fromHtml(sbText.toString().trim()));
    }

    /**
     * 共有インテントを処理する
     */
    public final void handleSharedIntent() {
        // Only an ACTION_SEND intent with extras is examined, and only while isShare is false.
        if (!isShare) {
            Intent intent = getIntent();
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if (null != extras && Intent.ACTION_SEND.equals(action)) {
                final CharSequence sharedUrl = extras.getCharSequence(Intent.EXTRA_TEXT);

                if (null != sharedUrl && !TextUtils.isEmpty(sharedUrl)) {
                    final Pattern pattern = Pattern.compile("https://youtu.be/(.*)");
                    final Matcher matcher = pattern.matcher(sharedUrl.toString());

                    if (matcher.find()) {
                        // The matcher is handed to ResultPoster on the shared executor, so the
                        // lookup runs off the UI thread.
                        AppExecutors.Holder.INSTANCE.executor.execute(new ResultPoster(this, 9, matcher));
                    }
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_edit);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (null != actionBar) {
            // Value and mask 4 are ActionBar.DISPLAY_HOME_AS_UP, so only the up arrow is turned
            // on; onOptionsItemSelected maps it to back.
            actionBar.setDisplayOptions(4, 4);
        }

        apiClient = new ApiClient(getApplicationContext());

        // A fresh start loads the record by "recno"; if the extra is absent, getInt yields 0. A
        // recreation restores the parcel saved in onSaveInstanceState, which includes widget
        // values.
        if (null == savedInstanceState) {
            final Bundle args = getIntent().getExtras();

            if (null != args) {
                alarmData = AlarmUtils.loadAlarm(getApplicationContext(), args.getInt("recno"));
            }
        } else {
            alarmData = savedInstanceState.getParcelable("dataAlarm");
            isShare = savedInstanceState.getBoolean("isShare");
        }

        // Runs after both branches, so restored and freshly loaded records get a thumbnail the
        // same way.
        AlarmUtils.attachThumbnail(getApplicationContext(), alarmData);

        titleButton = findViewById(R.id.B_TITLE);
        titleButton.setOnClickListener(new AlarmEditClickListener(this, 0));
        timeButton = findViewById(R.id.B_TIME);
        timeButton.setOnClickListener(new AlarmOptionClickListener(this, 2));
        weekButton = findViewById(R.id.B_WEEK);
        weekButton.setOnClickListener(new AlarmEditClickListener(this, 3));
        holidayLayout = findViewById(R.id.LL_HOLIDAY);
        holidayCheckBox = findViewById(R.id.CB_HOLIDAY);
        holidayLine = findViewById(R.id.V_HOLIDAY_LINE);
        modeButton = findViewById(R.id.B_MODE);
        modeButton.setOnClickListener(new AlarmOptionClickListener(this, 3));
        keywordLayout = findViewById(R.id.LL_KEYWORD);
        keywordButton = findViewById(R.id.B_KEYWORD);
        keywordButton.setOnClickListener(new AlarmEditClickListener(this, 4));
        keywordLine = findViewById(R.id.V_KEYWORD_LINE);
        orderByLayout = findViewById(R.id.LL_KEYWORD_ORDERBY);
        orderByButton = findViewById(R.id.B_KEYWORD_ORDERBY);
        orderByButton.setOnClickListener(new AlarmOptionClickListener(this, 4));
        videoLayout = findViewById(R.id.LL_VIDEO);
        videoButton = findViewById(R.id.B_VIDEO);
        videoButton.setOnClickListener(new AlarmEditClickListener(this, 5));
        channelLayout = findViewById(R.id.LL_CHANNEL);
        channelButton = findViewById(R.id.B_CHANNEL);
        channelButton.setOnClickListener(new AlarmOptionClickListener(this, 5));
        fileLayout = findViewById(R.id.LL_FILE);
        fileButton = findViewById(R.id.B_FILE);
        fileButton.setOnClickListener(new AlarmEditClickListener(this, 6));
        thumbnailView = findViewById(R.id.IV_THUMBNAIL);
        volumeSeekBar = findViewById(R.id.SB_VOLUME);
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The seek bar range matches the music stream's volume steps; without an AudioManager the
        // seek bar's default maximum of 100 remains.
        if (null != audioManager)
            volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        vibratorCheckBox = findViewById(R.id.CB_VIBRATOR);
        snoozeIntervalButton = findViewById(R.id.B_SNOOZE_INTERVAL);
        snoozeIntervalButton.setOnClickListener(new AlarmOptionClickListener(this, 6));
        autoSnoozeCheckBox = findViewById(R.id.CB_AUTO_SNOOZE);
        autoSnoozeCheckBox.setOnCheckedChangeListener(new VisibilityToggleListener(this));
        snoozeCountLayout = findViewById(R.id.LL_SNOOZE_CNT);
        snoozeCountButton = findViewById(R.id.B_SNOOZE_CNT);
        snoozeCountButton.setOnClickListener(new AlarmEditClickListener(this, 1));
        snoozeLine = findViewById(R.id.V_SNOOZE_LINE);
        mannerButton = findViewById(R.id.B_MANNER);
        mannerButton.setOnClickListener(new AlarmOptionClickListener(this, 0));
        findViewById(R.id.B_OK).setOnClickListener(new AlarmEditClickListener(this, 2));
        findViewById(R.id.B_CANCEL).setOnClickListener(new AlarmOptionClickListener(this, 1));

        // 変数の内容に従ってＵＩの状態を変更
        refreshTitleView();
        timeButton.setText(AlarmUtils.formatTime(getApplicationContext(), alarmData.hour, alarmData.minute));
        refreshWeekView();
        holidayCheckBox.setChecked(alarmData.holiday == 1);
        refreshModeView();
        refreshKeywordView();
        refreshOrderByView();
        refreshChannelView();
        refreshVideoView();
        refreshFileView();
        refreshThumbnail();
        volumeSeekBar.setProgress(alarmData.volume);
        vibratorCheckBox.setChecked(alarmData.vibrator == 1);
        refreshSnoozeIntervalView();
        // setChecked notifies the listener attached earlier only when the state actually changes,
        // so the next two lines set the snooze rows' visibility explicitly.
        autoSnoozeCheckBox.setChecked(alarmData.autoSnooze == 1);
        snoozeCountLayout.setVisibility(alarmData.autoSnooze == 1 ? View.VISIBLE : View.GONE);
        snoozeLine.setVisibility(alarmData.autoSnooze == 1 ? View.VISIBLE : View.GONE);
        refreshSnoozeCountView();
        refreshMannerView();

        // 戻り値を設定する
        setResult(RESULT_NONE, resultIntent = new Intent());

        // Activity作成時にActivityResultLauncher登録
        overlayPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new AlarmEditResultListener(this, 1));
        pickFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new AlarmEditResultListener(this, 0));
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new AlarmEditListener(this, 1));
        pickVideoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new AlarmEditListener(this, 2));

        // データベースに休日が登録されているかを確認
        final Context appContext = getApplicationContext();
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        Cursor cursor = null;
        boolean isHolidayExists = false;

        try {
            // GROUP BY year returns one row per year present, limited to this year and next. A
            // count of 2 means both years have holiday rows; rows for only this year give 1.
            cursor = DatabaseHelper.getInstance(appContext).getReadableDatabase().rawQuery(" SELECT year FROM T_HOLIDAY WHERE year = ? OR year = ? GROUP BY year", new String[]{String.valueOf(currentYear), String.valueOf(currentYear + 1)});
            isHolidayExists = cursor.getCount() == 2;
            cursor.close();
        } catch (Exception ex) {
            // On a query failure isHolidayExists stays false, so the data is treated as missing
            // and the background task runs.
            DatabaseHelper.logError(appContext, ex);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }

        // Permission and shared-link handling run here only when holiday data is complete. In the
        // other branch neither is called in this method.
        if (isHolidayExists) {
            requestOverlayPermission();
            handleSharedIntent();
        } else {
            // プログレスダイアログを表示する
            DialogHelper.show(getSupportFragmentManager(), ProgressDialogFragment.newInstance(getString(R.string.msg_please_wait), false), "DIALOG_PROGRESS_WAIT", null, null);
            // NetworkTask runs on the shared executor while the wait dialog stays on screen.
            AppExecutors.Holder.INSTANCE.executor.execute(new NetworkTask(15, this));
        }
    }

    @Override
    public final void finish() {
        super.finish();

        // Suppresses the closing animation to match the zero-animation transitions used elsewhere
        // in this activity.
        overridePendingTransition(0, 0);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; it behaves exactly like the back
        // button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        overridePendingTransition(0, 0);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Must run before putParcelable so the current checkbox and seek bar values are saved. It
        // also sets enable to 1 and skip to 0 on the record.
        saveFormState();

        outState.putParcelable("dataAlarm", alarmData);
        outState.putBoolean("isShare", isShare);
    }
}

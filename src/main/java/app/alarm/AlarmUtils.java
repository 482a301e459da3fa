/*
 * Connects alarm rows in the T_ALARM table to the system AlarmManager, and adds formatting,
 * network, download and device helpers. rescheduleAll and enableAlarm read a row's hour, minute,
 * weekday flags and holiday flag. They compute the next firing moment with nextAlarmTime and pass
 * its date to scheduleAlarm, and cancelTick removes a schedule by rebuilding the same broadcast
 * intent. loadAlarm builds an AlarmData from a stored row, or from defaults taken from the newest
 * row, the preferences and the device. The state-changing methods write T_ALARM inside
 * non-exclusive transactions from the shared DatabaseHelper instance. Many methods catch their own
 * exceptions and only print them, while downloadApk throws IOException to its caller.
 */
package app.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import android.os.VibrationEffect;

import core.ApiClient;
import core.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Locale;

import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.receiver.ReceiverTick;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;

import model.AlarmData;

/**
 * Holds no state: every member is static, and database, preference and system-service handles are
 * fetched again from the Context passed to each call.
 */
public final class AlarmUtils {
    /**
     * アラーム削除（解除）の共通処理
     * <p>
     * - 問題があれば例外を握りつぶす（呼び出し側で考慮する必要はない）
     */
    public static void cancelTick(Context context, int recno, boolean snooze) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                // This intent must match the one scheduleAlarm builds in component, action and
                // data, because AlarmManager.cancel finds the alarm by PendingIntent equality, and
                // extras play no part in that match.
                Intent intent = new Intent(context, ReceiverTick.class);
                intent.setAction("com.example.video_alarm.ACTION_TICK");
                intent.setData(Uri.parse("http://" + recno + snooze));
                intent.putExtra("recno", recno);
                intent.putExtra("snooze", snooze);

                PendingIntent pendingIntent;
                // FLAG_IMMUTABLE exists only from API 23, hence the version check; getBroadcast
                // returns a token equal to the scheduled one, which is what cancel needs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                manager.cancel(pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * API キーを取得
     */
    public static String getApiKey(Context context, String cloudType) {
        // Starts empty so that a non-youtube cloud type, or an empty stored preference, falls
        // through to the manifest lookup below.
        String apiKey = "";

        // cloudType must be non-null because equals is called on it; only youtube consults the
        // user's stored api_key preference.
        if (cloudType.equals("youtube")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            apiKey = prefs.getString("api_key", "");
        }

        // Fallback reads application meta-data named by package name, cloud type and the API_KEY
        // suffix. Bundle.getString gives null when that entry is missing, so the result can be
        // null. A missing meta-data bundle throws instead, leaving the empty string.
        if (TextUtils.isEmpty(apiKey)) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                apiKey = applicationInfo.metaData.getString(context.getPackageName() + "." + cloudType + ".API_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return apiKey;
    }

    /**
     * アラームデータ読み込み
     * <p>
     * 指定されたレコードNoのアラーム情報を読み込みます。<br>
     * 指定された番号のアラーム情報がない場合は、デフォルトの設定値で初期化したインスタンスを返します。
     */
    @SuppressLint("Range")
    public static AlarmData loadAlarm(Context context, int recno) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Stays null until a row copy or a default instance is created, so an exception before
        // that point makes the method return null.
        AlarmData alarm = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            db = helper.getReadableDatabase();
            // recno is bound as a string parameter; when a row matches, each column is copied by
            // name into a new AlarmData.
            cursor = db.rawQuery(
                    " SELECT * FROM T_ALARM" +
                            " WHERE recno = ?",
                    new String[]{String.valueOf(recno)});

            if (cursor.moveToFirst()) {
                // アラーム情報が登録されている場合
                alarm = new AlarmData();
                alarm.recno = cursor.getInt(cursor.getColumnIndex("recno"));
                alarm.title = cursor.getString(cursor.getColumnIndex("title"));
                alarm.hour = cursor.getInt(cursor.getColumnIndex("hour"));
                alarm.minute = cursor.getInt(cursor.getColumnIndex("minute"));
                alarm.week1 = cursor.getInt(cursor.getColumnIndex("week1"));
                alarm.week2 = cursor.getInt(cursor.getColumnIndex("week2"));
                alarm.week3 = cursor.getInt(cursor.getColumnIndex("week3"));
                alarm.week4 = cursor.getInt(cursor.getColumnIndex("week4"));
                alarm.week5 = cursor.getInt(cursor.getColumnIndex("week5"));
                alarm.week6 = cursor.getInt(cursor.getColumnIndex("week6"));
                alarm.week7 = cursor.getInt(cursor.getColumnIndex("week7"));
                alarm.volume = cursor.getInt(cursor.getColumnIndex("volume"));
                alarm.vibrator = cursor.getInt(cursor.getColumnIndex("vibrator"));
                alarm.snoozeInterval = cursor.getInt(cursor.getColumnIndex("snooze_interval"));
                alarm.autoSnooze = cursor.getInt(cursor.getColumnIndex("auto_snooze"));
                alarm.snoozeCnt = cursor.getInt(cursor.getColumnIndex("snooze_cnt"));
                alarm.manner = cursor.getInt(cursor.getColumnIndex("manner"));
                alarm.mode = cursor.getInt(cursor.getColumnIndex("mode"));
                alarm.keyword = cursor.getString(cursor.getColumnIndex("keyword"));
                alarm.keywordOrderby = cursor.getInt(cursor.getColumnIndex("keyword_orderby"));
                alarm.videoTitle = cursor.getString(cursor.getColumnIndex("video_title"));
                alarm.videoId = cursor.getString(cursor.getColumnIndex("video_id"));
                alarm.thumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
                alarm.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                alarm.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                alarm.fileIcon = cursor.getBlob(cursor.getColumnIndex("file_icon"));
                alarm.enable = cursor.getInt(cursor.getColumnIndex("enable"));
                alarm.skip = cursor.getInt(cursor.getColumnIndex("skip"));
                alarm.snoozeState = cursor.getInt(cursor.getColumnIndex("snooze_state"));
                alarm.holiday = cursor.getInt(cursor.getColumnIndex("holiday"));

            } else {
                // アラーム情報が登録されていない場合
                // 登録されているアラーム数からタイトルを自動生成する
                final int alarmCount;
                // Each cursor is closed before the variable is reassigned, because the finally
                // block only closes whichever cursor the variable holds last.
                cursor.close();
                cursor = db.rawQuery(
                        " SELECT COUNT(*) FROM T_ALARM",
                        null);
                if (cursor.moveToFirst()) {
                    // The count drives the default title. With two stored alarms, the new one gets
                    // the str_alarm text, a space and 3.
                    alarmCount = cursor.getInt(0);
                } else {
                    alarmCount = 0;
                }
                cursor.close();

                final Calendar calendar = Calendar.getInstance();

                // The row with the highest recno supplies the volume, vibration, snooze and manner
                // defaults, so a new alarm inherits that alarm's sound settings.
                cursor = db.rawQuery(
                        " SELECT * FROM T_ALARM" + " ORDER BY recno" + " DESC",
                        null);

                // moveToFirst fails here only when the table is empty, which also means alarmCount
                // was 0 and the title ends in 1.
                if (cursor.moveToFirst()) {
                    alarm = new AlarmData();
                    {
                        // レコードNO：レコードのシーケンス
                        // 0：レコードなし（新規）
                        alarm.recno = 0;
                    }
                    {
                        // タイトル
                        // （登録されているアラーム数をカウントしたものに「アラーム」という文字列を append する）
                        alarm.title = context.getString(R.string.str_alarm) + " " + (alarmCount + 1);
                    }
                    {
                        // 時
                        // （デバイス日時の時 を設定する）
                        alarm.hour = calendar.get(Calendar.HOUR_OF_DAY);
                    }
                    {
                        // 分
                        // （デバイス日時の分 を設定する）
                        alarm.minute = calendar.get(Calendar.MINUTE);
                    }
                    {
                        // 日曜日～土曜日
                        // デフォルトはすべて設定なし
                        alarm.week1 = 0;
                        alarm.week2 = 0;
                        alarm.week3 = 0;
                        alarm.week4 = 0;
                        alarm.week5 = 0;
                        alarm.week6 = 0;
                        alarm.week7 = 0;
                    }
                    {
                        // 音量
                        // （直近に登録したアラーム設定の音量を初期値とする）
                        alarm.volume = cursor.getInt(cursor.getColumnIndex("volume"));
                    }
                    {
                        // バイブレータ
                        // （直近に登録したアラーム設定のバイブ設定を初期値とする）
                        alarm.vibrator = cursor.getInt(cursor.getColumnIndex("vibrator"));
                    }
                    {
                        // スヌーズ間隔
                        // （直近に登録したアラーム設定のスヌーズ間隔を初期値とする）
                        alarm.snoozeInterval = cursor.getInt(cursor.getColumnIndex("snooze_interval"));
                    }
                    {
                        // 自動スヌーズ
                        // （直近に登録したアラーム設定の自動スヌーズを初期値とする）
                        alarm.autoSnooze = cursor.getInt(cursor.getColumnIndex("auto_snooze"));
                    }
                    {
                        // スヌーズ回数
                        // （直近に登録したアラーム設定のスヌーズ回数を初期値とする）
                        alarm.snoozeCnt = cursor.getInt(cursor.getColumnIndex("snooze_cnt"));
                    }
                    {
                        // マナーモード
                        // （直近に登録したアラーム設定のマナーモードを初期値とする）
                        alarm.manner = cursor.getInt(cursor.getColumnIndex("manner"));
                    }

                } else {
                    // Empty-table path: volume comes from the current music stream level, and the
                    // other sound fields get fixed defaults such as auto snooze on and manner mode
                    // on.
                    final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    alarm = new AlarmData();
                    {
                        // レコードNO：レコードのシーケンス
                        // 0：レコードなし（新規）
                        alarm.recno = 0;
                    }
                    {
                        // タイトル：登録されているアラーム数をカウントしたものに「アラーム」という文字列を append
                        alarm.title = context.getString(R.string.str_alarm) + " " + (alarmCount + 1);
                    }
                    {
                        // 時
                        // （デバイス日時の時 を設定する）
                        alarm.hour = calendar.get(Calendar.HOUR_OF_DAY);
                    }
                    {
                        // 分
                        // （デバイス日時の分 を設定する）
                        alarm.minute = calendar.get(Calendar.MINUTE);
                    }
                    {
                        // 日曜日～土曜日
                        // デフォルトはすべて設定なし
                        alarm.week1 = 0;
                        alarm.week2 = 0;
                        alarm.week3 = 0;
                        alarm.week4 = 0;
                        alarm.week5 = 0;
                        alarm.week6 = 0;
                        alarm.week7 = 0;
                    }
                    {
                        // 音量
                        // （デバイスの音量を初期値として設定）
                        if (audio != null) {
                            // If the audio service is unavailable, volume keeps whatever value a
                            // fresh AlarmData holds.
                            alarm.volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                        }
                    }
                    {
                        // バイブレータ：OFF
                        alarm.vibrator = 0;
                    }
                    {
                        // スヌーズ間隔
                        alarm.snoozeInterval = 0;
                    }
                    {
                        // 自動スヌーズ
                        alarm.autoSnooze = 1;
                    }
                    {
                        // スヌーズ回数
                        alarm.snoozeCnt = 0;
                    }
                    {
                        // マナーモード：ON
                        alarm.manner = 1;
                    }
                }
                {
                    // （アラームトーン選択モード）
                    alarm.mode = 0;
                }
                {
                    // 対象キーワード
                    // （SharedPreferences で設定された値を初期値とする）
                    alarm.keyword = prefs.getString("keywordDefault", context.getString(R.string.str_keyword_default));
                }
                {
                    // 対象キーワード：動画取得順序
                    alarm.keywordOrderby = 0;
                }
                {
                    // 動画タイトル
                    alarm.videoTitle = "";
                }
                {
                    // 動画ID
                    alarm.videoId = "";
                }
                {
                    // サムネイル（byte配列）
                    alarm.thumbnail = null;
                }
                {
                    // ファイル名
                    alarm.fileName = "";
                }
                {
                    // 取得先ファイルパス
                    alarm.filePath = "";
                }
                {
                    // ファイル読み込み時取得アイコン
                    alarm.fileIcon = null;
                }
                {
                    // 有効：ON
                    alarm.enable = 1;
                }
                {
                    // The shared block after both default branches resets mode, keyword order,
                    // video, file, skip, snooze and holiday fields. A new alarm therefore never
                    // inherits these from the newest row, and its keyword comes from the
                    // keywordDefault preference or the str_keyword_default resource.
                    alarm.skip = 0;
                }
                {
                    // スヌーズ状態：0
                    alarm.snoozeState = 0;
                }
                {
                    // 祝日を除外：OFF
                    alarm.holiday = 0;
                }
            }

        } catch (Exception e) {
            // Errors surface only as a toast of the exception message. The inner try absorbs a
            // failing makeText, such as a call from a thread without a Looper.
            try {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        } finally {
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        // Returns the filled instance, a partly filled one if an exception struck midway through
        // the copying, or null.
        return alarm;

    }

    /**
     * 次回のアラーム時刻を返す
     * <p>
     * 条件を満たす次回アラーム時刻（特定）
     */
    public static Calendar nextAlarmTime(Context context, int[] week, boolean isExcludeHoliday, int hour, int minute) {
        final Calendar nextAlarm = Calendar.getInstance();

        Calendar baseTime = Calendar.getInstance();

        // Maps Calendar DAY_OF_WEEK values, SUNDAY being 1 through SATURDAY 7, to array indexes.
        // week[0] is therefore Sunday and week[6] Saturday, matching the week1 to week7 columns.
        SparseIntArray mapWeek = new SparseIntArray();
        mapWeek.put(Calendar.SUNDAY, 0);
        mapWeek.put(Calendar.MONDAY, 1);
        mapWeek.put(Calendar.TUESDAY, 2);
        mapWeek.put(Calendar.WEDNESDAY, 3);
        mapWeek.put(Calendar.THURSDAY, 4);
        mapWeek.put(Calendar.FRIDAY, 5);
        mapWeek.put(Calendar.SATURDAY, 6);

        baseTime.setTimeInMillis(System.currentTimeMillis());

        boolean isHoliday;
        boolean isLoop = true;
        // Walks forward one day at a time from today and stops at the first selected weekday whose
        // time is later than now and is not excluded as a holiday. The loop ends only if week
        // holds at least one 1; both callers in this class guarantee that.
        while (isLoop) {
            if (week[mapWeek.get(baseTime.get(Calendar.DAY_OF_WEEK))] == 1) {
                nextAlarm.set(Calendar.YEAR, baseTime.get(Calendar.YEAR));
                nextAlarm.set(Calendar.MONTH, baseTime.get(Calendar.MONTH));
                nextAlarm.set(Calendar.DATE, baseTime.get(Calendar.DATE));
                nextAlarm.set(Calendar.HOUR_OF_DAY, hour);
                nextAlarm.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds come from the current time here; scheduleAlarm zeroes
                // them later. Example: at Monday 08:00 with only Monday selected and hour 7,
                // today's 07:00 is already past, so the loop continues and returns the following
                // Monday at 07:00.
                nextAlarm.set(Calendar.SECOND, baseTime.get(Calendar.SECOND));
                nextAlarm.set(Calendar.MILLISECOND, baseTime.get(Calendar.MILLISECOND));

                if (isExcludeHoliday) {
                    // 祝日除外
                    isHoliday = false;
                    Cursor cursor = null;
                    try {
                        DatabaseHelper helper = DatabaseHelper.getInstance(context);
                        SQLiteDatabase db = helper.getReadableDatabase();
                        // The month is bound as Calendar.MONTH, which counts from 0, so T_HOLIDAY
                        // rows match only when they use the same zero-based month. Exactly one
                        // matching row marks the date as a holiday.
                        cursor = db.rawQuery(
                                " SELECT 0 FROM T_HOLIDAY" +
                                        " WHERE year = ?" +
                                        " AND   month = ?" +
                                        " AND   day = ?"
                                , new String[]{
                                        String.valueOf(nextAlarm.get(Calendar.YEAR)),
                                        String.valueOf(nextAlarm.get(Calendar.MONTH)),
                                        String.valueOf(nextAlarm.get(Calendar.DATE))
                                });
                        isHoliday = cursor.getCount() == 1;
                    } catch (Exception e) {
                        // A failed lookup leaves isHoliday false, so that date is treated as an
                        // ordinary day.
                        e.printStackTrace();
                    } finally {
                        if (cursor != null)
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }

                } else {
                    isHoliday = false;
                }

                if (!isHoliday) {
                    if (System.currentTimeMillis() < nextAlarm.getTimeInMillis()) {
                        isLoop = false;
                    }
                }
            }
            // Adding a day lets Calendar roll the month and year over, so the walk crosses month
            // and year ends without special handling.
            baseTime.add(Calendar.DATE, 1);
        }

        return nextAlarm;

    }

    /**
     * Fills fileName and fileIcon from the document URI stored in filePath; an empty path leaves
     * data untouched.
     */
    public static void attachThumbnail(Context context, AlarmData data) {
        try {
            if (!TextUtils.isEmpty(data.filePath)) {
                Uri uri = Uri.parse(data.filePath);
                // The display name is assigned only after the thumbnail call, so if
                // getDocumentThumbnail throws, neither field changes.
                String displayName = getDisplayName(context, uri);
                Point point = new Point();
                // 512 by 384 pixels is only a size hint; the provider may return another size or
                // null, and null keeps the previous fileIcon.
                point.set(512, 384);
                Bitmap thumbnail = DocumentsContract.getDocumentThumbnail(context.getContentResolver(), uri, point, null);
                data.fileName = displayName;
                if (thumbnail != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 100 keeps the most detail in the byte form stored in
                    // fileIcon.
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    data.fileIcon = stream.toByteArray();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * アラームセット処理の共通処理
     * <p>
     * - 問題があれば例外を握りつぶす（呼び出し側で考慮する必要はない）
     */
    public static void scheduleAlarm(Context context, int recno,
                                     int alarmAtYear, int alarmAtMonth, int alarmAtDay, int alarmAtHour, int alarmAtMinuite,
                                     boolean triedAutoSnooze) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                // Built exactly as in cancelTick, with triedAutoSnooze in both the data URI and
                // the snooze extra. A plain alarm and a snooze alarm for one recno can therefore
                // coexist and be cancelled separately.
                Intent intent = new Intent(context, ReceiverTick.class);
                intent.setAction("com.example.video_alarm.ACTION_TICK");
                intent.setData(Uri.parse("http://" + recno + triedAutoSnooze));
                intent.putExtra("recno", recno);
                intent.putExtra("snooze", triedAutoSnooze);

                PendingIntent pendingIntent;
                // AlarmManager replaces an alarm already set with an equal PendingIntent, so
                // scheduling the same recno and flag twice keeps only the latest time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // 指定した日時にアラームをセット
                Calendar alarmAt = Calendar.getInstance();
                // alarmAtMonth is zero-based, like the Calendar.MONTH values callers pass from
                // nextAlarm. Seconds and milliseconds are zeroed so the alarm fires at the start
                // of the minute.
                alarmAt.set(Calendar.YEAR, alarmAtYear);
                alarmAt.set(Calendar.MONTH, alarmAtMonth);
                alarmAt.set(Calendar.DATE, alarmAtDay);
                alarmAt.set(Calendar.HOUR_OF_DAY, alarmAtHour);
                alarmAt.set(Calendar.MINUTE, alarmAtMinuite);
                alarmAt.set(Calendar.SECOND, 0);
                alarmAt.set(Calendar.MILLISECOND, 0);

                Intent intentEdit = new Intent(context, ActivityAlarmEdit.class);
                intentEdit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentEdit.putExtra("recno", recno);

                PendingIntent showIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // This PendingIntent uses recno as its request code, giving each alarm its own
                    // edit-screen intent for the alarm-clock display. Without it, intents
                    // differing only in their recno extra would share one token and overwrite each
                    // other.
                    showIntent = PendingIntent.getActivity(context, recno, intentEdit, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    showIntent = PendingIntent.getActivity(context, recno, intentEdit, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(alarmAt.getTimeInMillis(), showIntent);
                // setAlarmClock delivers the broadcast to ReceiverTick at the exact time,
                // including in idle modes, and the system shows the time as the upcoming alarm
                // clock.
                manager.setAlarmClock(clockInfo, pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File downloadApk(FragmentActivity activity) throws IOException {
        String apkPath = "https://apps.example/apk/com.example.new_video_alarm.apk";
        // Connect and read timeouts are both 30 seconds; a timeout or a failed request reaches the
        // caller as IOException.
        URLConnection connection = new URL(ApiClient.serverUrl(apkPath)).openConnection();
        connection.setReadTimeout(30000);
        connection.setConnectTimeout(30000);

        // 出力先ディレクトリ作成
        File outDir = new File(activity.getCacheDir(), "apk");
        // Creates the apk directory under the app cache when missing; if it cannot be created, the
        // method aborts with a bare IOException.
        if (!outDir.exists() && !outDir.mkdirs()) throw new IOException();

        // The fixed file name means each download overwrites the previous file.
        File outFile = new File(outDir, "com.example.new_video_alarm.apk");

        InputStream is = connection.getInputStream();
        BufferedInputStream inputStream = new BufferedInputStream(is, 5 * 1024);

        FileOutputStream outputStream = new FileOutputStream(outFile);

        // Copies in 5 KB chunks until read returns -1 at end of stream, then flushes before
        // closing so every byte is on disk when the file is returned.
        byte[] buffer = new byte[5 * 1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }

        outputStream.flush();
        outputStream.close();
        inputStream.close();

        return outFile;
    }

    /**
     * 短縮 URL（https://youtu.be/ID）を動画の URL（https://www.youtube.com/watch?v=ID）にする。それ以外はそのまま
     */
    public static String getActualUrl(String url, boolean b) {
        // Example: a youtu.be short link whose path is abc123 becomes the youtube watch URL with
        // v=abc123. Only the last path segment is kept, so any query string on the short link is
        // dropped; null, empty and other URLs come back unchanged.
        if (!TextUtils.isEmpty(url) && url.startsWith("https://youtu.be/")) {
            return "https://www.youtube.com/watch?v=" + Uri.parse(url).getLastPathSegment();
        }
        return url;
    }

    /**
     * Queries only OpenableColumns.DISPLAY_NAME. A null cursor, no row or any exception leaves the
     * empty string as the result.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String filename = "";
        try {
            String[] projection = {
                    android.provider.OpenableColumns.DISPLAY_NAME
            };
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    filename = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filename;
    }

    /**
     * フォーマット「yyyy年MM月dd日 （曜日）HH:mm」
     */
    public static String formatDateWithWeek(Context context, Calendar calendar) {
        StringBuilder sb = new StringBuilder();

        // The year is padded to four digits, the month gets 1 added because Calendar.MONTH counts
        // from 0, and the day is padded to two digits; each is followed by its unit string.
        sb.append(String.format(Locale.getDefault(), "%1$04d", calendar.get(Calendar.YEAR)));
        sb.append(context.getString(R.string.str_year));
        sb.append(String.format(Locale.getDefault(), "%1$02d", calendar.get(Calendar.MONTH) + 1));
        sb.append(context.getString(R.string.str_month));
        sb.append(String.format(Locale.getDefault(), "%1$02d", calendar.get(Calendar.DAY_OF_MONTH)));
        sb.append(context.getString(R.string.str_day));
        sb.append("(");
        // DAY_OF_WEEK selects str_week1 for Sunday through str_week7 for Saturday, the same
        // ordering as the week columns.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                sb.append(context.getString(R.string.str_week1));
                break;
            case Calendar.MONDAY:
                sb.append(context.getString(R.string.str_week2));
                break;
            case Calendar.TUESDAY:
                sb.append(context.getString(R.string.str_week3));
                break;
            case Calendar.WEDNESDAY:
                sb.append(context.getString(R.string.str_week4));
                break;
            case Calendar.THURSDAY:
                sb.append(context.getString(R.string.str_week5));
                break;
            case Calendar.FRIDAY:
                sb.append(context.getString(R.string.str_week6));
                break;
            case Calendar.SATURDAY:
                sb.append(context.getString(R.string.str_week7));
                break;
        }
        sb.append(")");
        sb.append(" ");
        // The time part comes from formatTime, so it follows the device's 12 or 24 hour setting.
        sb.append(formatTime(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
        return sb.toString();
    }

    /**
     * フォーマット 00:00 or 00:00 + A・M / P・M
     */
    public static String formatTime(Context context, int hour, int minute) {
        final StringBuilder sb = new StringBuilder();

        // TIME_12_24 holds 12 or 24 when set. Unset, empty or any value other than 12 gives the
        // 24-hour form.
        String val = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.TIME_12_24);
        boolean is24Hour = TextUtils.isEmpty(val) || !val.equals("12");

        String amPM = null;

        if (is24Hour) {
            // 12時間表示の設定でない場合は 24時間表示とする
            sb.append(String.format(Locale.getDefault(), "%1$02d", hour));
            sb.append(":");
            sb.append(String.format(Locale.getDefault(), "%1$02d", minute));
        } else {
            // 0 時は 12 AM として表示する
            if (hour == 0) {
                sb.append(String.format(Locale.getDefault(), "%1$02d", 12));
                amPM = context.getString(R.string.str_am);

            } else if (hour <= 11) {
                sb.append(String.format(Locale.getDefault(), "%1$02d", hour));
                amPM = context.getString(R.string.str_am);

            } else {
                // Examples: hour 0 shows 12 with the AM string, hour 9 shows 09 with AM, hour 12
                // shows 12 with PM, and hour 13 minute 5 shows 01:05 followed by the PM string.
                if (hour == 12) {
                    sb.append(String.format(Locale.getDefault(), "%1$02d", 12));
                } else {
                    sb.append(String.format(Locale.getDefault(), "%1$02d", hour - 12));
                }
                amPM = context.getString(R.string.str_pm);

            }

            sb.append(":");
            sb.append(String.format(Locale.getDefault(), "%1$02d", minute));

        }

        // The label is appended right after the minutes with no separator; the 24-hour path leaves
        // amPM null and appends nothing.
        if (amPM != null) {
            sb.append(amPM);
        }

        return sb.toString();
    }

    public static void openMarketDeveloper(ActivityAlarm activity, String packageName) {
        try {
            // url_market_developer is a format string whose placeholder receives packageName. If
            // no app can view the URI, startActivity throws, and the catch just prints it.
            String uri = String.format(activity.getString(R.string.url_market_developer), packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            // overridePendingTransition(0, 0) suppresses the switch animation.
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and later, the active network must offer internet and be validated by
                // the system's connectivity check, so a captive portal counts as unavailable. When
                // no capabilities are returned, the result stays false.
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (networkCapabilities != null) {
                    result = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            } else {
                //noinspection DeprecatedIsStillUsed
                NetworkInfo info = cm.getActiveNetworkInfo();
                // Older releases only check that the legacy active network info reports connected.
                if (info != null && info.isConnected()) {
                    result = true;
                }
            }
        }
        return result;
    }

    @SuppressLint("BatteryLife")
    public static void requestIgnoreBatteryOptimization(ActivityAlarm activity) {
        // Does nothing below API 23. Otherwise it prompts only when the app is not yet exempt, so
        // repeated calls are silent once the user allows it; the direct request action is why the
        // BatteryLife lint check is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                        activity.overridePendingTransition(0, 0);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        }

    }

    /**
     * 再度アラームセットをし直す処理
     * <p>
     * 現在セットしているすべてのアラームを一旦解除し、スヌーズ状態をリセットした上で、有効なアラームを改めてセットする。
     */
    @SuppressLint("Range")
    public static void rescheduleAll(Context context) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            db = helper.getWritableDatabase();
            // The snooze reset below commits only if the whole loop finishes. AlarmManager calls
            // made before a failure are not undone by the rollback.
            db.beginTransactionNonExclusive();

            ContentValues values = new ContentValues();
            values.put("snooze_state", 0);
            // A null where clause resets snooze_state to 0 on every row.
            db.update("T_ALARM", values, null, null);

            cursor = db.rawQuery(
                    " SELECT * FROM T_ALARM" +
                            " ORDER BY recno"
                    , null);

            while (cursor.moveToNext()) {
                // Both the plain and the snooze tick are cancelled for every row, enabled or not,
                // so disabled alarms lose any pending alarm.
                cancelTick(context, cursor.getInt(cursor.getColumnIndex("recno")), false);
                cancelTick(context, cursor.getInt(cursor.getColumnIndex("recno")), true);

                if (cursor.getInt(cursor.getColumnIndex("enable")) == 1) {
                    int hour = cursor.getInt(cursor.getColumnIndex("hour"));
                    int minute = cursor.getInt(cursor.getColumnIndex("minute"));
                    Calendar nextAlarm;
                    // An enabled alarm with no weekday set fires every day with holiday exclusion
                    // off, which gives the next occurrence of its time within 24 hours.
                    if (cursor.getInt(cursor.getColumnIndex("week1")) == 0
                            && cursor.getInt(cursor.getColumnIndex("week2")) == 0
                            && cursor.getInt(cursor.getColumnIndex("week3")) == 0
                            && cursor.getInt(cursor.getColumnIndex("week4")) == 0
                            && cursor.getInt(cursor.getColumnIndex("week5")) == 0
                            && cursor.getInt(cursor.getColumnIndex("week6")) == 0
                            && cursor.getInt(cursor.getColumnIndex("week7")) == 0
                    ) {
                        final int[] week = new int[7];
                        for (int ii = 1; ii <= 7; ii++) {
                            week[ii - 1] = 1;
                        }
                        nextAlarm = nextAlarmTime(context, week, false, hour, minute);
                    } else {
                        // Otherwise the seven week columns fill week in Sunday-first order, and
                        // the row's holiday flag decides whether holidays are skipped.
                        final int[] week = new int[7];
                        for (int ii = 1; ii <= 7; ii++) {
                            week[ii - 1] = cursor.getInt(cursor.getColumnIndex("week" + ii));
                        }
                        nextAlarm = nextAlarmTime(context, week,
                                cursor.getInt(cursor.getColumnIndex("holiday")) == 1,
                                hour, minute);
                    }
                    // The date comes from nextAlarm but the hour and minute from the row, and the
                    // snooze flag is false, so only the plain tick is scheduled here.
                    scheduleAlarm(context, cursor.getInt(cursor.getColumnIndex("recno")),
                            nextAlarm.get(Calendar.YEAR),
                            nextAlarm.get(Calendar.MONTH),
                            nextAlarm.get(Calendar.DATE),
                            hour, minute,
                            false);
                }
            }

            cursor.close();

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (db != null) {
                try {
                    // Ending without setTransactionSuccessful rolls back the snooze_state reset.
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * アラームの有効化処理
     * <p>
     * パラメータ：<br>
     * - アラームの有効化／無効化<br>
     * - Toast を表示するかどうか
     *
     * @return 処理前にアラームが有効かつスキップなしだったかどうかを返す
     */
    @SuppressLint("Range")
    public static boolean enableAlarm(Context context, int recno, boolean isEnable, boolean showToast) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int nextVal = 0;
        Calendar nextAlarm;
        boolean isNeedShowToast = false;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            db = helper.getWritableDatabase();
            db.beginTransactionNonExclusive();

            // Only when disabling: records whether the row was enabled and not skipped beforehand.
            // That becomes the return value, so enabling always returns false.
            if (!isEnable) {
                cursor = db.rawQuery(
                        " SELECT 0 FROM T_ALARM" +
                                " WHERE recno = ?" +
                                " AND   enable = 1" +
                                " AND   skip = 0"
                        , new String[]{String.valueOf(recno)});
                isNeedShowToast = cursor.moveToFirst();
                cursor.close();

            } else {
                isNeedShowToast = false;
            }

            // A missing recno skips all scheduling; on the disable path, the update then writes
            // enable 0 to no row.
            cursor = db.rawQuery(
                    " SELECT * FROM T_ALARM" +
                            " WHERE recno = ?"
                    , new String[]{String.valueOf(recno)});
            if (cursor.moveToFirst()) {
                int hour = cursor.getInt(cursor.getColumnIndex("hour"));
                int minute = cursor.getInt(cursor.getColumnIndex("minute"));
                // A repeating alarm, one with any weekday set, is scheduled for its next
                // occurrence whatever isEnable says, and nextVal becomes 1.
                if (cursor.getInt(cursor.getColumnIndex("week1")) != 0
                        || cursor.getInt(cursor.getColumnIndex("week2")) != 0
                        || cursor.getInt(cursor.getColumnIndex("week3")) != 0
                        || cursor.getInt(cursor.getColumnIndex("week4")) != 0
                        || cursor.getInt(cursor.getColumnIndex("week5")) != 0
                        || cursor.getInt(cursor.getColumnIndex("week6")) != 0
                        || cursor.getInt(cursor.getColumnIndex("week7")) != 0) {
                    final int[] week = new int[7];
                    for (int ii = 1; ii <= 7; ii++) {
                        week[ii - 1] = cursor.getInt(cursor.getColumnIndex("week" + ii));
                    }
                    nextAlarm = nextAlarmTime(
                            context,
                            week,
                            cursor.getInt(cursor.getColumnIndex("holiday")) == 1,
                            hour, minute);
                    scheduleAlarm(
                            context, recno,
                            nextAlarm.get(Calendar.YEAR),
                            nextAlarm.get(Calendar.MONTH),
                            nextAlarm.get(Calendar.DATE),
                            hour, minute,
                            false
                    );
                    // On the disable path, nextVal 1 writes enable back as 1 with skip and
                    // snooze_state cleared. A repeating alarm thus stays enabled and is scheduled
                    // for its next selected day.
                    nextVal = 1;
                    if (showToast) {
                        // The toast shows the formatted next date and time, a newline, then the
                        // msg_setting text.
                        Toast.makeText(
                                context,
                                formatDateWithWeek(context, nextAlarm) + "\n" + context.getString(R.string.msg_setting),
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // 毎日設定でアラームセット
                    if (isEnable) {
                        // One-shot alarm: scheduled for the next occurrence of its time, within 24
                        // hours, only when enabling. When disabling, nothing is scheduled and
                        // nextVal stays 0.
                        final int[] week = new int[7];
                        for (int ii = 1; ii <= 7; ii++) {
                            week[ii - 1] = 1;
                        }
                        nextAlarm = nextAlarmTime(
                                context,
                                week,
                                false,
                                hour, minute);
                        scheduleAlarm(
                                context, recno,
                                nextAlarm.get(Calendar.YEAR),
                                nextAlarm.get(Calendar.MONTH),
                                nextAlarm.get(Calendar.DATE),
                                hour, minute,
                                false
                        );
                        if (showToast) {
                            Toast.makeText(
                                    context,
                                    formatDateWithWeek(context, nextAlarm) + "\n" + context.getString(R.string.msg_setting),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
            cursor.close();

            // Only the disable path writes the row; when enabling, no column is changed by this
            // method.
            if (!isEnable) {
                ContentValues values = new ContentValues();
                values.put("enable", nextVal);
                values.put("skip", 0);
                values.put("snooze_state", 0);
                db.update("T_ALARM", values, "recno = ?", new String[]{String.valueOf(recno)});
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return isNeedShowToast;

    }

    /**
     * スヌーズ状態を 1 増やす
     */
    public static void incrementSnoozeState(Context context, int recno) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            db = helper.getWritableDatabase();
            db.beginTransactionNonExclusive();

            String[] args = new String[]{String.valueOf(recno)};

            // Reading and writing inside one transaction keeps the increment based on the value
            // just read.
            cursor = db.rawQuery(" SELECT snooze_state FROM T_ALARM" + " WHERE recno = ?", args);

            final int snoozeState;
            if (cursor.moveToFirst()) {
                snoozeState = cursor.getInt(0);
            } else {
                // A missing row gives -1, so the value written would be 0, though the update then
                // matches no row.
                snoozeState = -1;
            }

            cursor.close();

            ContentValues values = new ContentValues();
            // Example: a state of 2 becomes 3; after resetSnoozeState stores -1, the next
            // increment yields 0.
            values.put("snooze_state", snoozeState + 1);

            db.update(
                    "T_ALARM", values,
                    "recno = ?", args);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    public static void resetSnoozeState(Context context, int recno) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            db = helper.getWritableDatabase();
            db.beginTransactionNonExclusive();

            String[] args = new String[]{String.valueOf(recno)};

            ContentValues values = new ContentValues();
            // Writes -1 rather than the 0 used by rescheduleAll and enableAlarm, so the following
            // incrementSnoozeState call lands on 0.
            values.put("snooze_state", -1);
            db.update("T_ALARM", values, "recno = ?", args);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    public static void vibrateDevice(Context context) {
        final ApiClient apiClient = new ApiClient(context);

        // Vibrates only when the ApiClient built from this context reports vibration as enabled.
        if (apiClient.isVibrationEnabled()) {
            Vibrator vibrator;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31, the default vibrator comes from VibratorManager; earlier releases
                // use the older VIBRATOR_SERVICE lookup.
                final VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vibratorManager.getDefaultVibrator();
            } else {
                //noinspection deprecation
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            if (vibrator != null) {
                // Each branch gives one 20 millisecond pulse tagged as notification usage. API 33
                // and later use VibrationAttributes with a default-amplitude one-shot effect.
                if (Build.VERSION.SDK_INT >= 33) {
                    vibrator.vibrate(
                            VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE),
                            (
                                    new VibrationAttributes.Builder()
                            ).setUsage(VibrationAttributes.USAGE_NOTIFICATION).build());
                } else {
                    final AudioAttributes attr = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();

                    // API 26 to 32 pass the same one-shot VibrationEffect with AudioAttributes;
                    // below 26, the plain duration overload with those attributes is used.
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(
                                VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE),
                                attr);
                    } else {
                        //noinspection deprecation
                        vibrator.vibrate(20, attr);
                    }
                }
            }
        }
    }

}

package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;


import androidx.preference.PreferenceManager;

import net.zaldatec.new_video_alarm.R;

/**
 * 設定値と YouTube Data API へのアクセス
 */
public class ApiClient {
    public static final String TAG = "NewVideoAlarm";
    public final Context context;
    public final SharedPreferences prefs;

    public ApiClient(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /** アラーム音（未選択は null、サイレントは ""） */
    public String getRingtoneUri() {
        return prefs.getString("pick_alarm_ringtone", null);
    }

    public String getKeyword() {
        return prefs.getString("keywordDefault", context.getString(R.string.str_keyword_default));
    }

    /** 端末のタッチ操作バイブ設定 */
    public boolean isVibrationEnabled() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
    }

    public boolean isDebug() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

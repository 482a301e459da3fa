/*
 * Handles results from activity-result launchers, chosen by the type code. Type 1 expects a
 * permission map for the alarm list screen. Every other type expects a ringtone picker
 * ActivityResult for the settings fragment. The generic result is cast to the shape each type
 * needs, so a launcher must be built with the type code that matches its contract and target.
 */
package callbacks;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

import app.alarm.AlarmUtils;
import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivitySetting;

/**
 * 画面からの結果（1: ActivityAlarm の権限要求, 2: 設定画面のアラーム音ピッカー）
 */
public final class ActivityResultCallbackImpl<O> implements ActivityResultCallback<O> {

    public final int type;
    public final Object target;

    public ActivityResultCallbackImpl(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onActivityResult(O result) {
        switch (type) {
            case 1: {
                ActivityAlarm activity = (ActivityAlarm) target;
                // Counts as granted only when every value in the map is Boolean.TRUE. An empty map
                // also counts as granted, and any false or null value clears the flag.
                boolean granted = true;
                for (Object value : ((Map<?, ?>) result).values()) {
                    if (!Boolean.TRUE.equals(value)) {
                        granted = false;
                    }
                }
                if (granted) {
                    AlarmUtils.requestIgnoreBatteryOptimization(activity);
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.msg_permission_error, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                ActivitySetting.SettingsFragment fragment = (ActivitySetting.SettingsFragment) target;
                ActivityResult activityResult = (ActivityResult) result;
                Intent data = activityResult.getData();
                // A cancelled picker, or a result with no intent, leaves the stored ringtone
                // unchanged.
                if (activityResult.getResultCode() == Activity.RESULT_OK && data != null) {
                    // 選択されたアラーム音（サイレントは ""）
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // apply updates the in-memory preferences at once, so the summary refresh on
                    // the next line already reads the new value.
                    fragment.appPreferences.prefs.edit().putString("pick_alarm_ringtone", uri == null ? "" : uri.toString()).apply();
                    fragment.updateRingtoneSummary();
                }
                break;
            }
        }
    }
}

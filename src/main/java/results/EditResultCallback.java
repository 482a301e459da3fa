/*
 * Receives the alarm editor's result. Only on RESULT_OK does it pass the parceled alarm stored
 * under "dataAlarm" to the list screen, or null when no intent came back. Any other result code is
 * ignored.
 */
package results;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import model.AlarmData;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;

/**
 * アラーム編集画面からの戻り：保存されたアラームを選んで一覧を読み直す
 */
public final class EditResultCallback implements ActivityResultCallback<ActivityResult> {

    public final ActivityAlarm activity;

    public EditResultCallback(ActivityAlarm activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            activity.updateAlarm(data == null ? null : (AlarmData) data.getParcelableExtra("dataAlarm"));
        }
    }
}

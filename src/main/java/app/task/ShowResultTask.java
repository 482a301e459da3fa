/*
 * Applies a LoadResult to a screen on the main thread, with type choosing the screen: 1 for the
 * alarm list, anything else for the channel picker. Both branches first dismiss the dialog tagged
 * DIALOG_PROGRESS and, on failure, show the message in a short toast and stop. On success the
 * alarm branch installs a new adapter over the loaded alarms and selects the row whose recno
 * matches the AlarmData passed in data. The channel branch puts the VideoEntry from data and the
 * thumbnail bytes from the result into the activity's result intent, sets RESULT_OK and finishes.
 */
package app.task;

import android.app.Activity;
import android.widget.Toast;

import java.util.List;

import core.LoadResult;
import helper.DialogHelper;
import model.AlarmData;
import model.VideoEntry;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;
import net.zaldatec.new_video_alarm.ui.ActivityChannelSearch;

/**
 * バックグラウンド処理の結果を画面に反映する（メインスレッド）
 */
public final class ShowResultTask implements Runnable {

    public final Object target;
    /**
     * Must be a LoadResult, because run() casts it without checking.
     */
    public final Object result;
    /**
     * Extra input next to the result: an AlarmData to select for type 1, otherwise the VideoEntry
     * to return.
     */
    public final Object data;
    public final int type;

    public ShowResultTask(Object target, Object result, Object data, int type) {
        this.target = target;
        this.result = result;
        this.data = data;
        this.type = type;
    }

    @Override
    public final void run() {
        LoadResult loadResult = (LoadResult) result;
        switch (type) {
            case 1: {
                // アラーム一覧の読み込み完了
                ActivityAlarm activity = (ActivityAlarm) target;
                // Dismissed before the failure check, so the progress dialog closes on both
                // outcomes.
                DialogHelper.dismissDialog(activity.getSupportFragmentManager(), "DIALOG_PROGRESS");
                if (loadResult.failed) {
                    Toast.makeText(activity.getApplicationContext(), loadResult.message, Toast.LENGTH_SHORT).show();
                    return;
                }
                List<AlarmData> alarms = (List<AlarmData>) loadResult.data;
                // Each load builds a new adapter that replaces the previous one.
                activity.adapter = activity.new AlarmAdapter(activity, alarms);
                activity.listView.setAdapter(activity.adapter);
                // 指定のアラームの行を選択する
                AlarmData alarm = (AlarmData) data;
                // A null data leaves the default position; the first matching recno is selected,
                // and if none matches nothing is selected.
                if (alarm != null) {
                    for (int i = 0; i < alarms.size(); i++) {
                        if (alarms.get(i).recno == alarm.recno) {
                            activity.listView.setSelection(i);
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                // チャンネル選択：サムネイル取得完了
                ActivityChannelSearch activity = (ActivityChannelSearch) target;
                DialogHelper.dismissDialog(activity.getSupportFragmentManager(), "DIALOG_PROGRESS");
                if (loadResult.failed) {
                    Toast.makeText(activity.getApplicationContext(), loadResult.message, Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.resultIntent.putExtra("dataYoutube", (VideoEntry) data);
                // On this branch the result data is the thumbnail as a byte array, returned under
                // the thumbnail extra next to dataYoutube.
                activity.resultIntent.putExtra("thumbnail", (byte[]) loadResult.data);
                activity.setResult(Activity.RESULT_OK, activity.resultIntent);
                activity.finish();
                break;
            }
        }
    }
}

/*
 * Does a broadcast receiver's work off the main thread while the broadcast is kept open through
 * its PendingResult. Type 0 reschedules every alarm. Any other type reads the record number from
 * the intent, then either advances and rings a snooze or rings a regular alarm when enableAlarm
 * returns true. finish runs in finally, so the broadcast is released even when the work throws.
 */
package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarm.AlarmUtils;

import net.zaldatec.new_video_alarm.ui.ActivityPlayNew;

/**
 * レシーバーの処理（別スレッド）
 * <p>
 * 0：起動時（アラームをセットし直す）、1：アラーム時刻（アラームを鳴らす）
 */
public final class ReceiverTask implements Runnable {
    public final Intent intent;
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final int type;

    public ReceiverTask(Intent intent, Context context, BroadcastReceiver.PendingResult pendingResult, int type) {
        this.intent = intent;
        this.context = context;
        this.pendingResult = pendingResult;
        this.type = type;
    }

    @Override
    public final void run() {
        try {
            if (type == 0) {
                AlarmUtils.rescheduleAll(context);
            } else {
                // The intent is read only for non-zero types; a missing recno extra reads as 0.
                final int recno = intent.getIntExtra("recno", 0);
                final boolean snooze = intent.getBooleanExtra("snooze", false);
                if (snooze) {
                    // スヌーズ：スヌーズ回数を進めて鳴らす
                    AlarmUtils.incrementSnoozeState(context, recno);
                    ActivityPlayNew.launch(context, recno, false, true);
                } else if (AlarmUtils.enableAlarm(context, recno, false, false)) {
                    // 有効かつスキップなしだったときだけ鳴らす（次回のセット・スキップ解除は enableAlarm）
                    ActivityPlayNew.launch(context, recno, false, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pendingResult.finish();
        }
    }
}

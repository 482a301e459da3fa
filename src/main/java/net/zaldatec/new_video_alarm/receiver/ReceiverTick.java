/*
 * Releases any wake lock left from the previous broadcast and takes a new partial one. It then
 * hands the intent, context and PendingResult to a ReceiverTask on a shared executor, so the slow
 * work runs off the main thread.
 */
package net.zaldatec.new_video_alarm.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import core.AppExecutors;

import tasks.ReceiverTask;

public class ReceiverTick extends BroadcastReceiver {
    public static PowerManager.WakeLock wakeLock;

    @SuppressLint("WakelockTimeout")
    @Override
    public final void onReceive(Context context, Intent intent) {

        // Failures releasing the old lock are only printed, so a new lock is still taken.
        try {
            if (wakeLock != null) {
                // 前回のウェイクロックを解放
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //スリープ状態でも処理が行われるように電源のロック
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:new_video_alarm");
            wakeLock.acquire();
        }

        // 時間のかかる処理を別スレッドで行う。
        final PendingResult pr = goAsync();
        AppExecutors.Holder.INSTANCE.executor.execute(new ReceiverTask(intent, context, pr, 1));
    }
}

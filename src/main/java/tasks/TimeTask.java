/*
 * Holds what a broadcast receiver hands off, so the work can be run later as a Runnable that
 * passes it on to a ReceiverTask.
 */
package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 時刻・タイムゾーンの変更、アプリ更新時の処理（別スレッド）：アラームをセットし直す
 */
public final class TimeTask implements Runnable {
    public final Intent intent;
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final int type;

    public TimeTask(Intent intent, Context context, BroadcastReceiver.PendingResult pendingResult, int type) {
        this.intent = intent;
        this.context = context;
        this.pendingResult = pendingResult;
        this.type = type;
    }

    @Override
    public final void run() {
        // Builds a new ReceiverTask on each call from the stored intent, context and pending
        // result, with 0 as its last argument, and runs it on the calling thread.
        new ReceiverTask(intent, context, pendingResult, 0).run();
    }
}

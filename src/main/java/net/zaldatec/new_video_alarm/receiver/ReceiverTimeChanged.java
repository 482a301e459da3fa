/*
 * Like the other receivers, it calls goAsync and queues a TimeTask on the shared executor, but it
 * passes the literal flag 1 rather than its own DEFAULT_FLAG of 0.
 */
package net.zaldatec.new_video_alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import core.AppExecutors;

import tasks.TimeTask;

public class ReceiverTimeChanged extends BroadcastReceiver {
	public static final int DEFAULT_FLAG;

	static {
		DEFAULT_FLAG = 0;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		// 時間のかかる処理を別スレッドで行う。
		final PendingResult pr = goAsync();
		AppExecutors.Holder.INSTANCE.executor.execute(new TimeTask(intent, context, pr, 1));
	}
}

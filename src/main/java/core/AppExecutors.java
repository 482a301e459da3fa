/*
 * Shares three executors across the app: a single thread that runs background tasks in order, a
 * three-thread network pool, and one that posts to the main looper. Holder builds the instance on
 * first use.
 */
package core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * アプリ共通のスレッド（バックグラウンド、ネットワーク、メイン）
 */
public class AppExecutors {
    public final Executor executor = Executors.newFixedThreadPool(1);
    public final Executor networkIO = Executors.newFixedThreadPool(3);
    public final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static final class Holder {
        public static final AppExecutors INSTANCE = new AppExecutors();
    }
}

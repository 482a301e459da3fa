/*
 * Rejects any attempt to bind by throwing, and a nested helper supplies a fixed buffer size.
 */
package app.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class AlarmService extends Service {
    public static final int startMode = 0;

    @Override
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }

    public static final class BufferConfig {
        public static int getBufferSize() {
            // Shifting right by one halves 1024, giving 512.
            return 1024 >> 1;
        }
    }
}

package app.task;

import android.view.KeyEvent;

public final class KeyEventForwarder implements compat.KeyDispatcher.Target {
    public final BaseDialog owner;

    public KeyEventForwarder(androidx.appcompat.app.d_2 owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleKeyEvent(KeyEvent event) {
        return owner.superDispatchKeyEvent(event);
    }
}

/*
 * Passes key events from androidx key dispatch directly to a dialog window's view hierarchy.
 */
package app.task;

import android.view.KeyEvent;

public final class KeyEventForwarder implements androidx.core.view.KeyEventDispatcher.Component {
    public final android.app.Dialog owner;

    /**
     * Takes an AlertDialog but keeps it as a plain Dialog, since only its window is used.
     */
    public KeyEventForwarder(androidx.appcompat.app.AlertDialog owner) {
        this.owner = owner;
    }

    @Override
    public final boolean superDispatchKeyEvent(KeyEvent event) {
        return owner.getWindow().superDispatchKeyEvent(event);
    }
}

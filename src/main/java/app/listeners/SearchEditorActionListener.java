/*
 * Lets the keyboard's Done action submit the owning TextInputDialog.
 */
package app.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final TextInputDialog owner;

    public SearchEditorActionListener(TextInputDialog owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            owner.submit();
        }
        // The listener returns true for every action, so it consumes each one, including any that
        // do not trigger submit.
        return true;
    }
}

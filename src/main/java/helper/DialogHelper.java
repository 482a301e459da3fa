/*
 * Shows a dialog fragment under a tag and later removes it by the same tag. Showing can also wire
 * a fragment result listener keyed by that tag.
 */
package helper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.LifecycleOwner;

/**
 * ダイアログの表示と消去
 */
public final class DialogHelper {
    public static void show(FragmentManager manager, DialogFragment dialog, String tag,
                            LifecycleOwner owner, FragmentResultListener listener) {
        // The listener is registered under the tag as its request key, so the dialog must post its
        // result with that same key.
        if (owner != null && listener != null) {
            manager.setFragmentResultListener(tag, owner, listener);
        }
        dialog.show(manager, tag);
    }

    public static void dismissDialog(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        // Does nothing when no dialog has this tag; allowing state loss lets it run after the host
        // has saved its state.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }
}

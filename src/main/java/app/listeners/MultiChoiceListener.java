/*
 * Writes each checkbox toggle of a multi-choice dialog into the given array at the item's index.
 * The array is changed in place, so whoever passed it in sees every change.
 */
package app.listeners;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    private final boolean[] mChecks;

    public MultiChoiceListener(boolean[] mChecks) {
        this.mChecks = mChecks;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        this.mChecks[which] = isChecked;
    }
}

/*
 * Runs when the holiday dialog first appears: it switches the dialog to its loading state, starts
 * DataLoadTask in mode 0 on the background executor, and attaches the cancel and update button
 * handlers.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;

import actions.DismissClickListener;
import core.AppExecutors;
import handlers.ConfirmClickListener;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final HolidayListDialogFragment fragment;
    public final androidx.appcompat.app.AlertDialog dialog;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        final HolidayListDialogFragment fragment = this.fragment;
        fragment.progressBar.setVisibility(View.VISIBLE);
        fragment.listView.setVisibility(View.GONE);

        // The list stays hidden until the task's result is posted back to the main thread.
        AppExecutors.Holder.INSTANCE.executor.execute(new DataLoadTask(fragment, 0));

        // Buttons are looked up here because an AlertDialog creates them only once it is shown. A
        // listener set directly on a button replaces the builder's default handling, which
        // dismissed the dialog on any press.
        this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
                new ConfirmClickListener(6, dialogInterface));
        this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                new DismissClickListener(3, this.fragment));
    }

    public DialogShowListener(HolidayListDialogFragment fragment, @NonNull androidx.appcompat.app.AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }
}

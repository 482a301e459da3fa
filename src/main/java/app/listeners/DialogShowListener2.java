/*
 * When the text input dialog appears, posts a DeferredTask for the owner to its editText and sets
 * listeners directly on the positive and negative buttons, so clicks run ConfirmClickListener and
 * DismissClickListener instead of the dialog's default auto-dismissing handlers.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.task.DeferredTask;

import handlers.ConfirmClickListener;
import actions.DismissClickListener;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final TextInputDialog owner;
    public final AlertDialog dialog;

    public DialogShowListener2(TextInputDialog owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        owner.editText.post(new DeferredTask(16, owner));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ConfirmClickListener(7, owner));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(4, dialogInterface));
    }
}

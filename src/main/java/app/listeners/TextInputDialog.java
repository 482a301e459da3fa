/*
 * Asks for one line of text in a Material dialog. newInstance stores the title, the starting text
 * and empty_check=true as arguments, and onCreateDialog reads them back and fills in the field.
 * submit posts the trimmed text to the parent fragment manager under this fragment's tag;
 * AlarmEditListener receives it as "DIALOG_TITLE" or "DIALOG_KEYWORD". The editor action listener
 * and DialogShowListener2 are given this fragment and the dialog.
 */
package app.listeners;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import net.zaldatec.new_video_alarm.R;

public class TextInputDialog extends DialogFragment {
    public static final int INITIAL_VALUE = 0;

    public FragmentActivity activity;
    public String dialogTitle;
    public String text;
    public EditText editText;
    /**
     * When true, blank or whitespace-only input is refused and the dialog stays open.
     */
    public boolean emptyCheck;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = requireActivity();
        Bundle arg = getArguments();
        // Without arguments the fields keep their defaults: null title and text, and emptyCheck
        // false.
        if (arg != null) {
            dialogTitle = arg.getString("dialog_title");
            text = arg.getString("text");
            emptyCheck = arg.getBoolean("empty_check");
        }

        @SuppressLint("InflateParams") View layout = Objects.requireNonNull((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_text, activity.findViewById(R.id.dialog_root));
        editText = layout.findViewById(R.id.ET_VALUE);
        editText.setText(text);

        // カーソルを末尾へ
        if (text != null) {
            editText.setSelection(text.length());
        }

        editText.setOnEditorActionListener(new SearchEditorActionListener(this));

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
        builder.setView(layout);
        builder.setTitle(dialogTitle);
        // Both buttons are created without listeners; the dialog itself is passed to
        // DialogShowListener2 when it is shown.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog alertDialog = builder.create();
        // A tap outside the dialog does not close it, so typed text is not lost by accident.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogShowListener2(this, alertDialog));
        return alertDialog;
    }

    public final void submit() {
        // The check uses the trimmed text, so "   " counts as blank. The toast joins the dialog
        // title with msg_is_blank, and the field takes focus again.
        if (emptyCheck && TextUtils.isEmpty(editText.getText().toString().trim())) {
            Toast.makeText(activity.getApplicationContext(), this.dialogTitle + getString(R.string.msg_is_blank), Toast.LENGTH_SHORT).show();
            editText.requestFocus();
        } else {
            // Without a tag no result is posted and the dialog just closes. The text is sent under
            // the key "text", with the tag as the request key.
            if (getTag() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("text", editText.getText().toString().trim());
                getParentFragmentManager().setFragmentResult(getTag(), bundle);
            }
            dismiss();
        }
    }

    public static TextInputDialog newInstance(String dialogTitle, String text) {
        TextInputDialog dialog = new TextInputDialog();

        Bundle args = new Bundle();
        args.putString("dialog_title", dialogTitle);
        args.putString("text", text);
        // Every dialog made through this factory has the empty check on.
        args.putBoolean("empty_check", true);
        dialog.setArguments(args);

        return dialog;
    }
}

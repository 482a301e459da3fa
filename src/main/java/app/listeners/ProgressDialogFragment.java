/*
 * Message dialog with a progress layout whose text and cancelability come from fragment arguments
 * set by newInstance, so they survive recreation of the fragment. Cancelling it posts an empty
 * fragment result under the fragment's tag for the caller to react to.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Objects;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import net.zaldatec.new_video_alarm.R;

public class ProgressDialogFragment extends androidx.fragment.app.DialogFragment {

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final androidx.fragment.app.FragmentActivity activity = requireActivity();
        // Defaults used when the fragment was created without arguments: an empty message, not
        // cancelable.
        String message = "";
        boolean cancelable = false;
        // インスタンス生成時の値　"getArguments()" がnullの場合はデフォルトの値を使う
        final Bundle bundle = getArguments();
        if (bundle != null) {
            message = bundle.getString("message");
            cancelable = bundle.getBoolean("cancelable");
        }

        final LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService("layout_inflater");
        Objects.requireNonNull(inflater);
        final View dialogView = inflater.inflate(R.layout.dialog_progress,
                activity.findViewById(R.id.dialog_root));
        final TextView textView = dialogView.findViewById(R.id.TV_MESSAGE);
        textView.setText(message);
        // 本体
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
        builder.setView(dialogView);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Cancelability is set on the fragment, which DialogFragment applies to its dialog.
        // Outside touches are blocked regardless, so when cancelling is allowed only the back key
        // can do it.
        setCancelable(cancelable);
        // 表示中のダイアログにも反映
        final Dialog dialog2 = getDialog();
        if (dialog2 != null) {
            dialog2.setCancelable(cancelable);
        }
        return dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (getTag() != null) {
            getParentFragmentManager().setFragmentResult(getTag(), new Bundle());
        }
    }

    /**
     * Use this instead of the constructor so the message and flag travel in the arguments Bundle
     * that onCreateDialog reads.
     */
    public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        // ダイアログに渡す引数を指定
        final Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }
}

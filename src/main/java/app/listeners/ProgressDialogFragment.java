package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Objects;

import dialog.AlertDialogBuilder;
import net.zaldatec.new_video_alarm.R;

public class ProgressDialogFragment extends androidx.fragment.app.m_2 {

    @NonNull
    @Override
    public final Dialog Y() {
        final androidx.fragment.app.t_2 activity = Q();
        String message = "";
        boolean cancelable = false;
        // インスタンス生成時の値　"getArguments()" がnullの場合はデフォルトの値を使う
        final Bundle bundle = this.g;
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
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity, 0);
        builder.a.s = dialogView;
        final Dialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(false);
        this.a0_3 = cancelable;
        // 表示中のダイアログにも反映
        final Dialog dialog2 = this.f0;
        if (dialog2 != null) {
            dialog2.setCancelable(cancelable);
        }
        return dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.y != null) {
            m().X(this.y, new Bundle());
        }
    }

    public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        // ダイアログに渡す引数を指定
        final Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("cancelable", cancelable);
        fragment.V(args);
        return fragment;
    }
}

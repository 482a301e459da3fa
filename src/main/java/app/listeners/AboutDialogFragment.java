package app.listeners;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Objects;

import actions.DismissClickListener;
import app.task.NetworkTask;
import core.AppExecutors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import handlers.ConfirmClickListener;
import helper.DialogHelper;
import net.zaldatec.new_video_alarm.R;

public class AboutDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Passed to MaterialAlertDialogBuilder as its theme override; with 0 the builder takes its
     * theme from the context.
     */
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Set at the start of onCreateDialog, so it stays null until the dialog is first created.
     */
    public androidx.fragment.app.FragmentActivity activity;

    @NonNull
    @Override
    public final Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        this.activity = requireActivity();
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE; requireNonNull throws
        // at once if the service is missing.
        final LayoutInflater inflater = (LayoutInflater)
                this.activity.getSystemService("layout_inflater");
        Objects.requireNonNull(inflater);
        final View dialogView = inflater.inflate(R.layout.dialog_about,
                this.activity.findViewById(R.id.dialog_root));
        final TextView tvName = dialogView.findViewById(R.id.TV_NAME);
        final TextView tvVersion = dialogView.findViewById(R.id.TV_VER);
        final TextView tvCopyright = dialogView.findViewById(R.id.TV_COPYRIGHT);
        final TextView tvUpdateCheck = dialogView.findViewById(R.id.TV_UPDATE_CHECK);
        // Underlines the text through its Paint so it reads as a clickable link.
        tvUpdateCheck.getPaint().setUnderlineText(true);
        final TextView tvDescription = dialogView.findViewById(R.id.TV_DESCRIPTION);

        // With a non-empty sub-name the title becomes "name (sub)", e.g. "Alarm" and "Lite" give
        // "Alarm (Lite)"; otherwise it is just the app name.
        final String nameSub = getString(R.string.app_name_sub);
        if (TextUtils.isEmpty(nameSub)) {
            tvName.setText(getString(R.string.app_name));
        } else {
            tvName.setText(new StringBuilder(getString(R.string.app_name))
                    .append(" (").append(nameSub).append(")"));
        }
        final Calendar cal = Calendar.getInstance();
        tvCopyright.setText(String.format(getString(R.string.app_copyright), cal.get(Calendar.YEAR)));
        // One try block covers both the version lookup and the description read, so a failed
        // package lookup also leaves the description unset; the dialog is still built either way.
        try {
            final PackageManager manager = this.activity.getPackageManager();
            final String pkg = this.activity.getPackageName();
            // Only versionName is used; the GET_ACTIVITIES flag just adds activity info to the
            // result.
            final PackageInfo info = manager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            // バージョン設定
            tvVersion.setText(new StringBuilder("Ver ").append(info.versionName));

            // アプリ説明文設定
            final AssetManager assetManager = requireContext().getAssets();
            final InputStream in = assetManager.open("description.txt");
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            final StringBuilder descBuilder = new StringBuilder();
            // Every line gets a trailing newline, e.g. "a","b" becomes "a\nb\n".
            for (String line; (line = reader.readLine()) != null; ) {
                descBuilder.append(line).append("\n");
            }
            // Drops the last newline, so "a\nb\n" becomes "a\nb"; an empty asset makes this
            // deleteCharAt(-1), which throws and lands in the catch below.
            descBuilder.deleteCharAt(descBuilder.length() - 1);
            reader.close();
            tvDescription.setText(descBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // クリックイベント
        dialogView.findViewById(R.id.IB_ICON).setOnClickListener(
                new ConfirmClickListener(5, this));
        tvUpdateCheck.setOnClickListener(new DismissClickListener(2, this));
        // ダイアログ設定
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity, DEFAULT_FLAGS);
        builder.setView(dialogView);
        return builder.create();
    }

    /**
     * The progress dialog is added to the parent fragment manager under the tag "DIALOG_PROGRESS"
     * before the task is queued, so it is already showing when the background work starts.
     */
    public final void checkForUpdate() {
        DialogHelper.show(getParentFragmentManager(),
                ProgressDialogFragment.newInstance(
                        getString(R.string.msg_progress_update_check), true),
                "DIALOG_PROGRESS", null, null);
        AppExecutors.Holder.INSTANCE.networkIO.execute(new NetworkTask(18, this));
    }
}

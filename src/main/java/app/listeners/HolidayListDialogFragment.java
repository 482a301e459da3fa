/*
 * Dialog listing upcoming holidays grouped by year. onCreateDialog inflates a progress bar and a
 * list, builds a Material alert dialog with cancel and update buttons, and leaves loading to
 * DialogShowListener, which fills the list through background tasks. HolidayAdapter renders the
 * loaded items as year headings and dated rows. The activity, progress bar and list view are
 * public fields that those listeners and tasks read directly.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import model.HolidayItem;
import net.zaldatec.new_video_alarm.R;

public class HolidayListDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Passed as the builder's theme override; 0 keeps the context's default dialog theme.
     */
    public static final int DEFAULT_FLAGS = 0;

    public androidx.fragment.app.FragmentActivity activity;
    /**
     * When true, cancelling the dialog notifies the parent fragment manager under this fragment's
     * tag.
     */
    public boolean hasResult;
    public ProgressBar progressBar;
    public ListView listView;

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        this.activity = requireActivity();
        final LayoutInflater inflater = (LayoutInflater)
                this.activity.getSystemService("layout_inflater");
        Objects.requireNonNull(inflater);
        final View dialogView = inflater.inflate(R.layout.dialog_holiday,
                this.activity.findViewById(R.id.dialog_root));
        this.progressBar = dialogView.findViewById(R.id.PB_MAIN);
        this.listView = dialogView.findViewById(R.id.LV_MAIN);
        this.listView.setScrollingCacheEnabled(false);
        // 本体
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity, DEFAULT_FLAGS);
        builder.setView(dialogView);
        builder.setTitle(R.string.pref_holiday);
        // Null listeners here only make the buttons appear; their real handlers are attached in
        // DialogShowListener after the dialog is shown.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton(R.string.str_update, null);
        final AlertDialog dialog = builder.create();
        // Only outside touches are ignored; the back key still cancels the dialog and reaches
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogShowListener(this, dialog));
        return dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // An empty Bundle is sent, so listeners learn only that the dialog was cancelled. Nothing
        // is sent when there is no tag or hasResult is false.
        if (getTag() != null && this.hasResult) {
            getParentFragmentManager().setFragmentResult(getTag(), new Bundle());
        }
    }

    /**
     * Adapter over the flat list built by DataLoadTask. It reuses one Calendar and one date format
     * for every row, so its calls must not run concurrently.
     */
    public static final class HolidayAdapter extends ArrayAdapter {

        public final List<HolidayItem> items;
        public final int rowLayout;
        public final LayoutInflater inflater;
        public final Calendar cal;
        public final java.text.SimpleDateFormat sdf;

        /**
         * Caches the three text views of a row so recycled rows skip findViewById.
         */
        public static final class HolidayViewHolder {

            public final TextView header;
            public final TextView day;
            public final TextView title;

            public HolidayViewHolder(@NonNull View rowView) {
                this.header = rowView.findViewById(R.id.TV_HEADER);
                this.day = rowView.findViewById(R.id.TV_DAY);
                this.title = rowView.findViewById(R.id.TV_TITLE);
            }
        }

        @Override
        public final View getView(int pos, View recycledView, ViewGroup parent) {
            // 再利用可能なViewがあるかをチェックし存在しない場合は新たに生成する。
            HolidayViewHolder holder;
            if (recycledView == null) {
                recycledView = this.inflater.inflate(this.rowLayout, parent, false);
                holder = new HolidayViewHolder(recycledView);
                recycledView.setTag(holder);
            } else {
                holder = (HolidayViewHolder) recycledView.getTag();
            }

            final HolidayItem item = this.items.get(pos);
            if (item != null) {
                final StringBuilder sb;
                // A day of 0 marks a year heading; for example, an entry with only year 2025 shows
                // "2025年" and hides the date and title views.
                if (item.day == 0) {
                    sb = new StringBuilder(String.valueOf(item.year));
                    sb.append("年");
                    holder.header.setText(sb);
                    holder.header.setVisibility(View.VISIBLE);
                    holder.day.setVisibility(View.GONE);
                    holder.title.setVisibility(View.GONE);
                } else {
                    // The shared Calendar is overwritten field by field for each row before
                    // formatting. Only its time of day carries over from earlier rows, and the
                    // format doesn't print it.
                    this.cal.set(Calendar.YEAR, item.year);
                    this.cal.set(Calendar.MONTH, item.month);
                    this.cal.set(Calendar.DATE, item.day);
                    sb = new StringBuilder(this.sdf.format(this.cal.getTime()));
                    holder.day.setText(sb);
                    holder.title.setText(item.title);
                    // Visibility is set in both branches because a recycled row may have shown the
                    // other kind of entry.
                    holder.header.setVisibility(View.GONE);
                    holder.day.setVisibility(View.VISIBLE);
                    holder.title.setVisibility(View.VISIBLE);
                }
            }

            return recycledView;
        }

        @SuppressWarnings("SpellCheckingInspection")
        public HolidayAdapter(@NonNull androidx.fragment.app.FragmentActivity context, @NonNull List<HolidayItem> items) {
            super(context, R.layout.row_holiday, items);
            this.inflater = LayoutInflater.from(context);
            this.rowLayout = R.layout.row_holiday;
            this.items = items;
            this.cal = Calendar.getInstance();
            // The Japanese locale makes the weekday in parentheses print as a Japanese day name.
            this.sdf = new SimpleDateFormat("yyyy年MM月dd日(E)", Locale.JAPAN);
        }

        /**
         * Count and items come from the list passed in, so changes to that list appear after
         * notifyDataSetChanged.
         */
        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.items.get(position);
        }
    }
}

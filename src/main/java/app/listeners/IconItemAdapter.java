/*
 * Adapter for a single-choice dialog list that shows each label with an optional start icon. The
 * icon is a drawable resource id taken from a parallel list at the same position. Rows use the
 * Material select-dialog item layout, so the label lives in the standard text1 view.
 */
package app.listeners;

import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.zaldatec.new_video_alarm.R;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;

@SuppressLint("PrivateResource")
public final class IconItemAdapter extends ArrayAdapter<String> {

    public static final class ItemViewHolder {

        public final TextView label;

        public ItemViewHolder(@NonNull View view) {
            this.label = view.findViewById(android.R.id.text1);
        }
    }

    public final List<Integer> icons;
    public final int padding;

    public IconItemAdapter(@NonNull ActivityAlarm context, @NonNull List<String> labels, List<Integer> icons) {
        super(context, R.layout.mtrl_alert_select_dialog_item, labels);
        this.icons = icons;
        // Converts 12dp to pixels for the gap between icon and text; for example, 12dp becomes 24
        // px on a screen with density 2.0.
        this.padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
    }

    @Override
    public final View getView(int pos, View recycledView, ViewGroup parent) {
        // 再利用可能なViewがあるかをチェックし存在しない場合は新たに生成する。
        ItemViewHolder holder;
        if (recycledView == null) {
            recycledView = LayoutInflater.from(getContext())
                    .inflate(R.layout.mtrl_alert_select_dialog_item, parent, false);
            holder = new ItemViewHolder(recycledView);
            recycledView.setTag(holder);
        } else {
            holder = (ItemViewHolder) recycledView.getTag();
        }

        final String label = getItem(pos);
        holder.label.setText(label);
        // The icon list may be null or shorter than the labels; positions without an entry get no
        // icon set here.
        if (this.icons != null && this.icons.size() > pos) {
            final int icon = this.icons.get(pos);
            // Relative start placement puts the icon on the right in right-to-left layouts.
            holder.label.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
            holder.label.setCompoundDrawablePadding(this.padding);
        }

        return recycledView;
    }
}

/*
 * Turns a click on a view inside a row into an item click on the enclosing list, passing the row
 * position and a fixed id. The parent given must be a ListView, or the cast in onClick throws.
 */
package app.listeners;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;

public final class ItemClickListener implements View.OnClickListener {

    public final ViewGroup list;
    public final int position;

    public ItemClickListener(@NonNull ViewGroup list, int position) {
        this.list = list;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        ((ListView) this.list).performItemClick(view, this.position, 2131296281L);
    }
}

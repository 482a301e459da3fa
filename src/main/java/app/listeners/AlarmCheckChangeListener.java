/*
 * Forwards a row's checkbox toggle to the owning ListView as an item click, but only when the
 * change follows a real touch recorded in the shared adapter flag by AlarmTouchListener. The flag
 * is cleared on use, so each touch yields at most one click.
 */
package app.listeners;

import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.annotation.NonNull;

import net.zaldatec.new_video_alarm.ui.ActivityAlarm;

public final class AlarmCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final ActivityAlarm.AlarmAdapter holder;
    public final ViewGroup list;
    public final int position;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Changes made without a preceding touch, such as setChecked calls from code while rows
        // are bound, produce no click.
        if (this.holder.touched) {
            this.holder.touched = false;
            ((ListView) this.list).performItemClick(compoundButton, this.position, 2131296323L);
        }
    }

    public AlarmCheckChangeListener(@NonNull ActivityAlarm.AlarmAdapter holder, @NonNull ViewGroup list, int position) {
        this.holder = holder;
        this.list = list;
        this.position = position;
    }
}

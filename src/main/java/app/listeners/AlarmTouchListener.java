/*
 * Marks the shared adapter as touched on every touch event, so AlarmCheckChangeListener can tell
 * user toggles from changes made in code.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import net.zaldatec.new_video_alarm.ui.ActivityAlarm;

public final class AlarmTouchListener implements View.OnTouchListener {

    public final ActivityAlarm.AlarmAdapter holder;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        this.holder.touched = true;
        // trueを返すとonClickイベントが動作しないためfalseで返す
        return false;
    }

    public AlarmTouchListener(@NonNull ActivityAlarm.AlarmAdapter holder) {
        this.holder = holder;
    }
}

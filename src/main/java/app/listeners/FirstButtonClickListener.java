/*
 * On click, opens the developer market page through AlarmUtils, passing the activity and the first
 * entry of the label array.
 */
package app.listeners;

import android.view.View;

import androidx.annotation.NonNull;

import app.alarm.AlarmUtils;
import net.zaldatec.new_video_alarm.ui.ActivityAlarm;

public final class FirstButtonClickListener implements View.OnClickListener {

    public final ActivityAlarm activity;
    public final String[] labels;

    @Override
    public final void onClick(View v) {
        // labels must have at least one element, or this throws ArrayIndexOutOfBoundsException.
        AlarmUtils.openMarketDeveloper(this.activity, this.labels[0]);
    }

    public FirstButtonClickListener(@NonNull ActivityAlarm activity, @NonNull String[] labels) {
        this.activity = activity;
        this.labels = labels;
    }
}

/*
 * Turns a duration in seconds into a minutes-and-seconds display string.
 */
package app.time;

import android.annotation.SuppressLint;

public final class TimeFormatter {

    // Formats a number of seconds as m:ss
    @SuppressLint("DefaultLocale")
    public static final String formatTime(float timeInSeconds) {
        // Fractions are truncated and minutes never roll into hours: 125.7 gives "2:05", and 3725
        // gives "62:05".
        String timeString = String.format(
                "%d:%02d",
                new Object[]{(
                        (int) (timeInSeconds / 60)),
                        ((int) (timeInSeconds % 60))
                }
        );
        return timeString;
    }
}

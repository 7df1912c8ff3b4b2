/*
 * Turns a millisecond count into the clock string shown in the player's time labels.
 */
package com.mivorio.dev689882.app737204;

import java.util.Locale;

/** Player times as the controls show them. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(long millis) {
        // Truncates and never rounds: 3725000 ms is 3725 s, which is 1 hour, so the result is
        // "1:02:05"; 59999 ms gives "0:59".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

package com.dorvezo.sia;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values count as 0.
     */
    public static String formatTime(int ms) {
        // Truncates to whole seconds: 3723999 ms gives "1:02:03", 59999 gives "0:59".
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII in every locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

/*
 * Turns a millisecond count into minutes and zero-padded seconds for display.
 */
package com.mivorio.dev698257.app747228;

/**
 * Formats playing times.
 */
final class TimeFormatter {
    private TimeFormatter() {}

    /** Milliseconds as m:ss, e.g. 75000 gives 1:15. */
    static String format(int millis) {
        // Negatives clamp to 0 and partial seconds truncate, so 1999 gives 0:01; minutes never
        // roll into hours, so 3600000 gives 60:00.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

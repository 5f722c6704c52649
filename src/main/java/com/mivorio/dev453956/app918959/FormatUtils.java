package com.mivorio.dev453956.app918959;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Time and byte-size texts for the player and download displays.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    /** Seconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a "%1$s of %2$s" format with the two sizes. */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, progressBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills a "%1$s" format with the size. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Byte counts in KiB, so they fit a ProgressBar's int range; the ratio of two counts stays. */
    public static int scaleToInt(long bytes) {
        return (int) (bytes >> 10);
    }
}

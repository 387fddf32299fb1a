/*
 * Formats integers and byte counts in the locale of the given context's configuration. Sizes step
 * up through the units, dividing by 1024 each time, and the formatFileSize variants join the
 * number to its unit or return caller text for zero.
 */
package deep.super_.guardian.util;

import android.content.Context;

import deep.super_.guardian.app.ApplicationEx;

import java.util.Locale;

/**
 * Numbers and byte sizes in the digits of the app language.
 */
public class NumberFormatUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static String formatLocaleInteger(int value) {
        return String.format(locale(ApplicationEx.getInstance()), "%d", value);
    }

    /** {number, unit}; short gives one decimal, else two. */
    public static String[] formatSizeByteToArray(Context context, long bytes, boolean isShort) {
        double value = Math.max(bytes, 0);
        int unit = 0;
        // The unit changes at 1000 rather than 1024, so a number never shows four digits: 1,000
        // bytes gives 0.98KB with two decimals, or 1.0KB when short. TB is the last unit, so
        // larger values keep growing in TB.
        while (value >= 1000 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes print as a whole number; every larger unit gets decimals.
        String number = unit == 0 ? String.format(locale(context), "%d", (long) value)
                : String.format(locale(context), isShort ? "%.1f" : "%.2f", value);
        return new String[]{number, UNITS[unit]};
    }

    public static String formatFileSize(Context context, long bytes, boolean isShort) {
        String[] parts = formatSizeByteToArray(context, bytes, isShort);
        return parts[0] + parts[1];
    }

    /** zeroText[0], when given, stands for a size of zero or less. */
    public static String formatFileSize(Context context, long bytes, boolean isShort, String... zeroText) {
        if (bytes <= 0 && zeroText.length > 0) {
            return zeroText[0];
        }
        return formatFileSize(context, bytes, isShort);
    }
}

package deep.super_.guardian.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import deep.super_.guardian.app.ApplicationEx;

/**
 * Network rates, in bytes per second, as text with a unit, such as "1.5KB/s".
 */
public class SpeedFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    public static String speedToString(long bytesPerSecond) {
        return NumberFormatUtils.formatFileSize(ApplicationEx.getInstance(), bytesPerSecond, true) + "/s";
    }

    /** Whole units, rounded up, so that any traffic shows as at least 1B/s. */
    public static String speedToStringCeil(long bytesPerSecond) {
        double value = Math.max(bytesPerSecond, 0);
        int unit = 0;
        while (value >= 1000 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return NumberFormatUtils.formatLocaleInteger((int) Math.ceil(value)) + UNITS[unit] + "/s";
    }

    public static CharSequence speedToStringForColor(long bytesPerSecond, int colorRes) {
        SpannableString text = new SpannableString(speedToString(bytesPerSecond));
        text.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(colorRes)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}

package deep.super_.guardian.util;

import java.util.Locale;

/**
 * Display text for battery figures.
 */
public class FormatUtils {

    /** A current in mA, e.g. 123.4 gives "123 mA". */
    public static String powerFormat(double milliAmps) {
        return String.format(Locale.US, "%d mA", Math.round(milliAmps));
    }

    /** A share of the battery (0 to 1) with two decimals, e.g. 0.0125 gives "1.25%". */
    public static String drainFormat(double fraction) {
        return percentFormatPrecise(fraction, 2);
    }

    /** A fraction (0 to 1) as a whole percent, e.g. 0.256 gives "26%". */
    public static String percentFormat(double fraction) {
        return percentFormatPrecise(fraction, 0);
    }

    public static String percentFormatPrecise(double fraction, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f%%", fraction * 100);
    }
}

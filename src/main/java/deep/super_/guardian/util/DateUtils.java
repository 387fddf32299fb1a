package deep.super_.guardian.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times in the device's time zone and language.
 */
public class DateUtils {
    /** True when ms falls on the current calendar day, by the clock that stamps the times. */
    public static boolean isToday(long ms) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(ms);
        Calendar now = Calendar.getInstance();
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /** ms formatted with a SimpleDateFormat pattern, such as "HH:mm". */
    public static CharSequence formatTimeWithStyle(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }

    /** Today's day of the week, such as "Monday". */
    public static String getWeekString() {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date());
    }

    /** This month's name, such as "June". */
    public static String getMonthString() {
        return new SimpleDateFormat("MMMM", Locale.getDefault()).format(new Date());
    }

    public static int getDayInMonth(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /** A duration as {hours, minutes}, the minutes rounded down: 5,430,000 ms is {1, 30}. */
    public static long[] getHoursAndMinutes(long ms) {
        return new long[]{ms / 3600000L, ms % 3600000L / 60000L};
    }
}

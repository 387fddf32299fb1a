/*
 * Each report fires at most once per day, using day numbers stored in Prefs. A day is a whole UTC
 * day since the epoch, so the day changes at UTC midnight rather than local midnight.
 */
package deep.super_.guardian.log;

import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.util.StatisticsLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports daily activity and retention (days since the first start) through StatisticsLogger.
 */
public class Reporter {
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static void reportActivity() {
        long today = System.currentTimeMillis() / DAY;
        if (Prefs.getLong("report_activity_day", -1) != today) {
            Prefs.setLong("report_activity_day", today);
            StatisticsLogger.logEvent("activity");
        }
    }

    public static void reportRetention() {
        long today = System.currentTimeMillis() / DAY;
        long first = Prefs.getLong("report_first_day", -1);
        // The very first call stores today as the first day, so the first retention report sends
        // day 0.
        if (first < 0) {
            Prefs.setLong("report_first_day", today);
            first = today;
        }
        if (Prefs.getLong("report_retention_day", -1) != today) {
            Prefs.setLong("report_retention_day", today);
            Map<String, String> params = new HashMap<String, String>();
            // Example: with a first day of 19000 and today at 19007, this sends "7".
            params.put("day", String.valueOf(today - first));
            StatisticsLogger.logEvent("retention", params);
        }
    }
}

/*
 * All methods have empty bodies, so initialising, logging events, timed events and session calls
 * return at once without recording anything.
 */
package deep.super_.guardian.util;

import android.content.Context;

import java.util.Map;

public class StatisticsLogger {

    public static void initStatisticSys() {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> params) {
    }

    public static void logEvent(String eventId, boolean timed) {
    }

    public static void endTimedEvent(String eventId) {
    }

    public static void onStartSession(Context c) {
    }

    public static void onEndSession(Context c) {
    }
}

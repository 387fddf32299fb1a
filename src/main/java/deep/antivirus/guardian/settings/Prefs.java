package deep.antivirus.guardian.settings;

import android.content.SharedPreferences;

import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.model.pojo.RecordState;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed access to the global settings file, plus the in-memory lists of apps just boosted or
 * cooled.
 */
public class Prefs {
    /** The apps stopped by the last boost, by package. */
    public static final Map<String, RecordState> recordStates = new ConcurrentHashMap<String, RecordState>();
    /** The apps stopped by the last cooling. */
    public static final Set<String> cooledApps = ConcurrentHashMap.newKeySet();

    private static SharedPreferences prefs() {
        return ApplicationEx.getInstance().getGlobalSettingPreference();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** The used-memory percent that the last boost reached, within 30 minutes of it; else 0. */
    public static int getKeepBoostPromotion() {
        return System.currentTimeMillis() - getLong("last_boost_time", 0L) < 1800000 ? getInt("keep_boost_promotion", 0) : 0;
    }

    public static void setKeepBoostPromotion(int percent) {
        setInt("keep_boost_promotion", percent);
    }

    /** The temperature that the last cooling reached, within 30 minutes of it; else 0. */
    public static int getKeepTemperature() {
        return System.currentTimeMillis() - getLong("last_cooler_time", 0L) < 1800000 ? getInt("keep_temperature", 0) : 0;
    }

    public static void setKeepTemperature(int temperature) {
        setInt("keep_temperature", temperature);
    }
}

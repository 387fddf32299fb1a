/*
 * Stand-in for the app-locker library thirdparty.locker, which no registry serves: written for
 * this project from its callers. See README.md.
 */
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The locker's settings: a SharedPreferences file whose keys are the text of the string
 * resources passed in. Writes take effect on apply().
 */
public class LockerResources {
    private final Context context;
    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public LockerResources(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("locker_settings", Context.MODE_PRIVATE);
    }

    /** The stored text, or null when unset. */
    public String getString(int keyResId) {
        return preferences.getString(context.getString(keyResId), null);
    }

    public Long getLongOrNull(int keyResId) {
        String key = context.getString(keyResId);
        return preferences.contains(key) ? preferences.getLong(key, 0L) : null;
    }

    public LockerResources put(int keyResId, long value) {
        edit().putLong(context.getString(keyResId), value);
        return this;
    }

    public LockerResources put(int keyResId, String value) {
        return putString(keyResId, value);
    }

    /** Stores the text of the value resource. */
    public LockerResources putString(int keyResId, int valueResId) {
        return putString(keyResId, context.getString(valueResId));
    }

    public LockerResources putString(int keyResId, String value) {
        edit().putString(context.getString(keyResId), value);
        return this;
    }

    public void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    /** True when no password or pattern is stored for the lock type in use. */
    public boolean isCurrentPasswordEmpty() {
        LockOptions options = new LockOptions(context);
        String current = options.lockType == 1 ? options.password : options.lockType == 2 ? options.pattern : null;
        return current == null || current.length() == 0;
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }
}

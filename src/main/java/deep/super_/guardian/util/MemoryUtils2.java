package deep.super_.guardian.util;

import android.app.ActivityManager;
import android.content.Context;

import deep.super_.guardian.app.ApplicationEx;

/**
 * The device's RAM as the system reports it.
 */
public class MemoryUtils2 {

    private static ActivityManager.MemoryInfo info() {
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }

    /** Total RAM in bytes. */
    public static long total() {
        return info().totalMem;
    }

    /** Available RAM in bytes. */
    public static long available() {
        return info().availMem;
    }
}

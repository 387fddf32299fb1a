/*
 * Thin wrappers over android.util.Log; errors are logged with their full stack trace under
 * "guardian".
 */
package deep.super_.guardian.log;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(Throwable e) {
        Log.e("guardian", Log.getStackTraceString(e));
    }
}

/*
 * Shows toasts from any thread: on the main thread it shows one at once, otherwise it posts the
 * same call to the UI thread. The application context is used, so no activity is needed.
 */
package deep.super_.guardian.util;

import android.widget.Toast;

import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.task.TaskScheduler;

public class ToastUtils {
    public static void showToast(final int resId, final int duration) {
        if (TaskScheduler.isMainThread()) {
            Toast.makeText(ApplicationEx.getInstance(), ResourceUtils.getString(resId), duration).show();
        } else {
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The string is resolved when the posted task runs, not when showToast is
                    // called.
                    Toast.makeText(ApplicationEx.getInstance(), ResourceUtils.getString(resId), duration).show();
                }
            });
        }
    }

    public static void showToast(final String text, final int duration) {
        if (TaskScheduler.isMainThread()) {
            Toast.makeText(ApplicationEx.getInstance(), text, duration).show();
        } else {
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(ApplicationEx.getInstance(), text, duration).show();
                }
            });
        }
    }
}

package deep.antivirus.guardian.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

/**
 * The usage-access permission, which the app lock needs to see the app in front.
 */
public class PermissionUtils {

    /**
     * Whether the user has given this app usage access. The answer comes from AppOps whatever the
     * flag, which callers pass as true before asking and false on the answer.
     */
    public static boolean isStatAccessPermissionAllow(Context context, boolean beforeRequest) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /** Opens the usage-access settings; the answer comes back as request 4096. */
    public static void requestStatAccessPermission(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 4096);
    }
}

/*
 * Answers questions about installed packages through the application's PackageManager, each one
 * starting from an ApplicationInfo lookup by name in which a missing package becomes null. Icon
 * and label methods then choose between the system's value and a fallback the caller picks. The
 * state checks read ApplicationInfo flags, and the two screen methods open the system details or
 * uninstall page for a package as a new task, so the application context can start them.
 */
package deep.super_.guardian.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import deep.super_.guardian.app.ApplicationEx;

/**
 * Icon, label and state of installed packages, and the system pages for one package.
 */
public class PackageUtils {

    private static PackageManager pm() {
        return ApplicationEx.getInstance().getPackageManager();
    }

    /**
     * Flags 0 asks for no extra metadata. A package that is not installed gives null instead of
     * the exception, and each method here reads null as unknown.
     */
    private static ApplicationInfo appInfo(String pkg) {
        try {
            return pm().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Drawable getPackageIcon(String pkg) {
        return getPackageIcon(pkg, true);
    }

    /** With useDefault false, an unknown package gives null instead of the default icon. */
    public static Drawable getPackageIcon(String pkg, boolean useDefault) {
        ApplicationInfo info = appInfo(pkg);
        if (info != null) {
            return pm().getApplicationIcon(info);
        }
        return useDefault ? ResourceUtils.getDefaultIcon() : null;
    }

    public static Bitmap getPackageBitmapIcon(String pkg) {
        Drawable icon = getPackageIcon(pkg);
        // An icon that already wraps a bitmap is returned as it is; any other drawable is drawn
        // onto a new bitmap.
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // A drawable with no intrinsic size, such as a plain colour, reports -1, so 48dp is used
        // for that side.
        int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : ScreenUtils.dp2Px(48);
        int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : ScreenUtils.dp2Px(48);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, w, h);
        icon.draw(canvas);
        return bitmap;
    }

    public static String getNameByPackage(String pkg) {
        return getNameByPackage(pkg, pkg);
    }

    /** With usePackage false, a package without a label gives null instead of its name. */
    public static String getNameByPackage(String pkg, boolean usePackage) {
        return getNameByPackage(pkg, usePackage ? pkg : null);
    }

    /**
     * A label that is missing or empty yields the fallback, which may be null; the one-argument
     * form passes the package name itself.
     */
    public static String getNameByPackage(String pkg, String fallback) {
        ApplicationInfo info = appInfo(pkg);
        CharSequence label = info == null ? null : pm().getApplicationLabel(info);
        return label == null || label.length() == 0 ? fallback : label.toString();
    }

    /** True for a package that is not installed or was force-stopped and has not run since. */
    public static boolean isPackageStopped(String pkg) {
        ApplicationInfo info = appInfo(pkg);
        // A package that is missing counts as stopped as well, so this check and isAppInstalled
        // are not simple opposites.
        return info == null || (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    public static boolean isAppInstalled(String pkg) {
        return appInfo(pkg) != null;
    }

    public static boolean isSystemApp(String pkg) {
        ApplicationInfo info = appInfo(pkg);
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static void showInstalledAppDetails(String pkg) {
        // The package: URI is the form that both the details and the uninstall screens take.
        start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)));
    }

    public static void showUninstallActivity(String pkg) {
        start(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", pkg, null)));
    }

    private static void start(Intent intent) {
        // NEW_TASK is needed because the application context starts the screen, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }
}

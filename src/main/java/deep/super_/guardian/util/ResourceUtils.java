/*
 * Each method resolves through the ApplicationEx singleton, so callers need no Context of their
 * own.
 */
package deep.super_.guardian.util;

import android.graphics.drawable.Drawable;

import deep.super_.guardian.app.ApplicationEx;

/**
 * Resources through the application context, so it works without a screen.
 */
public class ResourceUtils {
    public static String getString(int id) {
        return ApplicationEx.getInstance().getResources().getString(id);
    }

    public static int getColor(int id) {
        return ApplicationEx.getInstance().getResources().getColor(id);
    }

    public static Drawable getDrawable(int id) {
        return ApplicationEx.getInstance().getResources().getDrawable(id);
    }

    /**
     * The platform's generic app icon, which PackageUtils returns for a package it cannot find.
     */
    public static Drawable getDefaultIcon() {
        return ApplicationEx.getInstance().getPackageManager().getDefaultActivityIcon();
    }
}

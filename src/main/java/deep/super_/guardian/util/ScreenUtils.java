/*
 * Reads display metrics and configuration from the application's resources, and sizes storage with
 * StatFs: internal storage from the data directory, removable storage through StorageUtils. The
 * percent methods pass a total and a free figure to usedPercent. storagePercent adds both volumes
 * before dividing, so the larger volume weighs more in the result.
 */
package deep.super_.guardian.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import deep.super_.guardian.app.ApplicationEx;

import java.util.List;

/**
 * Screen metrics and the used share of internal storage (rom) and removable storage (sdcard).
 */
public class ScreenUtils {

    private static DisplayMetrics metrics() {
        return ApplicationEx.getInstance().getResources().getDisplayMetrics();
    }

    public static int dp2Px(int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 1.75 is 17.5,
        // which gives 18.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics()) + 0.5f);
    }

    public static float px2Dp(float px) {
        return px / metrics().density;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static boolean isScreenLandscap() {
        return ApplicationEx.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) ApplicationEx.getInstance().getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    public static long getTotalRomSize() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        // Block count times block size gives bytes; the long getters keep a large volume from
        // overflowing an int.
        return fs.getBlockCountLong() * fs.getBlockSizeLong();
    }

    public static long getAvailableRomSize() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
    }

    public static long getExternalSDCardTotalSize() {
        return StorageUtils.getExternalStorageTotalSize(ApplicationEx.getInstance());
    }

    /**
     * Sums the free space over every external path; a path that StatFs cannot open adds nothing,
     * so the sum covers only readable volumes.
     */
    public static long getExternalSDCardFressSize() {
        long free = 0;
        List<String> paths = StorageUtils.getExternalStoragePaths(ApplicationEx.getInstance());
        for (String path : paths) {
            try {
                StatFs fs = new StatFs(path);
                free += fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
            } catch (Exception e) {
                // an unreadable volume adds nothing
            }
        }
        return free;
    }

    /** The used percent of internal and removable storage together. */
    public static double storagePercent() {
        long total = getTotalRomSize() + getExternalSDCardTotalSize();
        long free = getAvailableRomSize() + getExternalSDCardFressSize();
        return usedPercent(total, free);
    }

    public static double romPercent() {
        return usedPercent(getTotalRomSize(), getAvailableRomSize());
    }

    public static double sdcardPercent() {
        return usedPercent(getExternalSDCardTotalSize(), getExternalSDCardFressSize());
    }

    private static double usedPercent(long total, long free) {
        // A total of zero, as with no card, gives 0 instead of NaN. For example, a total of 64GB
        // with 16GB free gives 75.0.
        return total <= 0 ? 0 : (total - free) * 100.0 / total;
    }
}

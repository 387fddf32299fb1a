package deep.super_.guardian.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import deep.super_.guardian.app.ApplicationEx;

import java.io.BufferedReader;
import java.io.FileReader;

public class MemoryUtils {

    /** The memory (PSS) of one process in bytes; 0 when the process is gone. */
    public static long getMemorySizebyPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
        if (infos == null || infos.length == 0 || infos[0] == null) {
            return 0;
        }
        return infos[0].getTotalPss() * 1024L;
    }

    public static void goHomeLauncher() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(home);
    }

    /*
     * The device's RAM as the system reports it: from the ActivityManager, or from /proc/meminfo
     * where the ActivityManager reports none.
     */
    private static ActivityManager.MemoryInfo info() {
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }

    /** Total RAM in bytes. */
    public static long total() {
        long total = info().totalMem;
        return total != 0 ? total : meminfo("MemTotal:");
    }

    /** Available RAM in bytes. */
    public static long available() {
        ActivityManager.MemoryInfo info = info();
        return info.totalMem != 0 ? info.availMem : meminfo("MemAvailable:");
    }

    /** A line of /proc/meminfo in bytes, 0 when it cannot be read. */
    private static long meminfo(String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith(key)) {
                    return Long.parseLong(line.substring(key.length()).replace("kB", "").trim()) * 1024;
                }
            }
        } catch (Exception e) {
            // no meminfo on this system
        }
        return 0;
    }
}

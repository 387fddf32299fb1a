package deep.super_.guardian.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.model.pojo.AppItem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CPU use of the running apps. The processes come from ActivityManager; their CPU ticks from
 * /proc/PID/stat and the whole machine's from /proc/stat, read twice SAMPLE_MS apart, so a
 * percent is a share of all the CPU time that passed. A process whose /proc entry cannot be read
 * counts 0. AppItem.cpuUsage holds the percent. The calls block for SAMPLE_MS: run them off the
 * UI thread.
 */
public class CpuUsage {
    private static final long SAMPLE_MS = 500;

    /** The package's processes together (its main process's pid), or null when none runs. */
    public static AppItem getRealTimeCpuInfoForName(String pkg) {
        for (AppItem item : sample(false)) {
            if (item.packageName.equals(pkg)) {
                return item;
            }
        }
        return null;
    }

    /** The pid of the package's main process, or -1 when none runs. */
    public static int getPid(String pkg) {
        AppItem item = group(runningProcesses(), false, new HashMap<String, List<Integer>>()).get(pkg);
        return item == null ? -1 : item.pid;
    }

    /**
     * One item per package, the busiest first, at most max. appOnly drops the system's own
     * processes (uids below FIRST_APPLICATION_UID).
     */
    public static List<AppItem> getRealTimeCpuUsageList(int max, boolean appOnly) {
        ArrayList<AppItem> items = sample(appOnly);
        Collections.sort(items, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem lhs, AppItem rhs) {
                return rhs.cpuUsage - lhs.cpuUsage;
            }
        });
        while (items.size() > max) {
            items.remove(items.size() - 1);
        }
        return items;
    }

    /** The whole machine's CPU use in percent, from /proc/stat; 0 where it cannot be read. */
    public static int getRealTimeCpuInfoWithFilter() {
        long[] before = readCpuTicks();
        sleep();
        long[] after = readCpuTicks();
        if (before == null || after == null || after[0] <= before[0]) {
            return 0;
        }
        long busy = (after[0] - after[1]) - (before[0] - before[1]);
        return (int) (busy * 100 / (after[0] - before[0]));
    }

    private static ArrayList<AppItem> sample(boolean appOnly) {
        Map<String, List<Integer>> pids = new LinkedHashMap<String, List<Integer>>();
        Map<String, AppItem> apps = group(runningProcesses(), appOnly, pids);
        Map<String, Long> start = new HashMap<String, Long>();
        for (String pkg : apps.keySet()) {
            start.put(pkg, packageTicks(pids.get(pkg)));
        }
        long[] before = readCpuTicks();
        sleep();
        long[] after = readCpuTicks();
        long total = before == null || after == null ? 0 : after[0] - before[0];
        for (AppItem item : apps.values()) {
            long used = packageTicks(pids.get(item.packageName)) - start.get(item.packageName);
            item.cpuUsage = total > 0 && used > 0 ? (int) Math.round(used * 100.0 / total) : 0;
        }
        return new ArrayList<AppItem>(apps.values());
    }

    /** One item per package; its pid is the process named after the package, else the first. */
    private static Map<String, AppItem> group(List<ActivityManager.RunningAppProcessInfo> processes, boolean appOnly,
                                              Map<String, List<Integer>> pids) {
        Map<String, AppItem> apps = new LinkedHashMap<String, AppItem>();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (appOnly && info.uid < Process.FIRST_APPLICATION_UID) {
                continue;
            }
            String pkg = info.pkgList != null && info.pkgList.length > 0 ? info.pkgList[0] : info.processName.split(":")[0];
            AppItem item = apps.get(pkg);
            if (item == null) {
                item = new AppItem();
                item.packageName = pkg;
                item.pid = info.pid;
                apps.put(pkg, item);
                pids.put(pkg, new ArrayList<Integer>());
            } else if (pkg.equals(info.processName)) {
                item.pid = info.pid;
            }
            pids.get(pkg).add(info.pid);
        }
        return apps;
    }

    private static List<ActivityManager.RunningAppProcessInfo> runningProcesses() {
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        return processes == null ? new ArrayList<ActivityManager.RunningAppProcessInfo>() : processes;
    }

    private static long packageTicks(List<Integer> pids) {
        long sum = 0;
        for (int pid : pids) {
            String line = readLine("/proc/" + pid + "/stat");
            if (line != null) {
                // utime and stime are fields 14 and 15; the name in parentheses may hold spaces.
                String[] f = line.substring(line.lastIndexOf(')') + 2).split("\\s+");
                sum += Long.parseLong(f[11]) + Long.parseLong(f[12]);
            }
        }
        return sum;
    }

    /** {all ticks, idle ticks} from the first line of /proc/stat, or null. */
    private static long[] readCpuTicks() {
        String line = readLine("/proc/stat");
        if (line == null || !line.startsWith("cpu ")) {
            return null;
        }
        String[] f = line.trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < f.length && i <= 8; i++) {
            total += Long.parseLong(f[i]);
        }
        return new long[]{total, Long.parseLong(f[4]) + Long.parseLong(f[5])};
    }

    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(SAMPLE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Stand-in for the junk scan engine (com.garbage), outside code that no registry serves: a small
 * scanner written for this project. See README.md.
 */
package com.garbage.api;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Scans for junk in five sections: 1 big files, 2 ad folders, 3 .apk files, 4 cache folders and
 * 5 the running apps, kept in one entry whose memoryJunkList lists them. Each scan gets a new
 * version, which every callback carries. The results stay as a cache for CACHE_SPAN, or until the
 * next scan.
 */
public class JunkScanManager {
    private static final int BIG_FILES = 1, AD_JUNK = 2, USELESS_APKS = 3, CACHES = 4, MEMORY = 5;
    /** A file of this size or more that no other rule takes is a big file. */
    private static final long BIG_FILE_SIZE = 10L * 1024 * 1024;
    /** JunkListModel.mJunkType of a cache folder. */
    public static final int TYPE_CACHE = 10;
    /** How long a cache stays valid: JunkCleanActivity's two hours in which a clean is recent. */
    private static final long CACHE_SPAN = 2 * 60 * 60 * 1000L;
    /** A folder name with "ad" or "ads" as a word: "ads", ".ad", "ad_cache", "google-ads". */
    private static final Pattern AD_FOLDER = Pattern.compile("(.*[^a-z])?ads?([^a-z].*)?");
    private static final int START = 0, PATH = 1, UPDATE = 2, SECTION_END = 3, INTERRUPTED = 4, END = 5;

    private static JunkScanManager instance;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SparseArray<List<ItemNode<JunkListModel>>> sections = new SparseArray<List<ItemNode<JunkListModel>>>();
    private Context context;
    private volatile int scanVersion;
    private volatile int stoppedVersion;
    private volatile JunkScanManagerListener listener;
    private boolean cacheValid;
    /** SystemClock.elapsedRealtime() when the cache was made. */
    private long cacheTime;

    public static synchronized JunkScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkScanManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public int getScanVersion() {
        return scanVersion;
    }

    /** True for CACHE_SPAN after a scan ran to its end, or after the caller stored its data. */
    public synchronized boolean hasValidCache() {
        return cacheValid && SystemClock.elapsedRealtime() - cacheTime < CACHE_SPAN;
    }

    /** A copy of the section's list; the entries in it, with their check marks, are shared. */
    public synchronized List<ItemNode<JunkListModel>> getSectionJunkData(int sectionId) {
        return new ArrayList<ItemNode<JunkListModel>>(section(sectionId));
    }

    public synchronized long getSectionJunkSize(int sectionId) {
        long size = 0;
        for (ItemNode<JunkListModel> item : section(sectionId)) {
            size += item.getContent().size;
        }
        return size;
    }

    public synchronized long getTotalJunkSize() {
        long size = 0;
        for (int id = BIG_FILES; id <= MEMORY; id++) {
            size += getSectionJunkSize(id);
        }
        return size;
    }

    public synchronized void clearJunkCacheInfo() {
        sections.clear();
        cacheValid = false;
    }

    /** Stores the caller's list for the section as the cached result. */
    public synchronized void setSectionData(int sectionId, List<ItemNode<JunkListModel>> items) {
        sections.put(sectionId, new ArrayList<ItemNode<JunkListModel>>(items));
        cacheValid = true;
        cacheTime = SystemClock.elapsedRealtime();
    }

    /**
     * Starts a new scan version on a worker thread: the running apps, the app's own cache folder,
     * then all of external storage. This engine reads no flags: it always scans every section.
     */
    public void startScan(int scanFlags, JunkScanManagerListener listener) {
        final int version;
        synchronized (this) {
            version = ++scanVersion;
            this.listener = listener;
            sections.clear();
            cacheValid = false;
            // The memory section always holds its one entry, empty until the apps are read.
            JunkListModel apps = new JunkListModel();
            apps.memoryJunkList = new ArrayList<JunkRunningAppInfo>();
            section(MEMORY).add(new ItemNode<JunkListModel>(apps));
        }
        final Context context = this.context;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                scan(context, version);
            }
        });
    }

    /** Stops the running scan, which still ends with onScanInterrupted and onScanEnd. */
    public synchronized void stopAllJob() {
        stoppedVersion = scanVersion;
    }

    /** Stops the scan and drops its listener, if the listener is owner. */
    synchronized void release(Object owner) {
        if (listener == owner) {
            listener = null;
            stoppedVersion = scanVersion;
        }
    }

    private void scan(Context context, int version) {
        report(START, version, 0, null);
        try {
            scanRunningApps(context, version);
            report(SECTION_END, version, MEMORY, null);
            add(version, CACHES, entry(context.getCacheDir(), label(context, context.getPackageName(), null),
                    context.getPackageName(), TYPE_CACHE));
            walk(context, Environment.getExternalStorageDirectory(), version);
        } finally {
            boolean interrupted;
            synchronized (this) {
                interrupted = cancelled(version);
                cacheValid |= !interrupted;
                if (!interrupted) {
                    cacheTime = SystemClock.elapsedRealtime();
                }
            }
            for (int id = BIG_FILES; id <= CACHES && !interrupted; id++) {
                report(SECTION_END, version, id, null);
            }
            if (interrupted) {
                report(INTERRUPTED, version, 0, null);
            }
            report(END, version, 0, null);
        }
    }

    /** Sorts each entry under dir by the section rules, and goes on into the other folders. */
    private void walk(Context context, File dir, int version) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (cancelled(version)) {
                return;
            }
            report(PATH, version, 0, file.getPath());
            // Names with dots, such as the package folders in Android/data, are not ad or cache names.
            String name = file.getName().toLowerCase(Locale.US).replaceFirst("^\\.+", "");
            boolean plain = name.indexOf('.') < 0;
            if (file.isDirectory()) {
                if (isLink(dir, file)) {
                    continue;
                }
                if (plain && AD_FOLDER.matcher(name).matches()) {
                    add(version, AD_JUNK, entry(file, file.getName(), null, 0));
                } else if (plain && name.endsWith("cache")) {
                    String owner = ownerPackage(file);
                    add(version, CACHES, entry(file, label(context, owner, dir.getName()), owner, TYPE_CACHE));
                } else {
                    walk(context, file, version);
                }
            } else if (name.endsWith(".apk")) {
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                add(version, USELESS_APKS, entry(file, file.getName(), info == null ? null : info.packageName, 0));
            } else if (file.length() >= BIG_FILE_SIZE) {
                add(version, BIG_FILES, entry(file, file.getName(), null, 0));
            }
        }
    }

    /**
     * Replaces the memory entry with the running apps but this one and the system apps, each with
     * its memory use.
     */
    private void scanRunningApps(Context context, int version) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        Map<String, JunkRunningAppInfo> apps = new LinkedHashMap<String, JunkRunningAppInfo>();
        if (processes != null && !processes.isEmpty()) {
            int[] pids = new int[processes.size()];
            for (int i = 0; i < pids.length; i++) {
                pids[i] = processes.get(i).pid;
            }
            Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(pids);
            for (int i = 0; i < pids.length; i++) {
                RunningAppProcessInfo process = processes.get(i);
                String pkg = process.pkgList != null && process.pkgList.length > 0
                        ? process.pkgList[0] : process.processName.split(":")[0];
                if (pkg.equals(context.getPackageName()) || isSystemApp(context, pkg)) {
                    continue;
                }
                JunkRunningAppInfo app = apps.get(pkg);
                if (app == null) {
                    app = new JunkRunningAppInfo();
                    app.packageName = pkg;
                    apps.put(pkg, app);
                }
                if (memory != null && i < memory.length && memory[i] != null) {
                    app.memorySize += memory[i].getTotalPss() * 1024L;
                }
            }
        }
        JunkListModel junk = new JunkListModel();
        junk.memoryJunkList = new ArrayList<JunkRunningAppInfo>(apps.values());
        for (JunkRunningAppInfo app : junk.memoryJunkList) {
            junk.size += app.memorySize;
        }
        synchronized (this) {
            if (cancelled(version)) {
                return;
            }
            section(MEMORY).clear();
            section(MEMORY).add(new ItemNode<JunkListModel>(junk));
        }
        report(UPDATE, version, MEMORY, null);
    }

    /** Adds a non-empty entry to the section, unless its scan was stopped or replaced. */
    private void add(int version, int sectionId, ItemNode<JunkListModel> item) {
        if (item.getContent().size <= 0) {
            return;
        }
        synchronized (this) {
            if (cancelled(version)) {
                return;
            }
            section(sectionId).add(item);
        }
        report(UPDATE, version, sectionId, null);
    }

    private boolean cancelled(int version) {
        return version != scanVersion || version == stoppedVersion;
    }

    private List<ItemNode<JunkListModel>> section(int sectionId) {
        List<ItemNode<JunkListModel>> list = sections.get(sectionId);
        if (list == null) {
            list = new ArrayList<ItemNode<JunkListModel>>();
            sections.put(sectionId, list);
        }
        return list;
    }

    /** Calls the listener on the UI thread, if it is still there when the call runs. */
    private void report(final int event, final int version, final int sectionId, final String path) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                JunkScanManagerListener l = listener;
                if (l == null) {
                    return;
                }
                switch (event) {
                    case START: l.onScanStart(version); break;
                    case PATH: l.onSucScanOnePath(version, path); break;
                    case UPDATE: l.onJunkDataUpdate(version, sectionId); break;
                    case SECTION_END: l.onScanSectionEnd(version, sectionId); break;
                    case INTERRUPTED: l.onScanInterrupted(version); break;
                    default: l.onScanEnd(version);
                }
            }
        });
    }

    private static ItemNode<JunkListModel> entry(File file, String appName, String packageName, int type) {
        JunkListModel junk = new JunkListModel();
        junk.path = file.getPath();
        junk.appName = appName;
        junk.packageName = packageName;
        junk.mJunkType = type;
        junk.size = sizeOf(file);
        return new ItemNode<JunkListModel>(junk);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            if (!child.isDirectory() || !isLink(file, child)) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /** True when file, an entry of dir, is a link, which the scan and the clean do not follow. */
    static boolean isLink(File dir, File file) {
        try {
            return !file.getCanonicalFile().equals(new File(dir.getCanonicalFile(), file.getName()));
        } catch (IOException e) {
            return true;
        }
    }

    /** True when the package has FLAG_SYSTEM: such apps are neither listed nor stopped. */
    private static boolean isSystemApp(Context context, String packageName) {
        try {
            return (context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The package of a folder under Android/data/&lt;package&gt;/, else null. */
    private static String ownerPackage(File folder) {
        String path = folder.getPath();
        int start = path.indexOf("/Android/data/");
        if (start < 0) {
            return null;
        }
        String rest = path.substring(start + "/Android/data/".length());
        return rest.indexOf('/') < 0 ? null : rest.substring(0, rest.indexOf('/'));
    }

    /** The app's label, or the package, or fallback when there is no package. */
    private static String label(Context context, String packageName, String fallback) {
        if (packageName == null) {
            return fallback;
        }
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}

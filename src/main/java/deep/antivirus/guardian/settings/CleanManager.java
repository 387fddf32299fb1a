/*
 * Builds one record per running package from the ActivityManager's process list, leaving out this
 * app and, on request, whitelisted and system apps, and then stops a given list of such records on
 * a background task while reporting to a callback on the UI thread. The singleton keeps no state
 * of its own; each call asks the ActivityManager afresh through the application context.
 * doMemoryClean relies on the fields that getCanCleanList fills: name is the package it stops and
 * timestamp is passed on as the bytes freed.
 */
package deep.antivirus.guardian.settings;

import android.app.ActivityManager;
import android.content.Context;

import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.data.whitelist.PackageWhitelist;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.pojo.RecordState;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.MemoryUtils;
import deep.super_.guardian.util.PackageUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the running apps that may be stopped and stops them through the ActivityManager.
 */
public class CleanManager {
    private static final CleanManager instance = new CleanManager();

    /** Called on the UI thread: onCleanStart once, onClean per app, then onCleanFinish. */
    public interface CleanCallback {
        void onCleanStart();

        void onClean(String pkg, long bytesFreed);

        void onCleanFinish();
    }

    public static CleanManager getInstance() {
        return instance;
    }

    private ActivityManager activityManager() {
        return (ActivityManager) ApplicationEx.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * One entry per running package other than this app: name is the package, count the pid of
     * its first process and timestamp the memory of all its processes in bytes (0 when unknown).
     */
    public ArrayList<RecordState> getCanCleanList(boolean skipSystemApps, boolean skipWhitelisted) {
        Context context = ApplicationEx.getInstance();
        // The LinkedHashMap merges a package that runs in several processes into one entry and
        // keeps packages in the order their first process appears.
        Map<String, RecordState> states = new LinkedHashMap<String, RecordState>();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager().getRunningAppProcesses();
        // getRunningAppProcesses may return null, which gives an empty list rather than an
        // exception.
        if (processes == null) {
            return new ArrayList<RecordState>();
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pkgList == null) {
                continue;
            }
            // Memory is read once per process and added in full to each package the process lists,
            // so a 30 MB process shared by packages A and B counts 30 MB toward each.
            long memory = MemoryUtils.getMemorySizebyPid(context, process.pid);
            for (String pkg : process.pkgList) {
                if (pkg.equals(context.getPackageName())
                        || (skipWhitelisted && PackageWhitelist.packages.contains(pkg))
                        || (skipSystemApps && PackageUtils.isSystemApp(pkg))) {
                    continue;
                }
                RecordState state = states.get(pkg);
                // Only a package's first process sets the pid; later ones only add memory, so
                // processes 200 (10 MB) and 201 (5 MB) of one package give count 200 and timestamp
                // 15 MB.
                if (state == null) {
                    state = new RecordState();
                    state.name = pkg;
                    state.count = process.pid;
                    states.put(pkg, state);
                }
                state.timestamp += memory;
            }
        }
        return new ArrayList<RecordState>(states.values());
    }

    /**
     * Stops the apps one at a time off the UI thread, waiting perItemDelayMs after each, and
     * reports each one with the memory it held.
     */
    public void doMemoryClean(final CleanCallback callback, final ArrayList<RecordState> items, final int perItemDelayMs) {
        // The whole loop runs in one background task, so the sleeps between apps never block the
        // UI thread.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCleanStart();
                    }
                });
                ActivityManager am = activityManager();
                for (final RecordState item : items) {
                    try {
                        // A failed stop, such as a SecurityException, is logged and skipped; the
                        // app is still reported through onClean below.
                        am.killBackgroundProcesses(item.name);
                    } catch (RuntimeException e) {
                        Logger.error(e);
                    }
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The bytes reported are the memory measured when the list was built,
                            // not a reading taken after the stop.
                            callback.onClean(item.name, item.timestamp);
                        }
                    });
                    // A delay of zero or less stops the apps back to back.
                    if (perItemDelayMs > 0) {
                        try {
                            Thread.sleep(perItemDelayMs);
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop early: the remaining apps are never
                            // reported, but onCleanFinish is still posted.
                            break;
                        }
                    }
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCleanFinish();
                    }
                });
            }
        });
    }
}

/*
 * Lazily created singleton whose constructor starts the foreground watch every 500 ms, so the
 * first getInstance call is what starts watching. The recommendation gathers packages that handle
 * several kinds of intents on a background task and delivers them on the UI thread.
 * foregroundPackage and lastEventTime hold the watch's state and are touched only by
 * checkForeground.
 */
package deep.antivirus.guardian.settings;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import de.greenrobot.event.EventBus;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.model.event.LockEvent;
import deep.super_.guardian.model.store.LockerAppStore;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.LayoutSizes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app lock's background work: it recommends the installed apps worth locking, and it watches
 * the app in front, posting LockEvent each time another app comes to the front (the lock overlay
 * covers it when it is locked and uncovers the screen otherwise).
 */
public class LockerAppManager {

    public interface LockerListCallback {
        void onResult(Object result);
    }

    private static final long WATCH_PERIOD_MS = 500;
    private static LockerAppManager instance;
    private String foregroundPackage;
    /**
     * Starting at construction time means usage events from before the manager existed are never
     * reported.
     */
    private long lastEventTime = System.currentTimeMillis();

    public static synchronized LockerAppManager getInstance() {
        if (instance == null) {
            instance = new LockerAppManager();
        }
        return instance;
    }

    private LockerAppManager() {
        // The first check runs one period after construction, then every period.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(WATCH_PERIOD_MS, WATCH_PERIOD_MS, new Runnable() {
            @Override
            public void run() {
                checkForeground();
            }
        });
    }

    /**
     * Hands the callback, on the UI thread, the launchable apps that hold messages, pictures,
     * mail or contacts, or that are social apps, and that the lock screen lists as recommended
     * (LayoutSizes.systemPackages); without the ones already locked when asked.
     */
    public void getShouldAppLockerList(final boolean excludeLocked, final LockerListCallback callback) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // The search runs off the UI thread; the callback receives the List of package
                // names as an Object.
                final List<String> apps = findAppsWorthLocking(excludeLocked);
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(apps);
                    }
                });
            }
        });
    }

    private List<String> findAppsWorthLocking(boolean excludeLocked) {
        Context context = ApplicationEx.getInstance();
        PackageManager pm = context.getPackageManager();
        Intent[] kinds = {
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")),
                new Intent(Intent.ACTION_VIEW).setType("image/*"),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MESSAGING),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_EMAIL),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CONTACTS)};
        // The LinkedHashSet drops a package that matches several intents and keeps the order of
        // discovery.
        Set<String> packages = new LinkedHashSet<String>();
        for (Intent kind : kinds) {
            for (ResolveInfo info : pm.queryIntentActivities(kind, 0)) {
                packages.add(info.activityInfo.packageName);
            }
        }
        // ApplicationInfo.category exists only from API 26, so the social and image categories are
        // added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (ApplicationInfo app : pm.getInstalledApplications(0)) {
                if (app.category == ApplicationInfo.CATEGORY_SOCIAL || app.category == ApplicationInfo.CATEGORY_IMAGE) {
                    packages.add(app.packageName);
                }
            }
        }
        // The filter runs after every source is gathered, so a package absent from systemPackages
        // is dropped whatever it matched.
        packages.retainAll(LayoutSizes.systemPackages);
        if (excludeLocked) {
            // The locked list is read at the time of this call, not when the request was made.
            packages.removeAll(LockerAppStore.getLockerAppList());
        }
        List<String> apps = new ArrayList<String>();
        for (String packageName : packages) {
            // Packages with no launch intent are left out.
            if (pm.getLaunchIntentForPackage(packageName) != null) {
                apps.add(packageName);
            }
        }
        return apps;
    }

    /** Reads the usage events since the last app change; empty without usage access. */
    private void checkForeground() {
        UsageStatsManager usage = (UsageStatsManager) ApplicationEx.getInstance().getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // The window starts at the last foreground event seen but never more than 60 s back; after
        // five minutes with no change it covers only the last minute.
        UsageEvents events = usage.queryEvents(Math.max(lastEventTime, now - 60000), now);
        // One Event object is reused and refilled for each event read.
        UsageEvents.Event event = new UsageEvents.Event();
        String front = null;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // A strict comparison skips an event already taken; the last newer event in the batch
            // wins because the loop keeps reading.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() > lastEventTime) {
                lastEventTime = event.getTimeStamp();
                front = event.getPackageName();
            }
        }
        // Only a change is posted: switching A to B and back to A within one period leaves front
        // as A, equal to the stored package, so nothing is posted.
        if (front != null && !front.equals(foregroundPackage)) {
            foregroundPackage = front;
            EventBus.getDefault().post(new LockEvent(front));
        }
    }
}

package deep.antivirus.guardian.settings;

import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.model.event.NetworkSpeedEvent;
import deep.super_.guardian.model.pojo.AppRecord;
import deep.super_.guardian.model.pojo.NetworkSample;
import deep.super_.guardian.model.pojo.TrafficStats;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.SpeedFormatter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * While started, reads the byte counters that android.net.TrafficStats reports, for each installed
 * app's uid and for the whole device, once a second. From the change since the previous reading it
 * keeps, and posts as a NetworkSpeedEvent, the rates of the apps that had traffic (busiest first;
 * path is the package, size the download and modified the upload rate) and the total rates, all in
 * bytes per second.
 */
public class NetworkSpeedMonitor {
    private static final long INTERVAL_MS = 1000;
    private static NetworkSpeedMonitor instance;

    private final Runnable sampleTask = new Runnable() {
        @Override
        public void run() {
            sample();
        }
    };
    private boolean started;
    private TrafficStats lastApps;
    private NetworkSample lastTotal;
    private long lastTime;
    private ArrayList<AppRecord> showList = new ArrayList<AppRecord>();
    private long uploadSpeed;
    private long downloadSpeed;

    public static synchronized NetworkSpeedMonitor instance() {
        if (instance == null) {
            instance = new NetworkSpeedMonitor();
        }
        return instance;
    }

    public synchronized void startMonitor() {
        if (!started) {
            started = true;
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, INTERVAL_MS, sampleTask);
        }
    }

    public synchronized void stopMonitor() {
        if (started) {
            started = false;
            TaskScheduler.removeScheduledTask(sampleTask);
            lastApps = null;
            // A stopped monitor hands out no old rates, and the screens that show them drop them.
            showList = new ArrayList<AppRecord>();
            uploadSpeed = downloadSpeed = 0;
            EventBus.getDefault().post(new NetworkSpeedEvent(new ArrayList<AppRecord>(), 0, 0));
        }
    }

    public synchronized ArrayList<AppRecord> getShowList() {
        return new ArrayList<AppRecord>(showList);
    }

    /** {upload, download}, the total rates as text. */
    public synchronized String[] getTotalNetworkSpeedString() {
        return new String[]{SpeedFormatter.speedToString(uploadSpeed), SpeedFormatter.speedToString(downloadSpeed)};
    }

    /** One reading; from the second one on, the rates since the one before are posted. */
    void sample() {
        long time = SystemClock.elapsedRealtime();
        TrafficStats apps = new TrafficStats();
        Set<Integer> uids = new HashSet<Integer>();
        for (ApplicationInfo app : ApplicationEx.getInstance().getPackageManager().getInstalledApplications(0)) {
            // Apps that share a uid share its counters: they are counted once.
            if (!uids.add(app.uid)) {
                continue;
            }
            long rx = android.net.TrafficStats.getUidRxBytes(app.uid);
            long tx = android.net.TrafficStats.getUidTxBytes(app.uid);
            if (rx >= 0 || tx >= 0) {
                apps.add(new NetworkSample(app.packageName, Math.max(rx, 0), Math.max(tx, 0)));
            }
        }
        NetworkSample total = new NetworkSample(null, android.net.TrafficStats.getTotalRxBytes(), android.net.TrafficStats.getTotalTxBytes());
        NetworkSpeedEvent event = null;
        synchronized (this) {
            if (lastApps != null && time > lastTime) {
                apps.setDuration(time - lastTime);
                Map<String, NetworkSample> before = new HashMap<String, NetworkSample>();
                for (NetworkSample sample : lastApps.samples) {
                    before.put(sample.name, sample);
                }
                ArrayList<AppRecord> list = new ArrayList<AppRecord>();
                for (NetworkSample sample : apps.samples) {
                    NetworkSample old = before.get(sample.name);
                    if (old != null) {
                        long down = rate(old.rxBytes, sample.rxBytes, apps.durationMs);
                        long up = rate(old.txBytes, sample.txBytes, apps.durationMs);
                        if (down > 0 || up > 0) {
                            list.add(new AppRecord(sample.name, down, up));
                        }
                    }
                }
                Collections.sort(list, new Comparator<AppRecord>() {
                    @Override
                    public int compare(AppRecord lhs, AppRecord rhs) {
                        return Long.compare(rhs.size + rhs.modified, lhs.size + lhs.modified);
                    }
                });
                showList = list;
                downloadSpeed = rate(lastTotal.rxBytes, total.rxBytes, apps.durationMs);
                uploadSpeed = rate(lastTotal.txBytes, total.txBytes, apps.durationMs);
                event = new NetworkSpeedEvent(new ArrayList<AppRecord>(list), uploadSpeed, downloadSpeed);
            }
            lastApps = apps;
            lastTotal = total;
            lastTime = time;
        }
        if (event != null) {
            EventBus.getDefault().post(event);
        }
    }

    /** Bytes per second; a counter that went back (reset, or unsupported) gives 0. */
    private static long rate(long before, long now, long durationMs) {
        return before < 0 || now < before ? 0 : (now - before) * 1000 / durationMs;
    }
}

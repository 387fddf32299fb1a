package deep.super_.guardian.manager;

import android.net.ConnectivityManager;

import com.usage.model.AppUsageItem;
import com.usage.stats.AppUsageCollector;

import de.greenrobot.event.EventBus;
import deep.antivirus.guardian.settings.BatterySaveManager;
import deep.antivirus.guardian.settings.JunkCache;
import deep.antivirus.guardian.settings.NotificationHelper;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.config.HomeBoostPage;
import deep.super_.guardian.model.event.BatteryChangedEvent;
import deep.super_.guardian.model.event.BatteryDrainEvent;
import deep.super_.guardian.model.event.NetworkConnectEvent;
import deep.super_.guardian.model.event.NetworkSpeedEvent;
import deep.super_.guardian.model.pojo.AppRecord;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.BatteryUtils;
import deep.super_.guardian.util.CpuUsage;
import deep.super_.guardian.util.MemoryUtils;
import deep.super_.guardian.util.ScreenUtils;

/**
 * Posts NotificationHelper's notifications when their conditions hold: from the app's events (a
 * Wi-Fi connection, the battery's temperature, an app's traffic or drain) and from a check of
 * memory, CPU, junk and the battery saver every CHECK_MS. A feature handled within its window (the
 * toolbar's and the screens' 30 minutes, the junk's 2 hours) is not due; NotificationHelper keeps
 * its own daily limits.
 */
public class NotifyManager {
    private static final long CHECK_MS = 30 * 60 * 1000;
    /** A battery this hot, in degrees Celsius, calls for cooling. */
    private static final int HIGH_TEMPERATURE = 45;
    /** An app moving this many bytes a second hogs the network. */
    private static final long HIGH_SPEED = 512 * 1024;
    /** An app that took this part of the battery since the charger was left drains it fast. */
    private static final double FAST_DRAIN = 0.05;
    private static NotifyManager instance;

    private final NotificationHelper helper = NotificationHelper.getInstance();
    private boolean wifiConnected;
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            check();
        }
    };

    public static synchronized NotifyManager getInstance() {
        if (instance == null) {
            instance = new NotifyManager();
        }
        return instance;
    }

    private NotifyManager() {
        EventBus.getDefault().register(this);
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(CHECK_MS, CHECK_MS, checkTask);
    }

    private static boolean due(String timeKey, long window) {
        return System.currentTimeMillis() - Prefs.getLong(timeKey, 0L) >= window;
    }

    /** Only a change to a Wi-Fi connection counts, not each broadcast while it lasts. */
    public void onEventBackgroundThread(NetworkConnectEvent event) {
        boolean wifi = "connected".equals(event.getNetworkConnectType()) && event.getInfo().isConnected()
                && event.getNetworkType() == ConnectivityManager.TYPE_WIFI;
        if (wifi && !wifiConnected) {
            helper.sendWifiSecurityCheckNotification(String.valueOf(event.getTitle()));
        }
        wifiConnected = wifi;
    }

    public void onEventBackgroundThread(BatteryChangedEvent event) {
        int temperature = BatteryUtils.getDeviceTemperature(ApplicationEx.getInstance());
        if (temperature >= HIGH_TEMPERATURE) {
            helper.sendHighTemperatureNotification(temperature);
        }
    }

    /** The list comes busiest first. */
    public void onEventBackgroundThread(NetworkSpeedEvent event) {
        AppRecord top = event.speedList.isEmpty() ? null : event.speedList.get(0);
        if (top != null && top.size + top.modified >= HIGH_SPEED && due("last_high_network_use_time", CHECK_MS)) {
            helper.sendNetWorkOccupantNotification(top.path);
        }
    }

    /** The apps come largest share first. */
    public void onEventBackgroundThread(BatteryDrainEvent event) {
        AppUsageItem top = event.usage.appUsages.isEmpty() ? null : event.usage.appUsages.get(0);
        if (top != null && top.drain >= FAST_DRAIN && due("last_drain_fast_time", CHECK_MS)) {
            helper.sendBatteryDrainFastNotification(top.packageName);
        }
    }

    private void check() {
        long total = MemoryUtils.total();
        if (total != 0 && (total - MemoryUtils.available()) * 100 / total >= HomeBoostPage.boostThreshold
                && due("last_boost_time", CHECK_MS)) {
            helper.sendBoostNotification();
        }
        if (BatterySaveManager.batteryList.size() != 0 && due("last_battery_save", CHECK_MS)) {
            helper.sendOneTapSaveBattery();
        }
        if (ScreenUtils.storagePercent() >= 30 && due("last_junk_clean", 7200000)) {
            helper.sendJunkCleanNotification(JunkCache.getInstance().getLastPreScanJunkSize());
        }
        if (CpuUsage.getRealTimeCpuInfoWithFilter() >= 70 && due("last_cpu_much_usage_time", CHECK_MS)) {
            helper.responseHighCpuAlarm();
        }
        onEventBackgroundThread(new BatteryDrainEvent(AppUsageCollector.getInstance(ApplicationEx.getInstance()).getRealTimeStatsData()));
    }
}

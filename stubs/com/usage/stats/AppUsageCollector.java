/*
 * Stand-in for the app power-usage library (com.usage), which no registry serves: a small version
 * written for this project from its callers. See README.md.
 */
package com.usage.stats;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.usage.model.AppUsageItem;
import com.usage.model.UsageStatsSnapshot;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits the battery use among the apps by their foreground time over the last day, as
 * UsageStatsManager reports it. The totals come from the battery: the current drawn now, and the
 * levels lost since the drain was last measured from (the start, or leaving the charger).
 */
public class AppUsageCollector {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static AppUsageCollector instance;
    private Context context;
    /** The level and time the drain is measured from; the time is 0 while charging. */
    private int startLevel;
    private long startTime;
    private long clickNotifyTime;

    private AppUsageCollector(Context context) {
        this.context = context.getApplicationContext();
        startStats();
    }

    public static synchronized AppUsageCollector getInstance(Context context) {
        if (instance == null) {
            instance = new AppUsageCollector(context);
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Measures the drain from the current level. */
    public synchronized void startStats() {
        startLevel = batteryLevel();
        startTime = System.currentTimeMillis();
    }

    /** On the battery again: the drain is measured afresh from here. */
    public void enterPowerSaveStatus() {
        startStats();
    }

    /** On the charger: nothing drains until enterPowerSaveStatus. */
    public synchronized void exitPowerSaveStatus() {
        startTime = 0;
    }

    /** Records when the user opened the fast-drain notification. */
    public synchronized void markClickNotifyTime() {
        clickNotifyTime = System.currentTimeMillis();
    }

    /** The ranking as of now. */
    public UsageStatsSnapshot getStatsData() {
        return getRealTimeStatsData();
    }

    public synchronized UsageStatsSnapshot getRealTimeStatsData() {
        long now = System.currentTimeMillis();
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        Map<String, Long> foreground = new HashMap<String, Long>();
        long total = 0;
        // A day can reach into two daily buckets, so the times are summed per package.
        for (UsageStats stats : manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - DAY_MS, now)) {
            long time = stats.getTotalTimeInForeground();
            if (time > 0) {
                Long sum = foreground.get(stats.getPackageName());
                foreground.put(stats.getPackageName(), sum == null ? time : sum + time);
                total += time;
            }
        }
        UsageStatsSnapshot snapshot = new UsageStatsSnapshot();
        snapshot.lastUpdateTime = now;
        int microAmps = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        // Negative while discharging; Integer.MIN_VALUE where the phone does not report it.
        snapshot.totalPower = microAmps < 0 && microAmps != Integer.MIN_VALUE ? -microAmps / 1000.0 : 0;
        snapshot.totalDrain = startTime == 0 ? 0 : Math.max(0, startLevel - batteryLevel()) / 100.0;
        for (Map.Entry<String, Long> entry : foreground.entrySet()) {
            AppUsageItem item = new AppUsageItem();
            item.packageName = entry.getKey();
            item.percent = entry.getValue() / (double) total;
            item.power = snapshot.totalPower * item.percent;
            item.drain = snapshot.totalDrain * item.percent;
            snapshot.appUsages.add(item);
        }
        Collections.sort(snapshot.appUsages, new Comparator<AppUsageItem>() {
            @Override
            public int compare(AppUsageItem a, AppUsageItem b) {
                return Double.compare(b.percent, a.percent);
            }
        });
        return snapshot;
    }

    /** The battery level in percent, from the sticky battery broadcast. */
    private int batteryLevel() {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }
}

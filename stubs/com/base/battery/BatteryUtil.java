/*
 * Stand-in for the battery helper library (com.base.battery), which no registry serves: a small
 * version written for this project from its caller. See README.md.
 */
package com.base.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtil {
    /** Minutes of mixed use that one percent of the battery lasts. */
    private static final int MINUTES_PER_PERCENT = 12;

    /**
     * The battery time left at the current level, in tenths of an hour, plus the bonus tenths
     * that the saver gained. At 50 % that is 100 (10 hours).
     */
    public static int availBatteryTime(Context context, int bonus) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return level * MINUTES_PER_PERCENT / 6 + bonus;
    }
}

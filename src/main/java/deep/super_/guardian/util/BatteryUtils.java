package deep.super_.guardian.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import deep.super_.guardian.app.ApplicationEx;

public class BatteryUtils {
    /** The charge current assumed where the phone reports none, in mA. */
    private static final double DEFAULT_CHARGE_MA = 1000;

    /** The battery's design capacity in mAh from the system's power profile, or 0 if unknown. */
    public static double getBatteryCapacity(Context context) {
        try {
            Object profile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(context);
            return (Double) profile.getClass().getMethod("getBatteryCapacity").invoke(profile);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The battery temperature in whole degrees Celsius, from the sticky battery broadcast. */
    public static int getDeviceTemperature(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }

    /**
     * The time in ms to charge one percent: a hundredth of the capacity at the charge current that
     * the phone reports while charging, else at DEFAULT_CHARGE_MA.
     */
    public static long getChargingTimeForOnePercent(boolean charging) {
        Context context = ApplicationEx.getInstance();
        int microAmps = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        double milliAmps = charging && microAmps > 0 ? microAmps / 1000.0 : DEFAULT_CHARGE_MA;
        return (long) (getBatteryCapacity(context) / 100 / milliAmps * 3600000);
    }
}

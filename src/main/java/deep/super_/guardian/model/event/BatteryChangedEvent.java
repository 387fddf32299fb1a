/*
 * Reads the battery level as a whole percent, and whether the phone is charging, from a battery
 * broadcast, once, at construction.
 */
package deep.super_.guardian.model.event;

import android.content.Intent;
import android.os.BatteryManager;

/** The system's battery broadcast (ACTION_BATTERY_CHANGED): the level and whether it charges. */
public class BatteryChangedEvent {
    private final int percent;
    public final boolean charging;

    public BatteryChangedEvent(Intent battery) {
        // Multiplying before dividing keeps the fraction: level 7 of scale 10 gives 70.
        percent = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        charging = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public int batteryPercent() {
        return percent;
    }
}

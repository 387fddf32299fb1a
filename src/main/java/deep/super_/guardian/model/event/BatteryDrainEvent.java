package deep.super_.guardian.model.event;

import com.usage.model.UsageStatsSnapshot;

/** The live per-app drain, posted regularly by DrainMonitor. */
public class BatteryDrainEvent {
    public final UsageStatsSnapshot usage;

    public BatteryDrainEvent(UsageStatsSnapshot usage) {
        this.usage = usage;
    }
}

/*
 * Counts requesters in a set, so the periodic post is scheduled when the first requester arrives
 * and removed when the last one leaves. The same postTask instance is passed to both schedule and
 * remove, so removal can find it.
 */
package deep.antivirus.guardian.settings;

import com.usage.stats.AppUsageCollector;

import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.model.event.BatteryDrainEvent;
import deep.super_.guardian.task.TaskScheduler;
import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts BatteryDrainEvent with the live per-app drain every PERIOD_MS while any requester (a
 * screen or a page) has asked for it.
 */
public class DrainMonitor {
    private static final long PERIOD_MS = 3000;
    private static DrainMonitor instance;
    private final Set<Object> requesters = new HashSet<Object>();
    private final Runnable postTask = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new BatteryDrainEvent(
                    AppUsageCollector.getInstance(ApplicationEx.getInstance()).getRealTimeStatsData()));
        }
    };

    public static synchronized DrainMonitor getInstance() {
        if (instance == null) {
            instance = new DrainMonitor();
        }
        return instance;
    }

    public synchronized void startRealTimeStats(Object requester) {
        // add returns false for a requester already present, so asking twice schedules nothing
        // new, and a single stop removes it.
        if (requesters.add(requester) && requesters.size() == 1) {
            // An initial delay of 0 posts the first reading at once.
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, PERIOD_MS, postTask);
        }
    }

    public synchronized void stopRealTimeStats(Object requester) {
        if (requesters.remove(requester) && requesters.isEmpty()) {
            TaskScheduler.removeScheduledTask(postTask);
        }
    }
}

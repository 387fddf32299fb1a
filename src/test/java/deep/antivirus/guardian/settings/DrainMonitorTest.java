package deep.antivirus.guardian.settings;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.usage.model.UsageStatsSnapshot;
import com.usage.stats.AppUsageCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import deep.super_.guardian.model.event.BatteryDrainEvent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrainMonitorTest {
    private final LinkedBlockingQueue<BatteryDrainEvent> events = new LinkedBlockingQueue<BatteryDrainEvent>();

    public void onEventBackgroundThread(BatteryDrainEvent event) {
        events.add(event);
    }

    private void setLevel(Context app, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    @Test
    public void postsTheDrainSplitByForegroundTime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // com.a has two daily buckets (yesterday's and today's): 1 h + 1 h against com.b's 3 h.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName("com.a")
                .setFirstTimeStamp(now - 30 * 3600000L).setLastTimeStamp(now - 20 * 3600000L).setTotalTimeInForeground(3600000L).build());
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName("com.a")
                .setFirstTimeStamp(now - 3600000L).setLastTimeStamp(now).setTotalTimeInForeground(3600000L).build());
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName("com.b")
                .setFirstTimeStamp(now - 3600000L).setLastTimeStamp(now).setTotalTimeInForeground(3 * 3600000L).build());
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500000);
        setLevel(app, 80);
        AppUsageCollector.getInstance(app).enterPowerSaveStatus();
        setLevel(app, 60);

        EventBus.getDefault().register(this);
        DrainMonitor.getInstance().startRealTimeStats(this);
        BatteryDrainEvent event = events.poll(5, TimeUnit.SECONDS);
        DrainMonitor.getInstance().stopRealTimeStats(this);
        EventBus.getDefault().unregister(this);

        UsageStatsSnapshot usage = event.usage;
        assertEquals(500, usage.totalPower, 1e-9);
        assertEquals(0.2, usage.totalDrain, 1e-9);
        assertEquals(2, usage.appUsages.size());
        assertEquals("com.b", usage.appUsages.get(0).packageName);
        assertEquals(0.6, usage.appUsages.get(0).percent, 1e-9);
        assertEquals(300, usage.appUsages.get(0).power, 1e-9);
        assertEquals("com.a", usage.appUsages.get(1).packageName);
        assertEquals(0.08, usage.appUsages.get(1).drain, 1e-9);
    }
}

/*
 * Sends the system's battery and power broadcasts through the app's receivers and checks where
 * they land. The battery level ends up in BatteryMonitor and on BatterySaveActivity. The charge
 * start and stop arrive as EventBus events, which this test class receives itself by registering
 * on the default bus.
 */
package deep.super_.guardian.app;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import deep.antivirus.guardian.settings.BatteryMonitor;
import deep.super_.guardian.R;
import deep.super_.guardian.activity.BatterySaveActivity;
import deep.super_.guardian.model.event.ChargeStartedEvent;
import deep.super_.guardian.model.event.ChargeStoppedEvent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryBroadcastTest {
    /**
     * Filled on the main thread by the two handlers, in the order the events arrive.
     */
    private final List<Object> received = new ArrayList<Object>();

    /**
     * EventBus finds this handler by its onEventMainThread name and runs it when the main looper
     * is idled.
     */
    public void onEventMainThread(ChargeStartedEvent event) {
        received.add(event);
    }

    public void onEventMainThread(ChargeStoppedEvent event) {
        received.add(event);
    }

    @Test
    public void systemBroadcastsReachBatteryMonitorAndChargeSubscribers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 74 out of a scale of 200 is 74 × 100 / 200 = 37 percent; the broadcast is sticky, so
        // receivers registered later still get it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 74).putExtra(BatteryManager.EXTRA_SCALE, 200));
        shadowOf(Looper.getMainLooper()).idle();
        // BatteryMonitor takes the event on EventBus's background thread.
        for (int i = 0; i < 1000 && BatteryMonitor.availBatteryPercent() != 37; i++) {
            Thread.sleep(10);
        }
        // The wait above gives up after 1000 steps of 10 ms, about ten seconds, and this assert
        // then fails if the value never came.
        assertEquals(37, BatteryMonitor.availBatteryPercent());
        TextView percent = (TextView) Robolectric.buildActivity(BatterySaveActivity.class).setup().get().findViewById(R.id.percent);
        assertEquals("Battery left: 37%", percent.getText().toString());

        // Registered only now, so the battery broadcast above adds nothing to the list.
        EventBus.getDefault().register(this);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered before asserting, so this object is not left on the bus that later tests
        // share.
        EventBus.getDefault().unregister(this);
        assertEquals(2, received.size());
        assertEquals(ChargeStartedEvent.class, received.get(0).getClass());
        assertEquals(ChargeStoppedEvent.class, received.get(1).getClass());
    }
}

/*
 * Fakes the system's memory, running processes and battery state, opens MainActivity on the boost
 * page, and checks its readings and its boost button. The battery reaches the page through the
 * sticky broadcast and BatteryMonitor, and the memory through the ActivityManager shadow. A pause
 * and resume with the return flag set makes the page refresh before its readings are read.
 */
package deep.super_.guardian.config;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import deep.antivirus.guardian.settings.BatteryMonitor;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;
import deep.super_.guardian.activity.BoostResultActivity;
import deep.super_.guardian.activity.MainActivity;
import deep.super_.guardian.model.pojo.RecordState;
import deep.super_.guardian.view.BoostColorProgressBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeBoostPageTest {

    @Test
    public void pageShowsMemoryAndBatteryOfTheSystemAndBoostOpensTheResultWithTheCleanableApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 MB total and 1024 MB free leave 3072 MB used, and 3072 / 4096 is the 75% waited for
        // below.
        memory.totalMem = 4096L * 1024 * 1024;
        memory.availMem = 1024L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(memory);
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.example.game", 102, new String[]{"com.example.game"})));
        // Level 74 of 200 gives 37%; temperature 385 is in tenths of a degree, so 38.5, which the
        // page shows as 38℃.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 74)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 385));
        // Idles the looper at each step so the broadcast is delivered, waiting up to 1000 steps of
        // 10 ms for BatteryMonitor to hold 37.
        for (int i = 0; i < 1000 && BatteryMonitor.availBatteryPercent() != 37; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Prefs.setInt("default_show_page", 0);
        // A boost and a cooling 31 minutes ago: their kept figures no longer cap the readings.
        Prefs.setLong("last_boost_time", System.currentTimeMillis() - 1860000L);
        // 40 and 30 differ from the live 75% and 38℃, so the asserts show which figures the page
        // used.
        Prefs.setInt("keep_boost_promotion", 40);
        Prefs.setLong("last_cooler_time", System.currentTimeMillis() - 1860000L);
        Prefs.setInt("keep_temperature", 30);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from a boost: the page refreshes its cleanable list and plays its return animation.
        Prefs.setBoolean("boost_show_main_anim", true);
        controller.pause().resume();
        TextView percent = (TextView) main.findViewById(R.id.boost_status_text);
        // Up to 500 steps, each of 20 ms real time and 200 ms looper time, so the animations can
        // run to their final text.
        for (int i = 0; i < 500 && !percent.getText().toString().equals("75% used"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals("75% used", percent.getText().toString());
        assertEquals(37, ((BoostColorProgressBar) main.findViewById(R.id.battery_progress)).getProgress());
        assertEquals("38℃", ((TextView) main.findViewById(R.id.temperature_value)).getText().toString());
        // The page clears the return flag once it has used it; the getter's default of true would
        // fail if the key were gone.
        assertFalse(Prefs.getBoolean("boost_show_main_anim", true));

        main.findViewById(R.id.boost_status).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent boost = shadowOf(main).getNextStartedActivity();
        assertEquals(BoostResultActivity.class.getName(), boost.getComponent().getClassName());
        // The extra holds the cleanable apps; only the one faked running process appears, with its
        // name field holding the package name.
        ArrayList<RecordState> apps = (ArrayList<RecordState>) boost.getSerializableExtra("intent_data");
        assertEquals(1, apps.size());
        assertEquals("com.example.game", apps.get(0).name);
    }
}

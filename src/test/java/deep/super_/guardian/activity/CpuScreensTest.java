/*
 * Tests CpuUsageListActivity, CpuMenuActivity and CoolerActivity against a shadowed
 * ActivityManager. The process helper builds a RunningAppProcessInfo and also stores that pid's
 * PSS in MemoryShadow's static map, which getProcessMemoryInfo reads back; setUp clears the map.
 * The screens fill their lists while the test waits, so waitFor polls a condition for up to 15
 * seconds, idling the main looper between 20 ms sleeps. Prefs values written by one test, such as
 * the sort type and cooledApps, stay visible to later ones unless cleared.
 */
package deep.super_.guardian.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;
import deep.super_.guardian.model.pojo.AppItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CpuScreensTest.MemoryShadow.class)
public class CpuScreensTest {
    /**
     * Pids counted down from this value stand for test processes; the first test expects
     * com.example.gone, given this pid and no PSS, to drop out.
     */
    private static final int GONE_PID = Integer.MAX_VALUE - 1;
    private Context context;

    /** Robolectric reports no process memory: this one reports the PSS set per pid. */
    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        /**
         * Pid to PSS in kilobytes, filled by process() and cleared before each test.
         */
        static final Map<Integer, Integer> pssKb = new HashMap<Integer, Integer>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // Pids with no entry report 0, which is how a process "with no memory" is made.
                infos[i].dalvikPss = pssKb.containsKey(pids[i]) ? pssKb.get(pids[i]) : 0;
            }
            return infos;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MemoryShadow.pssKb.clear();
    }

    /** The running JVM is the busy app; the system's process and a process with no memory drop out. */
    @Test
    public void listShowsTheRunningAppsWithTheirMemoryBusiestFirst() throws Exception {
        // The JVM's own pid, so the screen measures CPU time of a real, running process.
        int busy = (int) ProcessHandle.current().pid();
        // system_server shares the busy pid and gets no PSS entry, and com.example.gone has no PSS
        // entry; only busy (200000 KB) and idle (50000 KB) are expected to stay, busy first.
        processes(process("com.example.idle", GONE_PID - 1, 10050, 50000), process("system_server", busy, 1000, 0),
                process("com.example.busy", busy, 10051, 200000), process("com.example.gone", GONE_PID, 10052, 0));
        // Keeps a core busy so that the JVM's CPU time grows while the screen samples it.
        Thread spinner = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    Math.sqrt(Math.random());
                }
            }
        };
        spinner.start();
        ActivityController<CpuUsageListActivity> controller = Robolectric.buildActivity(CpuUsageListActivity.class).setup();
        final ListView list = controller.get().findViewById(R.id.cpu_usage_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Stopped only after the list has filled, so the samples were taken while it ran.
        spinner.interrupt();

        assertEquals(2, list.getAdapter().getCount());
        AppItem first = (AppItem) list.getAdapter().getItem(0);
        assertEquals("com.example.busy", first.packageName);
        assertEquals(busy, first.pid);
        // PSS is in kilobytes, so 200000 KB becomes 204,800,000 bytes.
        assertEquals(200000 * 1024L, first.memorySize);
        assertTrue(first.cpuUsage > 0);
        assertEquals("com.example.idle", ((AppItem) list.getAdapter().getItem(1)).packageName);
        controller.destroy();
    }

    /** Name order differs from the pid, memory and CPU orders here. */
    @Test
    public void menuStoresTheChosenSortAndTheListAppliesIt() throws Exception {
        // zeta has more memory and a lower pid than alpha, so only a sort by name puts alpha
        // first.
        processes(process("com.example.zeta", GONE_PID - 2, 10050, 90000), process("com.example.alpha", GONE_PID - 1, 10051, 30000));
        ActivityController<CpuUsageListActivity> controller = Robolectric.buildActivity(CpuUsageListActivity.class).setup();
        View action = controller.get().findViewById(R.id.toolbar_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        // Robolectric records the started menu without launching it, so the test builds
        // CpuMenuActivity from the recorded intent.
        Intent menuIntent = shadowOf(controller.get()).getNextStartedActivity();
        CpuMenuActivity menu = Robolectric.buildActivity(CpuMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.tv_sort_by_name).performClick();
        assertTrue(menu.isFinishing());
        // The by-name choice is stored as 1 under cpu_sort_type.
        assertEquals(1, Prefs.getInt("cpu_sort_type", 0));

        // Pause and resume; the list is expected to reload with the stored sort on resume.
        controller.pause().resume();
        final ListView list = controller.get().findViewById(R.id.cpu_usage_list);
        waitFor(() -> list.getAdapter().getCount() == 2
                && ((AppItem) list.getAdapter().getItem(0)).packageName.equals("com.example.alpha"));
        controller.destroy();
    }

    @Test
    public void coolerStopsTheListedAppsAndOpensTheResultWithTheMeasuredTemperature() throws Exception {
        // Cleared because this Prefs set persists across tests.
        Prefs.cooledApps.clear();
        // The app's own process is expected to be left off the list, leaving game and mail.
        processes(process(context.getPackageName(), 100, 10000, 10000), process("com.example.game", 101, 10050, 90000),
                process("com.example.mail", 102, 10051, 30000));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 410 is 41 °C; this differs from
        // the 45 passed as org_temperature, which shows which value the result uses.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 410));
        Intent start = new Intent(context, CoolerActivity.class).putExtra("org_temperature", 45).putExtra("back_to_main", true);
        final CoolerActivity cooler = Robolectric.buildActivity(CoolerActivity.class, start).setup().get();
        final View button = cooler.findViewById(R.id.cooler_button);
        // The button turns enabled once the app list has loaded.
        waitFor(button::isEnabled);
        assertEquals(2, cooler.<ListView>findViewById(R.id.cooler_app_list).getAdapter().getCount());

        button.performClick();
        waitFor(cooler::isFinishing);
        assertEquals(new HashSet<String>(Arrays.asList("com.example.game", "com.example.mail")), Prefs.cooledApps);
        // The shadow keeps only the last package stopped, so mail being last shows the apps were
        // stopped in list order.
        assertEquals("com.example.mail", shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        Intent result = shadowOf(cooler).getNextStartedActivity();
        assertEquals(CoolerResultActivity.class.getName(), result.getComponent().getClassName());
        // The measured 41 °C, not the 45 passed in.
        assertEquals(41L, result.getLongExtra("intent_data", 0));
        assertTrue(result.getBooleanExtra("back_to_main", false));
        assertEquals(41, Prefs.getKeepTemperature());
        assertTrue(Prefs.getLong("last_cooler_time", 0) > 0);
    }

    private void processes(RunningAppProcessInfo... infos) {
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(infos));
    }

    private static RunningAppProcessInfo process(String name, int pid, int uid, int pssKb) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, new String[]{name});
        info.uid = uid;
        if (pssKb > 0) {
            MemoryShadow.pssKb.put(pid, pssKb);
        }
        return info;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each round and stops at the 15 s deadline.
        for (long end = System.currentTimeMillis() + 15000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Re-checks once more, so a timeout fails the test here.
        assertTrue(condition.call());
    }
}

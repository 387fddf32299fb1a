package deep.super_.guardian.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import deep.super_.guardian.model.pojo.AppItem;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CpuUsageTest {

    /** The running JVM is the busy process; the other pids have no /proc entry. */
    @Test
    public void listDropsSystemProcessesPutsTheBusiestFirstAndStopsAtMax() throws Exception {
        int busy = (int) ProcessHandle.current().pid();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.idle", Integer.MAX_VALUE - 1, 10050),
                process("system_server", busy, 1000), process("com.example.busy", busy, 10051),
                process("com.example.idle2", Integer.MAX_VALUE - 2, 10052)));
        Thread spinner = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    Math.sqrt(Math.random());
                }
            }
        };
        spinner.start();
        List<AppItem> items = CpuUsage.getRealTimeCpuUsageList(2, true);
        spinner.interrupt();

        assertEquals(2, items.size());
        assertEquals("com.example.busy", items.get(0).packageName);
        assertEquals(busy, items.get(0).pid);
        assertTrue(items.get(0).versionCode > 0);
        assertEquals("com.example.idle", items.get(1).packageName);
    }

    private static RunningAppProcessInfo process(String name, int pid, int uid) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, new String[]{name});
        info.uid = uid;
        return info;
    }
}

package deep.antivirus.guardian.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import deep.super_.guardian.model.pojo.RecordState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CleanManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        install("com.example.game", 0);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        install("com.android.vending", 0);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                process(101, context.getPackageName()), process(102, "com.example.game"),
                process(103, "com.example.system"), process(104, "com.android.vending"),
                process(105, "com.example.game")));
    }

    @Test
    public void listsOnlyStoppableUserAppsOncePerPackage() {
        ArrayList<RecordState> list = CleanManager.getInstance().getCanCleanList(true, true);
        assertEquals(1, list.size());
        assertEquals("com.example.game", list.get(0).name);
        assertEquals(102, list.get(0).count);
    }

    @Test
    public void cleanStopsEachAppAndCallsBackInOrderOnTheUiThread() throws Exception {
        final List<String> calls = new ArrayList<String>();
        final Thread ui = Looper.getMainLooper().getThread();
        RecordState a = new RecordState();
        a.name = "com.example.a";
        a.timestamp = 1000;
        RecordState b = new RecordState();
        b.name = "com.example.b";
        b.timestamp = 2000;
        CleanManager.getInstance().doMemoryClean(new CleanManager.CleanCallback() {
            public void onCleanStart() {
                calls.add("start " + (Thread.currentThread() == ui));
            }

            public void onClean(String pkg, long bytesFreed) {
                calls.add(pkg + " " + bytesFreed + " " + (Thread.currentThread() == ui));
            }

            public void onCleanFinish() {
                calls.add("finish " + (Thread.currentThread() == ui));
            }
        }, new ArrayList<RecordState>(Arrays.asList(a, b)), 10);
        for (long end = System.currentTimeMillis() + 5000; calls.size() < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("start true", "com.example.a 1000 true", "com.example.b 2000 true", "finish true"), calls);
        assertEquals("com.example.b", shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
    }

    private void install(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static ActivityManager.RunningAppProcessInfo process(int pid, String pkg) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
        return p;
    }
}

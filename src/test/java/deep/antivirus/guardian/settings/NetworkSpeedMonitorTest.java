package deep.antivirus.guardian.settings;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import deep.super_.guardian.model.event.NetworkSpeedEvent;
import deep.super_.guardian.model.pojo.AppRecord;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkSpeedMonitorTest.UidTrafficStats.class)
public class NetworkSpeedMonitorTest {
    private NetworkSpeedEvent received;

    /** Robolectric's TrafficStats shadow with per-uid counters that a test sets. */
    @Implements(android.net.TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        static final Map<Integer, long[]> uids = new HashMap<Integer, long[]>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return uids.containsKey(uid) ? uids.get(uid)[0] : -1;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return uids.containsKey(uid) ? uids.get(uid)[1] : -1;
        }
    }

    public void onEvent(NetworkSpeedEvent event) {
        received = event;
    }

    @Test
    public void samplingPostsRatesFromTheChangeInBytes() {
        install("com.example.video", 10100);
        install("com.example.idle", 10101);
        count(10100, 1000, 200, 10101, 50, 50, 5000, 1000);
        NetworkSpeedMonitor monitor = NetworkSpeedMonitor.instance();
        monitor.sample();
        SystemClock.sleep(2000);
        count(10100, 5000, 1200, 10101, 50, 50, 13000, 4000);
        EventBus.getDefault().register(this);
        monitor.sample();
        EventBus.getDefault().unregister(this);

        assertEquals(1, received.speedList.size());
        AppRecord video = received.speedList.get(0);
        assertEquals("com.example.video", video.path);
        assertEquals(2000, video.size);
        assertEquals(500, video.modified);
        assertEquals(4000, received.downloadSpeed);
        assertEquals(1500, received.uploadSpeed);
        assertEquals("com.example.video", monitor.getShowList().get(0).path);
    }

    private static void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void count(int uid1, long rx1, long tx1, int uid2, long rx2, long tx2, int totalRx, int totalTx) {
        UidTrafficStats.uids.put(uid1, new long[]{rx1, tx1});
        UidTrafficStats.uids.put(uid2, new long[]{rx2, tx2});
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
    }
}

/*
 * Runs NetworkStatusActivity under Robolectric with a TrafficStats shadow whose per-uid counters
 * the test sets, and installs two apps. It then feeds the NetworkSpeedMonitor singleton two
 * samples two seconds apart and checks the per-app rows and the total rates the screen shows. Next
 * it sends connectivity broadcasts through a registered ConnectivityReceiver and checks the status
 * text and the detail Intent that an app row opens. Last, it checks that stopping the monitor
 * clears the screen and the monitor's list. All steps share one activity, the singleton and the
 * static counters, so they depend on their order.
 */
package deep.antivirus.guardian.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import deep.super_.guardian.R;
import deep.super_.guardian.activity.AppDetailActivity;
import deep.super_.guardian.activity.NetworkStatusActivity;
import deep.super_.guardian.broadcast.ConnectivityReceiver;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The monitor's sampling step and the connectivity broadcast, as NetworkStatusActivity shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkSpeedMonitorTest.UidTrafficStats.class)
public class NetworkSpeedMonitorTest {

    /** Robolectric's TrafficStats shadow with per-uid counters that a test sets. */
    @Implements(android.net.TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        /**
         * Maps uid to {rx, tx}. The map is static, so its values persist across calls until the
         * test overwrites them.
         */
        static final Map<Integer, long[]> uids = new HashMap<Integer, long[]>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // A uid that the test never set reads as -1.
            return uids.containsKey(uid) ? uids.get(uid)[0] : -1;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return uids.containsKey(uid) ? uids.get(uid)[1] : -1;
        }
    }

    @Test
    public void screenShowsSampledAppSpeedsAndTheConnection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two apps are installed so that the one whose counters do not change can be checked to be
        // absent from the list.
        install("com.example.video", "Video Player", 10100);
        install("com.example.idle", "Idle App", 10101);
        // HomeBoostPage's network card passes its label, a CharSequence.
        Intent start = new Intent(context, NetworkStatusActivity.class)
                .putExtra("network_currnet_status", new SpannableString("Home"))
                .putExtra("parent_type", "实时网速-从主页卡片进入").putExtra("back_to_main", true);
        // setup takes the activity through create, start and resume.
        NetworkStatusActivity screen = Robolectric.buildActivity(NetworkStatusActivity.class, start).setup().get();
        assertEquals("Home", screen.statusText.getText().toString());
        while (screen.downValue.length() == 0) { // the screen's first load, off the UI thread, shows 0
            // The sleep gives the background load time to finish, and idle then runs whatever it
            // posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The first sample's baseline: the video app has received 1000 and sent 200, and the
        // device has received 5000 and sent 1000.
        count(10100, 1000, 200, 10101, 50, 50, 5000, 1000);
        NetworkSpeedMonitor monitor = NetworkSpeedMonitor.instance();
        monitor.sample();
        // Two seconds pass between the samples; the rates below are these byte deltas divided by
        // 2.
        SystemClock.sleep(2000);
        count(10100, 5000, 1200, 10101, 50, 50, 13000, 4000);
        monitor.sample();
        // Runs the main-thread work due within 100 ms, so the second sample's results reach the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Only the video app's counters moved, so it is the only row; the idle app's deltas are 0.
        assertEquals(1, screen.listView.getCount());
        View row = screen.listView.getChildAt(0);
        assertEquals("Video Player", text(row, R.id.item_title));
        // The video app received 5000 - 1000 = 4000 B in 2 s, which is 2000 B/s. The expected
        // string fits 2000 / 1024 ≈ 1.95, shown to one decimal.
        assertEquals("2.0KB/s", text(row, R.id.item_down_speed));
        // The video app sent 1200 - 200 = 1000 B in 2 s, which is 500 B/s, still shown in bytes.
        assertEquals("500B/s", text(row, R.id.item_up_speed));
        // The device received 13000 - 5000 = 8000 B in 2 s, which is 4000 B/s; 4000 / 1024 ≈ 3.9.
        assertEquals("3.9", screen.downValue.getText().toString());
        // The device sent 4000 - 1000 = 3000 B in 2 s, which is 1500 B/s; 1500 / 1024 ≈ 1.5.
        assertEquals("1.5", screen.upValue.getText().toString());

        // The connection as ConnectivityReceiver posts it: a Wi-Fi network by its name, another by its type.
        context.registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Wi-Fi network; the SSID below supplies the name the screen should show.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office", screen.statusText.getText().toString());
        // A mobile network has no SSID, so the screen shows its type instead.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mobile", screen.statusText.getText().toString());

        row.findViewById(R.id.item_info).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row opens AppDetailActivity with detail_type 2 and the package of the clicked app.
        assertEquals(2, detail.getIntExtra("detail_type", 0));
        assertEquals("com.example.video", detail.getStringExtra("package_name"));

        // Unplugged, the monitor stops: the open screen drops the old rates and a new one gets none.
        monitor.startMonitor();
        monitor.stopMonitor();
        // Lets the cleared state reach the open screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, screen.listView.getCount());
        assertEquals("0", screen.downValue.getText().toString());
        assertEquals(0, monitor.getShowList().size());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Registers the package with Robolectric's PackageManager. nonLocalizedLabel gives it a label
     * without a string resource.
     */
    private static void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void count(int uid1, long rx1, long tx1, int uid2, long rx2, long tx2, int totalRx, int totalTx) {
        UidTrafficStats.uids.put(uid1, new long[]{rx1, tx1});
        UidTrafficStats.uids.put(uid2, new long[]{rx2, tx2});
        // The device totals feed the screen's header rates, separately from the per-uid counters.
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
    }
}

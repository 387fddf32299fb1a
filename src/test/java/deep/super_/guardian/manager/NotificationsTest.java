/*
 * Fires the system broadcasts that GuardManager and NotifyManager act on, and checks the
 * notifications they post and the screens those open. The managers are singletons that may sit on
 * the default EventBus, so setUp drops them before each test. Each test then creates the ones it
 * needs before sending its broadcast. Results are polled through await, which idles the main
 * looper between short sleeps.
 */
package deep.super_.guardian.manager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;
import deep.antivirus.guardian.settings.NotificationHelper;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.activity.BatterySaveActivity;
import deep.super_.guardian.activity.SecurityScanActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        freshSingletons();
    }

    /** The app's singletons keep the Application of the test that made them: each test makes its own. */
    public static void freshSingletons() throws Exception {
        // For each class, the static instance is unregistered from the default bus if it is on it,
        // then set to null so the next getInstance makes a new one. Unregistering comes first
        // because the old object cannot be reached once the field is cleared.
        for (Class<?> type : new Class<?>[]{NotificationHelper.class, GuardManager.class, NotifyManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            if (EventBus.getDefault().isRegistered(instance.get(null))) {
                EventBus.getDefault().unregister(instance.get(null));
            }
            instance.set(null, null);
        }
    }

    /** The notification with this id, once the background work has posted it. */
    private Notification await(int id) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 300 tries, about three seconds, each idling the main looper so broadcasts and
        // posted work run.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(manager).getNotification(id) != null) {
                return shadowOf(manager).getNotification(id);
            }
            Thread.sleep(10);
        }
        // Null after the full wait; the replacing-install case relies on this.
        return null;
    }

    private static Intent opens(Notification notification) {
        // The intent the notification's PendingIntent was made with.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aLowBatteryOffersTheBatterySaver() throws Exception {
        // Made before the broadcast so its receiver is registered to take it.
        GuardManager.getInstance();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(BatterySaveActivity.class.getName(), opens(await(128)).getComponent().getClassName());
    }

    @Test
    public void aNewAppIsOfferedForAScanButAnUpdatedOneIsNot() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.name = "Notes";
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(info);
        GuardManager.getInstance();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes"));
        // A copy flagged as replacing stands for an update of an installed app.
        app.sendBroadcast(new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
        // Nothing under 2048 after the whole wait: an update posts no scan offer.
        assertNull(await(2048));

        app.sendBroadcast(added);
        Intent scan = opens(await(2048));
        assertEquals(SecurityScanActivity.class.getName(), scan.getComponent().getClassName());
        // 16 is the scan type this notification passes, with the new app's package as the target.
        assertEquals(16, scan.getIntExtra("scan_type", 0));
        assertEquals("com.example.notes", scan.getStringExtra("package_name"));
    }

    @Test
    public void joiningAWifiOffersItsCheckOncePerConnection() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Android reports an SSID in double quotes, as set here.
        shadowOf(wifi).setSSID("\"Cafe\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        NotifyManager.getInstance();
        GuardManager.getInstance();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Notification check = await(8);
        assertEquals(SecurityScanActivity.class.getName(), opens(check).getComponent().getClassName());
        // Scan type 1 here, against 16 for a new app.
        assertEquals(1, opens(check).getIntExtra("scan_type", 0));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // No notification under -1 is expected, so this spends the full wait while the second
        // broadcast is handled.
        await(-1);
        // The count stays 1, so the same connection is not offered twice.
        assertEquals(1, Prefs.getInt("notification_wifi_check_count", 0));
    }
}

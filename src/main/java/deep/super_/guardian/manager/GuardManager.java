/*
 * Created lazily as a singleton. Its constructor registers a ConnectivityReceiver plus this
 * receiver for low-battery and package-added broadcasts, all on the application context. onReceive
 * sends the low-battery notification, or the security-check notification for the new app's
 * package.
 */
package deep.super_.guardian.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import deep.antivirus.guardian.settings.NotificationHelper;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.broadcast.ConnectivityReceiver;

/**
 * Watches the system's broadcasts for as long as the app runs: network changes (posted as
 * NetworkConnectEvent, which NotifyManager follows), newly installed apps and a low battery, whose
 * notifications it posts.
 */
public class GuardManager extends BroadcastReceiver {
    private static GuardManager instance;

    /**
     * Synchronized, so the receivers are registered exactly once. It needs ApplicationEx.onCreate
     * to have run first, since the context comes from getInstance.
     */
    public static synchronized GuardManager getInstance() {
        if (instance == null) {
            instance = new GuardManager(ApplicationEx.getInstance());
        }
        return instance;
    }

    private GuardManager(Context context) {
        context.registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        IntentFilter installs = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: URI, so without this data scheme the filter
        // would match none of them.
        installs.addDataScheme("package");
        context.registerReceiver(this, installs);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
            NotificationHelper.getInstance().sendBatteryLowPowerNotification();
        } else if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            NotificationHelper.getInstance().sendInstalledAppSecurityCheckNotification(intent.getData().getSchemeSpecificPart());
        }
    }
}

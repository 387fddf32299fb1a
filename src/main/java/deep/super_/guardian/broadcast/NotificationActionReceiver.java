/*
 * Registers one receiver for seven notification actions that share a prefix: update plus six
 * toolbar actions. onReceive strips the prefix and either opens the update or starts the matching
 * screen. The starting intent is marked as coming from the toolbar and carries all of the
 * broadcast's extras.
 */
package deep.super_.guardian.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.updater.client.core.UpdateManager;

import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.activity.BatterySaveActivity;
import deep.super_.guardian.activity.BoostResultActivity;
import deep.super_.guardian.activity.CoolerActivity;
import deep.super_.guardian.activity.JunkCleanActivity;
import deep.super_.guardian.activity.NetworkStatusActivity;
import deep.super_.guardian.activity.SecurityScanActivity;
import deep.super_.guardian.util.IntentHelper;

/**
 * Takes the broadcasts of the notifications' buttons: each toolbar action opens its screen (the
 * CPU one with the temperature it carries) and records the time that the toolbar reads; the update
 * action opens the update.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    /**
     * register adds this prefix to every action and onReceive strips it, so the two must stay the
     * same.
     */
    private static final String PREFIX = "deep.super.guardian.action.";

    /** For the app's process: at target 26+ a manifest receiver gets no such implicit broadcast. */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(PREFIX + "update");
        for (String action : new String[]{"BOOST", "CPU", "CLEAN", "SECURITY_SCAN", "BATTERY", "NETWORK"}) {
            filter.addAction(PREFIX + action);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older
            // versions have no such flag.
            context.registerReceiver(new NotificationActionReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(new NotificationActionReceiver(), filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every action that passes the filter starts with PREFIX:
        // "deep.super.guardian.action.CLEAN" becomes "CLEAN".
        String action = intent.getAction().substring(PREFIX.length());
        if (action.equals("update")) {
            // The address and the store flag come from the broadcast's extras, and no screen is
            // opened.
            UpdateManager.openUpdate(context, intent.getStringExtra("updateUrl"), intent.getBooleanExtra("isGooglePlay", false));
            return;
        }
        Class<?> screen;
        switch (action) {
            case "BOOST":
                screen = BoostResultActivity.class;
                Prefs.setLong("toolbar_boost_action_time", System.currentTimeMillis());
                break;
            case "CPU":
                screen = CoolerActivity.class;
                break;
            case "CLEAN":
                screen = JunkCleanActivity.class;
                Prefs.setLong("toolbar_clean_action_time", System.currentTimeMillis());
                break;
            case "SECURITY_SCAN":
                screen = SecurityScanActivity.class;
                break;
            case "BATTERY":
                screen = BatterySaveActivity.class;
                Prefs.setLong("toolbar_battery_action_time", System.currentTimeMillis());
                break;
            // NETWORK is the only registered action left, so it lands here.
            default:
                screen = NetworkStatusActivity.class;
                break;
        }
        Intent start = IntentHelper.createActivityStartIntentWithFrom(context, screen, "toolbar");
        // putExtras copies every extra of the broadcast, and back_to_main is added after it, so it
        // overrides any value of the same key.
        context.startActivity(start.putExtras(intent).putExtra("back_to_main", true));
    }
}

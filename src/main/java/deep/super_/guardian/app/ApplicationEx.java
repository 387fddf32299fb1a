/*
 * Sets itself as the shared instance, then initializes ActiveAndroid, the locale and the battery
 * monitor. It registers one receiver for the whole process, which turns battery, power and
 * screen-off broadcasts into EventBus events or an in-app broadcast, and it registers the
 * notification action receiver. getInstance returns null until onCreate has run.
 */
package deep.super_.guardian.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.activeandroid.ActiveAndroid;

import deep.antivirus.guardian.settings.BatteryMonitor;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.activity.CoolerActivity;
import deep.super_.guardian.activity.QuickChargingActivity;
import deep.super_.guardian.broadcast.NotificationActionReceiver;
import deep.super_.guardian.model.event.BatteryChangedEvent;
import deep.super_.guardian.model.event.ChargeStartedEvent;
import deep.super_.guardian.model.event.ChargeStateEvent;
import deep.super_.guardian.model.event.ChargeStoppedEvent;
import deep.super_.guardian.util.AppConfig;
import deep.super_.guardian.util.BatteryUtils;
import deep.super_.guardian.util.IntentHelper;
import de.greenrobot.event.EventBus;

/**
 * The process-wide Context. It owns the global settings file, which Prefs reads and writes too.
 */
public class ApplicationEx extends Application {
    private static ApplicationEx instance;

    public static ApplicationEx getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any initialization, so code reached from the calls below can already use
        // getInstance.
        instance = this;
        ActiveAndroid.initialize(this);
        AppConfig.updateLocaleIfNeed(this);
        // Subscribed first, so that it gets the sticky battery broadcast that registering delivers.
        BatteryMonitor.getInstance();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    EventBus.getDefault().post(new BatteryChangedEvent(intent));
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // setPackage limits this broadcast to the app's own receivers; a running
                    // quick-charging screen is told to close when the screen goes off.
                    sendBroadcast(new Intent("action_finish_quick_charging").setPackage(getPackageName()));
                } else {
                    // Only the two power actions reach this branch. A disconnect posts
                    // ChargeStoppedEvent, and both cases post ChargeStateEvent afterwards.
                    EventBus.getDefault().post(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
                            ? new ChargeStartedEvent() : new ChargeStoppedEvent());
                    EventBus.getDefault().post(new ChargeStateEvent());
                    if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) && Prefs.getBoolean("quick_charging_enable", false)) {
                        // The application context has no task of its own, so the activity needs
                        // FLAG_ACTIVITY_NEW_TASK; the screen opens only on connect and only when
                        // quick charging is enabled.
                        startActivity(new Intent(context, QuickChargingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            }
        }, filter);
        NotificationActionReceiver.register(this);
    }

    public SharedPreferences getGlobalSettingPreference() {
        return getSharedPreferences("global_settings", Context.MODE_PRIVATE);
    }

    /** Opens the cooler from a page outside HomeBoostPage, with the current temperature. */
    public void onClickCooler(Activity activity) {
        Intent intent = IntentHelper.createActivityStartIntent(activity, CoolerActivity.class);
        // The temperature goes into the extra "org_temperature" as it reads when the tap happens.
        intent.putExtra("org_temperature", BatteryUtils.getDeviceTemperature(activity));
        activity.startActivity(intent);
    }
}

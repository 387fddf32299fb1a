/*
 * Background service that brings up the app's singleton managers and reacts to EventBus events.
 * onCreate hands the startup work to TaskScheduler.run, which creates each manager through
 * getInstance, starts usage stats and, when the screen is on, network speed monitoring; onCreate
 * then registers for events. ChargeStartedEvent takes usage stats out of power-save status, starts
 * speed monitoring and may run an update check, while ChargeStoppedEvent does the reverse of the
 * first two. onDestroy unregisters and starts the service again.
 */
package deep.super_.guardian.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.usage.stats.AppUsageCollector;

import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.childlock.ChildLockerHelper;
import deep.super_.guardian.log.DebugInfo;
import deep.super_.guardian.log.Logger;
import deep.antivirus.guardian.settings.CleanManager;
import deep.super_.guardian.manager.ConfigManager;
import deep.super_.guardian.manager.DataManager;
import deep.super_.guardian.manager.GuardManager;
import deep.antivirus.guardian.settings.LockerAppManager;
import deep.antivirus.guardian.settings.LockerOverlay;
import deep.antivirus.guardian.settings.NetworkSpeedMonitor;
import deep.super_.guardian.manager.NotifyManager;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.manager.UpdateManager;
import deep.super_.guardian.model.event.ChargeStartedEvent;
import deep.super_.guardian.model.event.ChargeStateEvent;
import deep.super_.guardian.model.event.ChargeStoppedEvent;
import deep.super_.guardian.model.event.ResultEvent;
import deep.super_.guardian.model.event.ShowSettingsEvent;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.AppConfig;
import deep.super_.guardian.util.DateUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.util.UpdateChecker;
import deep.super_.guardian.view.dialog.AppDialog;

import de.greenrobot.event.EventBus;

public class LionWorkService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        startWork();
        EventBus.getDefault().register(this);
        Logger.d("app_init", DebugInfo.getFileLineMethod(1));
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The new instance runs onCreate again, repeating the startup work and registering again.
        startService(new Intent(this, LionWorkService.class));
    }

    private void startWork() {
        runStartupTasks();
        placeholder();
    }

    private void runStartupTasks() {
        // The getInstance calls build each singleton now, in this order, with usage tracking
        // started between LockerOverlay and NotifyManager.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                //init resources
                CleanManager.getInstance();
                ConfigManager.getInstance();
                LockerOverlay.getInstance();
                startStatsTracking();
                NotifyManager.getInstance();
                GuardManager.getInstance();
                DataManager.getInstance();
                UpdateManager.getInstance();
                LockerAppManager.getInstance();
                // With the screen off, speed monitoring waits for a later ChargeStartedEvent to
                // start it.
                if (ScreenUtils.isScreenOn()) {
                    NetworkSpeedMonitor.instance().startMonitor();
                }
            }
        });
    }

    /**
     * Stats start in normal mode and switch to power-save status when the screen is off, matching
     * the state that ChargeStoppedEvent sets.
     */
    private void startStatsTracking() {
        AppUsageCollector.getInstance(ApplicationEx.getInstance()).startStats();
        if (!ScreenUtils.isScreenOn())
            AppUsageCollector.getInstance(getApplicationContext()).enterPowerSaveStatus();
    }

    private void placeholder() {

    }

    /**
     * EventBus runs onEventAsync handlers on a background thread, which is why checkForUpdates
     * posts its update check to the UI thread.
     */
    public void onEventAsync(ChargeStartedEvent event) {
        AppUsageCollector.getInstance(getApplicationContext()).exitPowerSaveStatus();
        checkForUpdates();
        NetworkSpeedMonitor.instance().startMonitor();
    }

    public void onEventAsync(ChargeStoppedEvent event) {
        AppUsageCollector.getInstance(getApplicationContext()).enterPowerSaveStatus();
        NetworkSpeedMonitor.instance().stopMonitor();
    }

    public void onEventAsync(ChargeStateEvent event) {
    }

    /**
     * Every ResultEvent resets the child-lock unlock time.
     */
    public void onEventMainThread(ResultEvent event) {
        ChildLockerHelper.resetUnLockTime();
    }

    public void onEventMainThread(ShowSettingsEvent event) {
        // The locale is refreshed before the dialog is built so its text uses the current
        // language.
        AppConfig.updateLocaleIfNeed(this);
        final AppDialog appDialog = new AppDialog(this);
        // A Service has no activity window for the dialog, so it is shown as a system alert window
        // instead.
        appDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        appDialog.setCanceledOnTouchOutside(false);
        appDialog.show();
    }

    private void checkForUpdates() {
        // The check is skipped when either the update dialog or the update notification was
        // recorded today. A missing preference reads as 0, which is not today, so a first run goes
        // ahead.
        if (DateUtils.isToday(Prefs.getLong("last_check_dialog_time", 0L)))
            return;
        if (DateUtils.isToday(Prefs.getLong("last_check_notify_time", 0L)))
            return;
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateChecker.getInstance().checkUpdate(LionWorkService.this);
            }
        });
    }
}

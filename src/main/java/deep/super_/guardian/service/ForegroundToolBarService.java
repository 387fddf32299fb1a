/*
 * Keeps an ongoing foreground notification that works as a quick-action toolbar with boost,
 * battery, junk clean, CPU and network speed sections. onCreate waits 500 ms, then posts the
 * notification through updateNotification, starts an 8-second refresh loop and registers for
 * EventBus charge events. Both the first post and every refresh call buildRemoteViews. That method
 * reads live figures and preference timestamps to choose icons and colors, and it renders the
 * battery and CPU gauges into bitmaps from an inflated layout that is never shown.
 * ChargeStoppedEvent cancels the loop and ChargeStartedEvent restarts it. onDestroy stops the loop
 * and starts the service again.
 */
package deep.super_.guardian.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import deep.super_.guardian.R;
import deep.super_.guardian.activity.MainActivity;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.config.HomeBoostPage;
import deep.super_.guardian.log.DebugInfo;
import deep.super_.guardian.log.Logger;
import deep.antivirus.guardian.settings.BatteryMonitor;
import deep.antivirus.guardian.settings.BatterySaveManager;
import deep.antivirus.guardian.settings.NetworkSpeedMonitor;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.model.event.ChargeStartedEvent;
import deep.super_.guardian.model.event.ChargeStoppedEvent;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.AppConfig;
import deep.super_.guardian.util.BatteryUtils;
import deep.super_.guardian.util.CpuUsage;
import deep.super_.guardian.util.DateUtils;
import deep.super_.guardian.util.DimenUtils;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.MemoryUtils;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.ScreenUtils;
import deep.super_.guardian.view.CircleProgressBar;
import deep.super_.guardian.view.PowerBoostProgressBar;

import de.greenrobot.event.EventBus;

public class ForegroundToolBarService extends Service {
    /**
     * Storage percentage from the latest buildRemoteViews pass, truncated to int.
     */
    private int storagePercent;
    private final int boostInterval = 43200000;
    /**
     * 1,800,000 ms, which is 30 minutes. A section keeps its normal look while its last-run
     * preference timestamp is newer than this. Junk clean also waits until the toolbar boost
     * action is older than this.
     */
    private final int cooldownInterval = 1800000;
    private int boostPercent;
    /**
     * Battery level that the cached bitmap was drawn for. It starts at 0, but the first pass still
     * draws because batteryBitmap is null then.
     */
    private int lastBatteryPercent;
    /**
     * CPU value from the previous pass. A different value makes the ring view invalidate before
     * its bitmap is taken.
     */
    private int lastCpuPercent;
    /**
     * Battery gauge bitmap reused across refreshes until the battery level changes.
     */
    private Bitmap batteryBitmap;
    /**
     * notify_bar_view is inflated once on the first buildRemoteViews and is not added to any
     * window, so the gauges inside it are measured and laid out by hand.
     */
    private View layoutView;
    /**
     * Created in updateNotification and reused by the refresh task to repost with new content. The
     * task posts nothing while it is null.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and kept, so that cancelUpdates removes the same Runnable object that
     * scheduleUpdates handed to TaskScheduler.
     */
    private Runnable refreshTask;

    @Override
    public void onCreate() {
        super.onCreate();
        // The 500 ms delay covers the first build, the refresh loop and EventBus registration
        // together. Charge events posted before it fires do not reach this instance.
        TaskScheduler.schedule(500, new Runnable() {
            @Override
            public void run() {

                // Posting first creates notificationBuilder, which the refresh task needs before
                // it can repost anything.
                updateNotification(true);
                scheduleUpdates();
                EventBus.getDefault().register(ForegroundToolBarService.this);
            }
        });
        Logger.d("app_init", DebugInfo.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service runs only when started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops charge events from rescheduling the loop on this ending
        // instance.
        EventBus.getDefault().unregister(this);
        // This instance's refresh task stops too; the new instance schedules its own.
        if (refreshTask != null) {
            cancelUpdates();
        }
        // The new instance runs onCreate again, which posts the notification and starts its own
        // loop.
        startService(new Intent(this, ForegroundToolBarService.class));
    }

    public void onEventMainThread(ChargeStoppedEvent event) {
        // Registration in onCreate comes after scheduleUpdates, so refreshTask is already set when
        // this event arrives. The notification keeps its last content until a ChargeStartedEvent
        // resumes the loop.
        cancelUpdates();
    }

    public void onEventMainThread(ChargeStartedEvent event) {
        // Reuses the same refreshTask and runs it at once, then every 8 seconds.
        scheduleUpdates();
    }

    private void updateNotification(boolean isShow) {
        // False would call stopForeground(true), dropping the foreground state and removing its
        // notification; onCreate passes true.
        if (isShow) {
            Resources res = ApplicationEx.getInstance().getResources();
            // Tapping the notification body opens MainActivity. With request code 0 and flags 0,
            // an existing matching PendingIntent is returned unchanged.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    IntentHelper.createActivityStartIntent(ForegroundToolBarService.this, MainActivity.class), 0);
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo_noti)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.logo_demo))
                    .setContentTitle(res.getText(R.string.quick_operation))
                    .setContentIntent(contentIntent);
            RemoteViews mRemoteView = buildRemoteViews();
            notificationBuilder.setContent(mRemoteView);
            // Max priority plus the ongoing and no-clear flags rank the toolbar highest and keep
            // the user from swiping it away.
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            Notification notification = notificationBuilder.getNotification();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            // The id is 2 when the language setting is "tr" and 1 otherwise. The refresh task
            // repeats this choice so that it replaces this same notification.
            int mNotificationId = AppConfig.get().getLanguage().equals("tr") ? 2 : 1;
            startForeground(mNotificationId, notification);
        } else {
            stopForeground(true);
        }
    }

    private void scheduleUpdates() {
        // Creating the Runnable only once means repeated scheduleUpdates calls and cancelUpdates
        // all refer to one object.
        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    RemoteViews mRemoteView = buildRemoteViews();
                    // Null until updateNotification has run; in that case the pass builds views
                    // but posts nothing.
                    if (notificationBuilder != null) {
                        notificationBuilder.setContent(mRemoteView);
                        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                        Notification notification = notificationBuilder.getNotification();
                        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                        boolean isTrLangauge = AppConfig.get().getLanguage().equals("tr");
                        int mNotificationId = isTrLangauge ? 2 : 1;
                        // Calling startForeground again with the same id replaces the showing
                        // notification's content.
                        startForeground(mNotificationId, notification);
                    }
                }
            };
        }
        // A delay of 0 and a period of 8000 ms make the first refresh run at once, then every 8
        // seconds after that.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 8000, refreshTask);
    }

    private void cancelUpdates() {
        TaskScheduler.removeScheduledTask(refreshTask);
    }

    /**
     * Renders the CPU ring from layoutView into a bitmap, so layoutView must already be inflated,
     * which buildRemoteViews does before calling this. The normal state uses a light green ring on
     * background A; otherwise a warning red ring on background A1.
     */
    private Bitmap drawCpuBitmap(int percent, boolean isNormal, boolean invalidate) {
        CircleProgressBar cpuPb = (CircleProgressBar) layoutView.findViewById(R.id.circleProcessBar);
        int ringColor = isNormal ? ResourceUtils.getColor(R.color.light_green) : ResourceUtils.getColor(R.color.warming_red);
        cpuPb.setCirclePaintColor(ringColor);
        int ringBgColor = isNormal ? ResourceUtils.getColor(R.color.A) : ResourceUtils.getColor(R.color.A1);
        cpuPb.setCircleProgressBgColor(ringBgColor);
        cpuPb.setProgress(percent);
        cpuPb.setCircleWidth(ScreenUtils.dp2Px(4));
        // No parent lays this view out, so fixed bounds are set: left 0, top -4 dp, right 67 dp,
        // bottom 54 dp. That gives a 67 by 58 dp area.
        cpuPb.layout(0, DimenUtils.dpToPx(-4f, getResources()), DimenUtils.dpToPx(67f, getResources()), DimenUtils.dpToPx(54f, getResources()));
        // The drawing cache has to be enabled for getDrawingCache to return the rendered ring.
        cpuPb.setDrawingCacheEnabled(true);
        if (invalidate)
            cpuPb.invalidate();
        // The bitmap is taken before destroyDrawingCache and setDrawingCacheEnabled(false) release
        // the cache. The returned bitmap is what the RemoteViews carries.
        Bitmap bitmapCache = Bitmap.createBitmap(cpuPb.getDrawingCache(true));
        cpuPb.destroyDrawingCache();
        cpuPb.setDrawingCacheEnabled(false);
        return bitmapCache;
    }

    /**
     * Builds a new RemoteViews from result_view on every call and fills each toolbar section from
     * live readings and preference timestamps. The caller is the one that posts it.
     */
    private RemoteViews buildRemoteViews() {
        // The locale is refreshed before any layout is inflated or string read in this pass, so a
        // changed language setting shows up on the next refresh.
        AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews mRemoteView = new RemoteViews(getPackageName(), R.layout.result_view);
        boolean shouldShowCoolDown;
        // Inflated only on the first pass; later passes reuse the same gauge views.
        if (layoutView == null) {
            layoutView = LayoutInflater.from(this).inflate(R.layout.notify_bar_view, null);
        }
        //BOOST
        long totalMemoryInBytes = MemoryUtils.total();
        long usedMemoryInBytes = totalMemoryInBytes - MemoryUtils.available();
        int percent = 0;
        int keepBoostPromotion = Prefs.getKeepBoostPromotion();
        // Example: total 4,000,000,000 and available 1,000,000,000 bytes give used 3,000,000,000,
        // and 300,000,000,000 divided by 4,000,000,000 gives 75. A total of 0 leaves percent at 0
        // and avoids dividing by zero.
        if (totalMemoryInBytes != 0) {
            percent = (int) (usedMemoryInBytes * 100 / totalMemoryInBytes);
            // A non-zero stored keepBoostPromotion caps the shown value, so 75 measured with 60
            // stored becomes 60.
            if (keepBoostPromotion != 0) {
                percent = Math.min(percent, keepBoostPromotion);
                percent += (int) (Math.random() * 1);
            }
        }
        // Boost looks normal when memory use is under the threshold or when a boost ran within the
        // last 30 minutes.
        boolean isNormalBoost = percent < HomeBoostPage.boostThreshold || System.currentTimeMillis() - Prefs.getLong("last_boost_time", 0L) < cooldownInterval;
        long lastActionBoost = Prefs.getLong("toolbar_boost_action_time", 0L);
        // The cool-down look also applies when the toolbar boost button was used today. The
        // junk-clean section below reads this value before it is reassigned.
        shouldShowCoolDown = isNormalBoost || DateUtils.isToday(lastActionBoost);
        mRemoteView.setImageViewResource(R.id.boost, shouldShowCoolDown ? R.drawable.ic_cool_down : R.drawable.ic_boost);
        // Resource 0 leaves the badge empty, so the completion badge appears only next to the
        // active boost icon.
        mRemoteView.setImageViewResource(R.id.boost_complete, shouldShowCoolDown ? 0 : R.drawable.ic_complete);
        boostPercent = percent;
        //BATTERY SAVE
        boolean isBatterySaveTimeOK = BatterySaveManager.batteryList.size() == 0 || System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0L) < cooldownInterval;
        long lastActionBatterySave = Prefs.getLong("toolbar_battery_action_time", 0L);
        boolean isActionBoostTimeOK = System.currentTimeMillis() - Prefs.getLong("toolbar_boost_action_time", 0L) > cooldownInterval;
        boolean isNormalBatterySave = !(!isBatterySaveTimeOK && shouldShowCoolDown && isActionBoostTimeOK);
        DateUtils.isToday(lastActionBatterySave);
        Bitmap batteryBitmap = this.batteryBitmap;
        int currentBatteryPercent = BatteryMonitor.availBatteryPercent();
        // The gauge is redrawn only when the level moved or nothing is cached yet. A level that
        // stays at 64 percent reuses the same bitmap on every refresh.
        if (lastBatteryPercent != currentBatteryPercent || batteryBitmap == null) {
            View batteryView = layoutView.findViewById(R.id.layout_battery_bar);
            PowerBoostProgressBar batteryPb = (PowerBoostProgressBar) batteryView.findViewById(R.id.process_batter);
            batteryPb.setMaxProgress(100);
            // Below 30 percent, the section uses the red bar.
            if (currentBatteryPercent < 30) {
                batteryPb.setProgressColor(ResourceUtils.getColor(R.color.batter_red));
            } else {
                batteryPb.setProgressColor(ResourceUtils.getColor(R.color.batter_green));
            }
            batteryPb.setProgress(currentBatteryPercent);
            // UNSPECIFIED specs let the detached view take its natural size, and layout then
            // applies that size so the drawing cache gets non-zero bounds.
            batteryView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            batteryView.layout(0, 0, batteryView.getMeasuredWidth(), batteryView.getMeasuredHeight());
            batteryView.invalidate();
            // buildDrawingCache renders the laid-out view. The bitmap from getDrawingCache is kept
            // in the field for later passes.
            batteryView.buildDrawingCache();
            batteryBitmap = batteryView.getDrawingCache();
            this.batteryBitmap = batteryBitmap;
        }
        lastBatteryPercent = currentBatteryPercent;
        // Each refresh builds new RemoteViews, so the icon, low below 30 percent, is set every time.
        mRemoteView.setImageViewResource(R.id.battery, currentBatteryPercent < 30 ? R.drawable.ic_battery_low : R.drawable.ic_battery_normal);
        // If no bitmap came back, result_pb is simply left unset in this pass.
        if (batteryBitmap != null) mRemoteView.setImageViewBitmap(R.id.result_pb, batteryBitmap);
        //JUNK CLEAN
        int currentStoragePercent = (int) ScreenUtils.storagePercent();
        // Junk clean counts as fine when storage use is under 30 percent or a clean ran within
        // 7,200,000 ms, which is two hours.
        boolean isCleanStorageOk = ScreenUtils.storagePercent() < 30 || System.currentTimeMillis() - Prefs.getLong("last_junk_clean", 0L) < 7200000;
        isActionBoostTimeOK = System.currentTimeMillis() - Prefs.getLong("toolbar_boost_action_time", 0L) > cooldownInterval;
        // The junk button turns active only when storage needs cleaning, the boost section shows
        // cool-down and the toolbar boost action is over 30 minutes old, so it never prompts
        // alongside an active boost button. Example: storage at 45 percent, last clean 3 hours
        // ago, boost normal and toolbar boost used 1 hour ago give false.
        boolean isNormalJunkClean = !(!isCleanStorageOk && shouldShowCoolDown && isActionBoostTimeOK);
        long lastActionCleanJunk = Prefs.getLong("toolbar_clean_action_time", 0L);
        // From here shouldShowCoolDown holds the junk-clean state, and a toolbar clean action
        // today keeps the normal look. In the example, with no clean action today it stays false,
        // so the junk icon and its badge appear.
        shouldShowCoolDown = isNormalJunkClean || DateUtils.isToday(lastActionCleanJunk);
        mRemoteView.setImageViewResource(R.id.junk_clean, shouldShowCoolDown ? R.drawable.ic_clean_normal : R.drawable.ic_junk_clean);
        mRemoteView.setImageViewResource(R.id.junk_clean_complete, shouldShowCoolDown ? 0 : R.drawable.ic_complete);


        this.storagePercent = currentStoragePercent;
        //CPU COOLING
        int cpuPercent = CpuUsage.getRealTimeCpuInfoWithFilter();
        // CPU counts as normal under 70 percent or within 30 minutes of the last recorded high
        // usage. Example: 85 percent with the last high usage 40 minutes ago is not normal, so the
        // ring and number turn warning red and the badge shows.
        boolean isCpuTimeOK = cpuPercent < 70 || System.currentTimeMillis() - Prefs.getLong("last_cpu_much_usage_time", 0L) < cooldownInterval;
        boolean isNormalCpu = isCpuTimeOK;
        // The ring view is invalidated only when the value differs from the previous pass.
        Bitmap cpuBitmap = drawCpuBitmap(cpuPercent, isNormalCpu, lastCpuPercent != cpuPercent);
        mRemoteView.setImageViewBitmap(R.id.cpu_pb, cpuBitmap);
        boolean isTrLangauge = AppConfig.get().getLanguage().equals("tr");
        mRemoteView.setTextViewText(R.id.tv_number, NumberFormatUtils.formatLocaleInteger(cpuPercent));
        mRemoteView.setTextColor(R.id.tv_number, getResources().getColor(isNormalCpu ? R.color.light_green : R.color.warming_red));
        mRemoteView.setImageViewResource(R.id.icon_cpu, isNormalCpu ? 0 : R.drawable.ic_complete);
        // For "tr" the percent sign goes before the number through tv_begin_percent, otherwise
        // after it through tv_end_percent. The other field gets null text.
        mRemoteView.setTextViewText(R.id.tv_begin_percent, isTrLangauge ? "%" : null);
        mRemoteView.setTextViewText(R.id.tv_end_percent, isTrLangauge ? null : "%");
        mRemoteView.setTextColor(R.id.tv_begin_percent, getResources().getColor(isNormalCpu ? R.color.light_green : R.color.warming_red));
        mRemoteView.setTextColor(R.id.tv_end_percent, getResources().getColor(isNormalCpu ? R.color.light_green : R.color.warming_red));

        this.lastCpuPercent = cpuPercent;
        //NETWORK SPEED
        String[] strings = NetworkSpeedMonitor.instance().getTotalNetworkSpeedString();
        mRemoteView.setTextViewText(R.id.tv_upload_speed, strings[0]);
        mRemoteView.setTextViewText(R.id.tv_download_speed, strings[1]);

        // Labels are set again on every pass so they follow the locale refreshed at the start.
        mRemoteView.setTextViewText(R.id.tv_speed_up, ResourceUtils.getString(R.string.speed_up));
        mRemoteView.setTextViewText(R.id.tv_speed_boost, ResourceUtils.getString(R.string.boost_complete));
        mRemoteView.setTextViewText(R.id.tv_battary_save, ResourceUtils.getString(R.string.battery_save));
        mRemoteView.setTextViewText(R.id.tv_clean_junk, ResourceUtils.getString(R.string.clean_btn));

        // Each button sends its own broadcast action under a distinct request code from 1 to 6.
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent take this pass's extras.
        mRemoteView.setOnClickPendingIntent(
                R.id.layout_boost,
                PendingIntent.getBroadcast(this, 1, new Intent("deep.super.guardian.action.BOOST"), PendingIntent.FLAG_UPDATE_CURRENT)
        );
        // The CPU broadcast carries the device temperature read in this pass under
        // org_temperature, and FLAG_UPDATE_CURRENT refreshes that value every 8 seconds.
        mRemoteView.setOnClickPendingIntent(
                R.id.cpu,
                PendingIntent.getBroadcast(this, 2, new Intent("deep.super.guardian.action.CPU")
                                .putExtra("org_temperature", BatteryUtils.getDeviceTemperature(this)),
                        PendingIntent.FLAG_UPDATE_CURRENT)
        );
        mRemoteView.setOnClickPendingIntent(
                R.id.layout_junk_clean,
                PendingIntent.getBroadcast(this, 3, new Intent("deep.super.guardian.action.CLEAN"), PendingIntent.FLAG_UPDATE_CURRENT)
        );
        mRemoteView.setOnClickPendingIntent(
                R.id.security_scan,
                PendingIntent.getBroadcast(this, 4, new Intent("deep.super.guardian.action.SECURITY_SCAN"), PendingIntent.FLAG_UPDATE_CURRENT)
        );
        mRemoteView.setOnClickPendingIntent(
                R.id.layout_battery,
                PendingIntent.getBroadcast(this, 5, new Intent("deep.super.guardian.action.BATTERY"), PendingIntent.FLAG_UPDATE_CURRENT)
        );
        mRemoteView.setOnClickPendingIntent(
                R.id.network,
                PendingIntent.getBroadcast(this, 6, new Intent("deep.super.guardian.action.NETWORK"), PendingIntent.FLAG_UPDATE_CURRENT)
        );
        return mRemoteView;
    }

}

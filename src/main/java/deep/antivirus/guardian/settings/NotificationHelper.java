/*
 * Builds and posts the app's custom status-bar notifications for boost, battery saving, high
 * temperature, Wi-Fi and new-app security scans, updates, junk cleaning, fast battery drain, high
 * network use and high CPU use. Most send methods follow the same path: they build an Intent for
 * the target activity with parent_type and back_to_main extras, wrap it in a one-shot
 * PendingIntent, fill a RemoteViews layout, log one statistics event, and post under a fixed id
 * that no other method here uses. Some methods build on the caller's thread and others hand their
 * work to TaskScheduler. The private create*Views helpers return null to cancel a notification
 * when an app name resolves to empty or the junk size is not positive. Daily caps and cooldowns
 * are kept as counters and timestamps in Prefs, shared across calls.
 */
package deep.antivirus.guardian.settings;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.shared.sync.SyncLock;
import com.updater.client.core.UpdateInfo;

import deep.super_.guardian.R;
import deep.super_.guardian.activity.BatteryInstantActivity;
import deep.super_.guardian.activity.BatterySaveActivity;
import deep.super_.guardian.activity.BoostResultActivity;
import deep.super_.guardian.activity.CoolerActivity;
import deep.super_.guardian.activity.CpuUsageListActivity;
import deep.super_.guardian.activity.JunkCleanActivity;
import deep.super_.guardian.activity.NetworkStatusActivity;
import deep.super_.guardian.activity.SecurityScanActivity;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.pojo.RecordState;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.util.AppConfig;
import deep.super_.guardian.util.DateUtils;
import deep.super_.guardian.util.IntentHelper;
import deep.super_.guardian.util.MemoryUtils;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.util.PackageUtils;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.util.StringUtils;
import deep.super_.guardian.util.WifiHelper;

import java.util.List;

public class NotificationHelper
{

  /**
   * Created lazily in getInstance, which checks it again inside a lock on SyncLock.class so that
   * two threads that both saw null do not each construct a helper.
   */
  private static NotificationHelper instance = null;
  /**
   * Both fields are taken from the ApplicationEx instance when the singleton is constructed. They
   * are package-private so UpdateNotificationTask can use the same context and post through the
   * same manager.
   */
  Context             context             = ApplicationEx.getInstance();
  NotificationManager notificationManager = (NotificationManager) ApplicationEx.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

  public static NotificationHelper getInstance()
  {
    if (instance == null)
    {
      synchronized (SyncLock.class)
      {
        if (instance == null)
        {
          instance = new NotificationHelper();
        }
      }
    }
    // After the first call, every caller gets the same helper, so the Prefs-based caps and the
    // notification ids below are shared app-wide.
    return instance;
  }


  /**
  * 发送加速通知
  */
  public void sendBoostNotification()
  {
    // All of the work, including the cleanable-list query, is passed to TaskScheduler instead of
    // being done directly in this method.
    TaskScheduler.run(new Runnable()
    {
      @Override
      public void run()
      {
        Intent intentClick = IntentHelper.createActivityStartIntent(context, BoostResultActivity.class);
        intentClick.putExtra("parent_type", "加速页面-通知栏");
        intentClick.putExtra("back_to_main", true);
        // The request code is the current time cast to int, so intents created in different
        // milliseconds get separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras on a
        // match, and FLAG_ONE_SHOT lets the intent fire only once. Every notification in this
        // class uses this same pattern.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentClick, PendingIntent
        .FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // 初始化视图
        AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
        // updateLocaleIfNeed runs before any resource string is read, so the texts below come from
        // whatever configuration it sets.
        RemoteViews contextView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notification);

        contextView.setImageViewResource(R.id.notification_image, R.drawable.boost_memory);// icon
        contextView.setTextViewText(R.id.notification_title, ResourceUtils.getString(R.string.boost));
        contextView.setTextColor(R.id.notification_title, ResourceUtils.getColor(R.color.notification_title_color));
        // The count shown never drops below 5. For example, 2 cleanable apps display as 5, and 12
        // display as 12. The number is formatted with locale digits and inserted into the
        // can_clean_apps template, which is then parsed as HTML.
        int appsSize = Math.max(5, CleanManager.getInstance().getCanCleanList(true, true).size());
        contextView.setTextViewText(R.id.notification_text, Html.fromHtml(String.format(ResourceUtils.getString(R.string.can_clean_apps), NumberFormatUtils
          .formatLocaleInteger(appsSize))));

        // setViewBackground applies the drawable through a RemoteViews setInt call on
        // setBackgroundResource.
        setViewBackground(contextView, R.id.notification_button, R.drawable.notification_bluebutton);// 按钮颜色
        contextView.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.boost_now));


        // 创建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.monitor_statusbar_icon).setAutoCancel
          (true).setContent(contextView).setContentIntent(pendingIntent);

        // Each send opens a statistics session, logs one event and closes the session, all before
        // posting.
        StatisticsLogger.onStartSession(ApplicationEx.getInstance());
        StatisticsLogger.logEvent("通知栏显示-加速");
        StatisticsLogger.onEndSession(ApplicationEx.getInstance());
        // Id 16 belongs only to this method, so a new boost notification replaces the previous
        // boost one and leaves other kinds in place.
        notificationManager.notify(16, builder.build());
      }
    });
  }

  /**
  * 发送一键省电通知
  */
  public void sendOneTapSaveBattery()
  {
    // Unlike the boost notification, this method builds and posts on the calling thread.
    Intent intentClick = IntentHelper.createActivityStartIntent(context, BatterySaveActivity.class);
    intentClick.putExtra("parent_type", "省电页面-通知栏-一键省电");
    intentClick.putExtra("back_to_main", true);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentClick, PendingIntent
      .FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());


    // 初始化视图
    AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
    // This uses the small layout, which has a single title field (notification_small_title) and no
    // separate body text.
    RemoteViews contextView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notification_small);

    contextView.setTextViewText(R.id.notification_small_title, ResourceUtils.getString(R.string.save_battery_mode));
    contextView.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.battery_save_life));
    contextView.setImageViewResource(R.id.notification_image, R.drawable.app_icon);

    // 创建通知
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.monitor_statusbar_icon).setAutoCancel
      (true).setContent(contextView).setContentIntent(pendingIntent);

    StatisticsLogger.onStartSession(ApplicationEx.getInstance());
    StatisticsLogger.logEvent("通知栏显示-一键省电");
    StatisticsLogger.onEndSession(ApplicationEx.getInstance());
    // Id 32 is separate from the low-battery notification's 128, although both open
    // BatterySaveActivity.
    notificationManager.notify(32, builder.build());
  }


  /**
  * 发送温度过高通知
  */
  public void sendHighTemperatureNotification(final int temperature)
  {
    TaskScheduler.run(new Runnable()
    {
      @Override
      public void run()
      {
        // This is a cooldown. The last post time is read from Prefs and defaults to 0, so the
        // first call ever always passes.
        long lastShowTime = Prefs.getLong("high_temperature_time", 0);
        // 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours. A call 90 minutes after the last
        // post is ignored, while one at 2 h 1 min posts again.
        if (System.currentTimeMillis() - lastShowTime > 2 * 60 * 60 * 1000)
        {
          Intent intentClick = IntentHelper.createActivityStartIntent(context, CoolerActivity.class);
          intentClick.putExtra("parent_type", "降温頁面-通知栏");
          intentClick.putExtra("back_to_main", true);
          PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentClick, PendingIntent
            .FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

          // 初始化视图
          AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
          RemoteViews contextView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notification_small);

          contextView.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.phone_is_high_tempureture));
          // The temperature is formatted with locale digits, inserted into the title template and
          // parsed as HTML.
          contextView.setTextViewText(R.id.notification_small_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string
            .phone_is_high_tempureture_title), NumberFormatUtils.formatLocaleInteger(temperature))));
          contextView.setImageViewResource(R.id.notification_image, R.drawable.tracking_dangeroustempature_icon);// icon

          // 创建通知
          NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.monitor_statusbar_icon)
            .setAutoCancel(true).setContent(contextView).setContentIntent(pendingIntent);

          StatisticsLogger.onStartSession(ApplicationEx.getInstance());
          StatisticsLogger.logEvent("通知栏显示-降温通知");
          StatisticsLogger.onEndSession(ApplicationEx.getInstance());
          notificationManager.notify(64, builder.build());
          // The timestamp is saved only after notify, so calls skipped by the check never extend
          // the cooldown.
          Prefs.setLong("high_temperature_time", System.currentTimeMillis());
        }
      }
    });
  }


  /**
   * WIFI接入通知
   */
  public void sendWifiSecurityCheckNotification(String ssid)
  {
    // 如果不是今天第一次推送, 重置次数
    long lastCheckTime = Prefs.getLong("last_notification_wifi_check_time", 0);
    // This is a daily cap. If the last post was not today, the counter restarts at 0 before it is
    // checked.
    if (!DateUtils.isToday(lastCheckTime))
    {
      Prefs.setInt("notification_wifi_check_count", 0);
    }

    // 每天最多提醒三次
    int currentCount = Prefs.getInt("notification_wifi_check_count", 0);
    // Counts 0, 1 and 2 pass, so at most three posts happen per day. The fourth call sees 3 and
    // does nothing.
    if (currentCount <= 2)
    {
      // Counter and time are stored before the notification is built, so a call counts toward the
      // cap as soon as it passes the check.
      Prefs.setInt("notification_wifi_check_count", ++currentCount);
      Prefs.setLong("last_notification_wifi_check_time", System.currentTimeMillis());
      Logger.d("wifi", "send notify now ...");

      // 页面跳转
      Intent intentClick = IntentHelper.createActivityStartIntent(context, SecurityScanActivity.class);
      // This notification passes scan_type 1. The new-app notification passes 16 together with the
      // package name.
      intentClick.putExtra("scan_type", 1);
      intentClick.putExtra("parent_type", "安全扫描-WIFI接入通知点击");
      intentClick.putExtra("back_to_main", true);

      // 视图创建
      RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
      contentView.setImageViewResource(R.id.notification_image, R.drawable.wifi_notify);// icon
      String validSsid = WifiHelper.convertValidString(ssid);

      // 最多显示20个字符
      if (validSsid.length() > 20)
      {
        // Names longer than 20 characters are cut to their first 20 plus "...". For example, a
        // 25-character SSID shows as 23 characters.
        validSsid = validSsid.substring(0, 20) + "...";
      }
      // The shortened name is placed into the connect_to_wifi_notify template, which is then
      // parsed as HTML.
      contentView.setTextViewText(R.id.notification_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.connect_to_wifi_notify), validSsid)));

      // 文案
      contentView.setTextColor(R.id.notification_title, ResourceUtils.getColor(R.color.notification_title_color));
      contentView.setTextViewText(R.id.notification_text, ResourceUtils.getString(R.string.check_immediately));
      contentView.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.security_check_content));
      setViewBackground(contentView, R.id.notification_button, R.drawable.notification_bluebutton);

      PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentClick, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
      // 创建通知
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.monitor_statusbar_icon).setAutoCancel
        (true).setContent(contentView).setContentIntent(contentIntent);

      StatisticsLogger.onStartSession(ApplicationEx.getInstance());
      StatisticsLogger.logEvent("通知栏显示-WIFI安全扫描");
      StatisticsLogger.onEndSession(ApplicationEx.getInstance());
      // Id 8 is used only for Wi-Fi notifications, so a new one replaces an unread earlier one.
      notificationManager.notify(8, builder.build());
    }
  }


  /**
   * 低电量通知
   */
  public void sendBatteryLowPowerNotification()
  {
    // This opens the same BatterySaveActivity as sendOneTapSaveBattery. Only the parent_type
    // extra, the texts and the notification id differ, and it also runs on the calling thread.
    Intent intentClick = IntentHelper.createActivityStartIntent(context, BatterySaveActivity.class);
    intentClick.putExtra("parent_type", "省电页面-通知栏-低电量通知");
    intentClick.putExtra("back_to_main", true);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentClick, PendingIntent
      .FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());


    // 初始化视图
    AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
    RemoteViews contextView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notification_small);
    contextView.setTextViewText(R.id.notification_small_title, ResourceUtils.getString(R.string.battery_inadequacy));
    contextView.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.now_to_extend_battery_life));
    contextView.setImageViewResource(R.id.notification_image, R.drawable.app_icon);// icon

    // 创建通知
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.monitor_statusbar_icon).setAutoCancel
      (true).setContent(contextView).setContentIntent(pendingIntent);

    StatisticsLogger.onStartSession(ApplicationEx.getInstance());
    StatisticsLogger.logEvent("通知栏显示-低电量通知");
    StatisticsLogger.onEndSession(ApplicationEx.getInstance());
    notificationManager.notify(128, builder.build());
  }

  /**
   * 新应用安装通知
   */
  public void sendInstalledAppSecurityCheckNotification(final String appPackage)
  {
    // Package-name resolution and icon loading happen inside the task given to TaskScheduler.
    TaskScheduler.run(new Runnable()
    {
      @Override
      public void run()
      {
        // 页面跳转
        Intent intentClick = IntentHelper.createActivityStartIntent(context, SecurityScanActivity.class);
        intentClick.putExtra("scan_type", 16);
        // The installed package travels in the intent, so the scan screen knows which app to
        // check.
        intentClick.putExtra("package_name", appPackage);
        intentClick.putExtra("parent_type", "安全扫描-新装APP通知点击");
        intentClick.putExtra("back_to_main", true);

        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentClick, PendingIntent
          .FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        //  视图创建
        RemoteViews contentView = createInstalledAppViews(appPackage);
        // A null view means the package name resolved to an empty app name. In that case nothing
        // is logged or posted.
        if (contentView != null)
        {
          NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.monitor_statusbar_icon)
            .setAutoCancel(true).setContent(contentView).setContentIntent(contentIntent);
          StatisticsLogger.onStartSession(ApplicationEx.getInstance());
          StatisticsLogger.logEvent("通知栏显示-新装APP安全扫描");
          StatisticsLogger.onEndSession(ApplicationEx.getInstance());
          // Id 2048 means that installing a second app replaces the notification for the first
          // one.
          notificationManager.notify(2048, builder.build());
        }

      }
    });
  }

  /**
   * 升级通知
   */
  public void sendAppUpdateNotification(final UpdateInfo update)
  {
    // UpdateNotificationTask builds this notification and reads the context and manager from this
    // helper.
    TaskScheduler.run(new UpdateNotificationTask(this, update));
  }


  /**
   * 发送垃圾清理通知
   */
  public void sendJunkCleanNotification(final long junkFileSize)
  {
    TaskScheduler.run(new Runnable()
    {
      @Override
      public void run()
      {
        Intent intentClick = IntentHelper.createActivityStartIntent(context, JunkCleanActivity.class);
        intentClick.putExtra("parent_type", "垃圾清理-预扫描通知点击");
        intentClick.putExtra("back_to_main", true);
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentClick, PendingIntent
          .FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        //  视图创建
        RemoteViews contentView = createJunkCleanViews(junkFileSize);
        // createJunkCleanViews returns null for a size of 0 or less, so an empty scan posts
        // nothing.
        if (contentView != null)
        {
          NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.monitor_statusbar_icon)
            .setAutoCancel(true).setContent(contentView).setContentIntent(contentIntent);
          StatisticsLogger.onStartSession(ApplicationEx.getInstance());
          StatisticsLogger.logEvent("通知栏显示-预扫描通知");
          StatisticsLogger.onEndSession(ApplicationEx.getInstance());
          notificationManager.notify(8192, builder.build());
        }
      }
    });
  }


  /**
   * 报警电池消耗过快通知
   */
  public void sendBatteryDrainFastNotification(final String packageName)
  {
    // 如果不是今天第一次推送, 重置次数
    long lastShowBatteryDrainFastTime = Prefs.getLong("last_notification_battery_drain_time", 0);
    // This cap works like the Wi-Fi one but uses its own keys, so the two limits are counted
    // separately.
    if (!DateUtils.isToday(lastShowBatteryDrainFastTime))
    {
      Prefs.setInt("notification_battery_drain_count", 0);
    }
    // 每天最多提醒三次
    int currentCount = Prefs.getInt("notification_battery_drain_count", 0);
    // At most three posts are allowed per day, because counts 0 through 2 pass.
    if (currentCount <= 2)
    {
      // The slot is used up here, before the task runs. A package whose name cannot be resolved
      // therefore still takes one of the three daily slots.
      Prefs.setInt("notification_battery_drain_count", ++currentCount);
      Prefs.setLong("last_notification_battery_drain_time", System.currentTimeMillis());

      TaskScheduler.run(new Runnable()
      {
        @Override
        public void run()
        {
          Intent intentClick = IntentHelper.createActivityStartIntent(context, BatteryInstantActivity.class);
          intentClick.putExtra("parent_type", "实时耗电-快速耗电通知点击");
          intentClick.putExtra("back_to_main", true);
          PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentClick, PendingIntent
            .FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
          // 创建视图
          RemoteViews contentView = createBatteryDrainViews(packageName);
          // createBatteryDrainViews returns null when the app name is empty. Then no event is
          // logged and nothing is posted.
          if (contentView != null)
          {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.monitor_statusbar_icon)
              .setAutoCancel(true).setContent(contentView).setContentIntent(contentIntent);
            StatisticsLogger.onStartSession(ApplicationEx.getInstance());
            StatisticsLogger.logEvent("通知栏显示-快速耗电通知");
            StatisticsLogger.onEndSession(ApplicationEx.getInstance());
            // Id 512 is reused, so only the latest drain warning stays visible.
            notificationManager.notify(512, builder.build());
          }
        }
      });
    }
  }


  /**
   * 报警消耗网络带宽过高
   */
  public void sendNetWorkOccupantNotification(final String appPackage)
  {
    // 如果不是今天第一次推送, 重置次数
    long lastShowNetworkTime = Prefs.getLong("last_notification_network_high_time", 0);
    // Network warnings keep their own counter and timestamp keys, separate from the Wi-Fi and
    // battery caps.
    if (!DateUtils.isToday(lastShowNetworkTime))
    {
      Prefs.setInt("notification_network_high_count", 0);
    }
    // 每天最多提醒三次
    int currentCount = Prefs.getInt("notification_network_high_count", 0);
    if (currentCount <= 2)
    {
      // As with battery drain, the daily slot is consumed before the task runs, whether or not a
      // view is built.
      Prefs.setInt("notification_network_high_count", ++currentCount);
      Prefs.setLong("last_notification_network_high_time", System.currentTimeMillis());

      TaskScheduler.run(new Runnable()
      {
        @Override
        public void run()
        {
          //  页面跳转
          Intent intentClick = IntentHelper.createActivityStartIntent(context, NetworkStatusActivity.class);
          intentClick.putExtra("parent_type", "实时网速-消耗网络带宽通知点击");
          intentClick.putExtra("back_to_main", true);
          // The package and time are stored before the view is built, so they are saved even when
          // createNetworkViews returns null.
          Prefs.setString("network_high_use_package_name", appPackage);
          Prefs.setLong("last_high_network_use_time", System.currentTimeMillis());
          PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentClick, PendingIntent
            .FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
          //  创建视图
          RemoteViews contentView = createNetworkViews(appPackage);
          // An empty app name ends the task here, without logging or posting.
          if (contentView == null)
          {
            return;
          }
          NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.monitor_statusbar_icon)
            .setAutoCancel(true).setContent(contentView).setContentIntent(contentIntent);
          StatisticsLogger.onStartSession(ApplicationEx.getInstance());
          StatisticsLogger.logEvent("通知栏显示-消耗网络带宽通知");
          StatisticsLogger.onEndSession(ApplicationEx.getInstance());
          notificationManager.notify(1024, builder.build());
        }
      });
    }
  }


  /**
   * 响应CPU高耗
   */
  public void responseHighCpuAlarm()
  {
    TaskScheduler.run(new Runnable()
    {
      @Override
      public void run()
      {
        // Only apps in the cleanable list are considered. An empty list ends the task without a
        // notification.
        List<RecordState> appBeans = CleanManager.getInstance().getCanCleanList(true, true);
        if (appBeans.size() == 0)
        {
          return;
        }

        // 寻找耗费最多内存的应用
        long   maxMemory  = 0L;
        // This stays empty if every entry is a system app or none reports memory above 0. In that
        // case no notification is sent.
        String appPackage = "";
        for (RecordState appBean : appBeans)
        {
          if (!PackageUtils.isSystemApp(appBean.name))
          {
            // The value MemoryUtils.getMemorySizebyPid returns for appBean.count is written into
            // appBean.timestamp, overwriting that field on the list entry.
            appBean.timestamp = MemoryUtils.getMemorySizebyPid(ApplicationEx.getInstance(), appBean.count);
            // Strict greater-than keeps the first app on a tie. For example, with sizes 300, 500
            // and 500, the first app with 500 wins.
            if (appBean.timestamp > maxMemory)
            {
              appPackage = appBean.name;
              maxMemory = appBean.timestamp;
            }
          }
        }

        if (!StringUtils.isEmpty(appPackage))
        {
          Intent intentClick = IntentHelper.createActivityStartIntent(context, CpuUsageListActivity.class);
          intentClick.putExtra("parent_type", "实时cpu-cpu高耗通知点击");
          intentClick.putExtra("back_to_main", true);
          PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentClick, PendingIntent
            .FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
          // The CPU view shows the chosen app's name. If that name is empty, the task stops
          // without posting.
          RemoteViews contentView = createCpuViews(appPackage);
          if (contentView == null)
          {
            return;
          }
          NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.monitor_statusbar_icon)
            .setAutoCancel(true).setContent(contentView).setContentIntent(contentIntent);

          StatisticsLogger.onStartSession(ApplicationEx.getInstance());
          StatisticsLogger.logEvent("通知栏显示-cpu高耗通知");
          StatisticsLogger.onEndSession(ApplicationEx.getInstance());
          notificationManager.notify(16384, builder.build());
          // The CPU package and time are stored only after a notification has actually been
          // posted.
          Prefs.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
          Prefs.setString("cpu_high_use_package_name", appPackage);
        }
      }
    });
  }


  /**
   * 新安装应用的通知视图
   */
  private RemoteViews createInstalledAppViews(String appPackage)
  {
    RemoteViews appViews      = null;
    // The app label is looked up first. An empty label leaves appViews null, which the caller
    // treats as the signal to post nothing.
    String      installedName = PackageUtils.getNameByPackage(appPackage, false);
    if (!StringUtils.isEmpty(installedName))
    {
      appViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
      appViews.setImageViewResource(R.id.notification_image, R.drawable.new_installed_app_icon);// icon
      appViews.setTextViewText(R.id.notification_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.find_new_app), installedName)));
      appViews.setTextViewText(R.id.notification_text, ResourceUtils.getString(R.string.verify_app_is_safe));
      appViews.setTextColor(R.id.notification_text, ResourceUtils.getColor(R.color.notification_deepgray));
      appViews.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.check_app_security));
      // This bitmap replaces the drawable set above, because RemoteViews applies its actions in
      // order.
      appViews.setImageViewBitmap(R.id.notification_image, PackageUtils.getPackageBitmapIcon(appPackage));// icon
    }

    return appViews;
  }


  /**
   * 垃圾清理通知
   */
  private RemoteViews createJunkCleanViews(long junkFileSize)
  {
    RemoteViews contentView = null;
    // Only a positive size builds a view. For example, 0 bytes returns null.
    if (junkFileSize > 0)
    {
      // 调整语言环境
      AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
      contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notification);
      contentView.setTextColor(R.id.notification_title, ResourceUtils.getColor(R.color.notification_title_color));
      contentView.setImageViewResource(R.id.notification_image, R.drawable.clean_junk_icon);// icon
      contentView.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.junkfile_text));
      setViewBackground(contentView, R.id.notification_button, R.drawable.notification_greenbutton);
      // The size is formatted by NumberFormatUtils.formatFileSize, inserted into the
      // junkfile_clean_notify template and parsed as HTML.
      contentView.setTextViewText(R.id.notification_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.junkfile_clean_notify), NumberFormatUtils
        .formatFileSize(context, junkFileSize, true, new String[0]))));
      contentView.setTextColor(R.id.notification_text, ResourceUtils.getColor(R.color.notification_deepgray));
      contentView.setTextViewText(R.id.notification_text, ResourceUtils.getString(R.string.can_clean));
    }
    return contentView;
  }


  /**
   * 消耗快速耗电的视图通知
   */
  private RemoteViews createBatteryDrainViews(String packageName)
  {
    // 调整语言环境
    AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());

    // 标题
    RemoteViews contentView    = null;
    String      drainFastTitle = PackageUtils.getNameByPackage(packageName, false);
    if (!StringUtils.isEmpty(drainFastTitle))
    {
      // The drain package and time are saved only when the name resolves, which means only when a
      // view is actually built.
      Prefs.setString("draining_fast_package_name", packageName);
      Prefs.setLong("last_drain_fast_time", System.currentTimeMillis());  // 保存时间
      contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notification);
      contentView.setTextViewText(R.id.notification_title, ResourceUtils.getString(R.string.drain_fast_title));
      contentView.setTextColor(R.id.notification_title, ResourceUtils.getColor(R.color.notification_title_color));
      contentView.setTextViewText(R.id.notification_text, Html.fromHtml(String.format(ResourceUtils.getString(R.string.drain_much), drainFastTitle)));
      contentView.setTextColor(R.id.notification_text, ResourceUtils.getColor(R.color.notification_deepgray));
      contentView.setImageViewBitmap(R.id.notification_image, PackageUtils.getPackageBitmapIcon(packageName));
      contentView.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.check_details));
      setViewBackground(contentView, R.id.notification_button, R.drawable.notification_bluebutton);
    }

    return contentView;
  }


  /**
   * 创建网络带宽消耗的通知视图
   */
  private RemoteViews createNetworkViews(String packageName)
  {
    // 调整语言环境
    AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());

    RemoteViews contentView = null;
    // The resolved label fills the network_much text. An empty label returns null, and the caller
    // then skips the notification.
    String      title       = PackageUtils.getNameByPackage(packageName, false);
    if (!StringUtils.isEmpty(title))
    {
      contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notification);
      contentView.setTextViewText(R.id.notification_title, ResourceUtils.getString(R.string.network_safe));
      contentView.setTextColor(R.id.notification_title, ResourceUtils.getColor(R.color.notification_title_color));
      contentView.setTextViewText(R.id.notification_text, Html.fromHtml(String.format(ResourceUtils.getString(R.string.network_much), title)));
      contentView.setTextColor(R.id.notification_text, ResourceUtils.getColor(R.color.notification_deepgray));
      contentView.setImageViewBitmap(R.id.notification_image, PackageUtils.getPackageBitmapIcon(packageName));
      contentView.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.check_details));
      // This applies the same setBackgroundResource call that setViewBackground makes, written
      // inline.
      contentView.setInt(R.id.notification_button, "setBackgroundResource", R.drawable.notification_bluebutton);
    }
    return contentView;
  }


  /**
   * 创建CPU高耗的通知视图
   */
  private RemoteViews createCpuViews(String packageName)
  {
    // 调整语言环境
    AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());

    RemoteViews contentView = null;
    String      title       = PackageUtils.getNameByPackage(packageName, false);
    if (!StringUtils.isEmpty(title))
    {
      contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notification);
      contentView.setTextViewText(R.id.notification_title, ResourceUtils.getString(R.string.cpu_safe));
      contentView.setTextColor(R.id.notification_title, ResourceUtils.getColor(R.color.notification_title_color));
      contentView.setTextViewText(R.id.notification_text, Html.fromHtml(String.format(ResourceUtils.getString(R.string.cpu_much), title)));
      contentView.setTextColor(R.id.notification_text, ResourceUtils.getColor(R.color.notification_deepgray));
      // Unlike the battery and network views, the CPU view uses a fixed drawable instead of the
      // app's icon.
      contentView.setImageViewResource(R.id.notification_image, R.drawable.cpu_notification_icon);
      contentView.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.check_details));
      contentView.setInt(R.id.notification_button, "setBackgroundResource", R.drawable.notification_bluebutton);
    }

    return contentView;
  }


  /**
   * 设置通知背景
   */
  private void setViewBackground(RemoteViews contentView, int viewId, int resId)
  {
    // RemoteViews invokes setBackgroundResource(resId) on the view with viewId when the
    // notification layout is applied.
    contentView.setInt(viewId, "setBackgroundResource", resId);
  }


}

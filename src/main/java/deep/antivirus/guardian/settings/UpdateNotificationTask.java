/*
 * Records when an update notice was shown, then builds a small notification announcing a new
 * update and posts it with id 256 through the NotificationHelper it was given. Tapping the
 * notification sends a broadcast with action deep.super.guardian.action.update that carries the
 * update's URL and isGooglePlay flag, instead of starting an activity.
 */
package deep.antivirus.guardian.settings;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.updater.client.core.UpdateInfo;

import deep.super_.guardian.R;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.util.ResourceUtils;
import deep.super_.guardian.util.StatisticsLogger;

class UpdateNotificationTask implements Runnable
{

  final UpdateInfo         update;
  final NotificationHelper helper;

  UpdateNotificationTask(NotificationHelper helper, UpdateInfo update)
  {
    this.helper = helper;
    this.update = update;
  }

  @Override
  public void run()
  {
    // The time is stored before anything is built, so it is recorded even if a later step throws.
    Prefs.setLong("last_check_notify_time", System.currentTimeMillis());

    // 通知视图
    Intent intent = new Intent("deep.super.guardian.action.update");
    String url    = update.getUrl();

    intent.putExtra("isGooglePlay", update.isGooglePlay());
    intent.putExtra("updateUrl", url);
    // The request code comes from the current time cast to int, and the intent is one-shot and
    // updates its extras on a match, like the other notifications.
    PendingIntent updateIntent = PendingIntent.getBroadcast(helper.context, (int) System.currentTimeMillis(), intent, PendingIntent
      .FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

    // 视图生成
    RemoteViews contextView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notification_small);
    contextView.setTextViewText(R.id.notification_small_title, ResourceUtils.getString(R.string.new_update_found));
    contextView.setTextViewText(R.id.notification_button, ResourceUtils.getString(R.string.new_update_found_tips));
    contextView.setImageViewResource(R.id.notification_image, R.drawable.update_available);// icon

    // 发送通知
    NotificationCompat.Builder builder = new NotificationCompat.Builder(helper.context).setSmallIcon(R.drawable.monitor_statusbar_icon)
      .setAutoCancel(true).setContent(contextView).setContentIntent(updateIntent);
    StatisticsLogger.onStartSession(ApplicationEx.getInstance());
    StatisticsLogger.logEvent("升级提示-通知栏");
    StatisticsLogger.onEndSession(ApplicationEx.getInstance());
    helper.notificationManager.notify(256, builder.build());
  }
}

/*
 * Runs one update check per call. The client is made on the caller's thread and the network query
 * runs through TaskScheduler. An IOException is logged and dropped, and a null result ends the
 * check. An Activity gets a LoadingDialog on the UI thread once the dialog time is stored in
 * Prefs; any other context gets the update notification straight from the background thread.
 */
package deep.super_.guardian.util;

import android.app.Activity;
import android.content.Context;

import com.updater.client.core.UpdateInfo;

import java.io.IOException;

import deep.antivirus.guardian.settings.NotificationHelper;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.manager.UpdateManager;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.view.dialog.LoadingDialog;

/**
 * Asks the update address for a newer version, off the UI thread, and offers it: over a screen
 * with LoadingDialog, else (from a service) with the update notification.
 */
public class UpdateChecker {
    private static final UpdateChecker instance = new UpdateChecker();

    public static UpdateChecker getInstance() {
        return instance;
    }

    public void checkUpdate(final Context context) {
        // Made before the task is queued; the same client is later handed to LoadingDialog, which
        // shows the update it found.
        final com.updater.client.core.UpdateManager client = UpdateManager.getInstance().newClient();
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final UpdateInfo update;
                try {
                    update = client.checkUpdate();
                } catch (IOException e) {
                    Logger.d("update", e.toString());
                    return;
                }
                if (update == null) {
                    return;
                }
                if (!(context instanceof Activity)) {
                    NotificationHelper.getInstance().sendAppUpdateNotification(update);
                    return;
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Prefs.setLong("last_check_dialog_time", System.currentTimeMillis());
                        new LoadingDialog(context, client).show();
                    }
                });
            }
        });
    }
}

package deep.super_.guardian.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import deep.super_.guardian.model.event.UninstallEvent;

/**
 * Posts an UninstallEvent when the system reports a removed app. An update, which removes the old
 * version before installing the new one, is not an uninstall.
 */
public class PackageRemovedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            EventBus.getDefault().post(new UninstallEvent(intent.getData().getSchemeSpecificPart()));
        }
    }
}

package deep.super_.guardian.manager;

import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.util.ResourceUtils;

/**
 * The app's side of the update client: where to ask for the newest version.
 */
public class UpdateManager {
    private static final UpdateManager instance = new UpdateManager();

    public static UpdateManager getInstance() {
        return instance;
    }

    /** A client for the update address: the setting update_url, else the built-in address. */
    public com.updater.client.core.UpdateManager newClient() {
        return new com.updater.client.core.UpdateManager(ApplicationEx.getInstance(),
                Prefs.getString("update_url", ResourceUtils.getString(R.string.update_url)));
    }
}

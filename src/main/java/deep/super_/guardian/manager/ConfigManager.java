/*
 * Stand-in: the remote config service that this manager downloads the settings from (stored as
 * ServerConfigInfo) is not rebuilt, since the code names no address of it. The app runs on its
 * built-in settings (AdConfig's defaults). See README.md.
 */
package deep.super_.guardian.manager;

public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }
}

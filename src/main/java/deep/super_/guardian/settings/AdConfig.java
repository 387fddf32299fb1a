package deep.super_.guardian.settings;

import deep.antivirus.guardian.settings.Prefs;

/**
 * The remote ad switches of the home pages. A remote config writes them to Prefs; until it does,
 * each ad is on.
 */
public class AdConfig {
    private static final AdConfig instance = new AdConfig();

    public static AdConfig getInstance() {
        return instance;
    }

    public boolean isMainBoostAdEnable() {
        return Prefs.getBoolean("main_boost_ad_enable", true);
    }

    public boolean isMainCleanAdEnable() {
        return Prefs.getBoolean("main_clean_ad_enable", true);
    }

    public boolean isMainSecurityAdEnable() {
        return Prefs.getBoolean("main_security_ad_enable", true);
    }
}

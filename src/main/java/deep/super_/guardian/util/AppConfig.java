package deep.super_.guardian.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.app.ApplicationEx;

import java.util.Locale;

/**
 * The app language: the code stored under "lion_language", or the system's when none is chosen.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    public static AppConfig get() {
        return instance;
    }

    public String getLanguage() {
        String language = Prefs.getString("lion_language", "DEFAULT");
        if (StringUtils.isEmpty(language) || language.equals("DEFAULT")) {
            return Locale.getDefault().getLanguage();
        }
        return language;
    }

    public void saveLanguage(String code) {
        Prefs.setString("lion_language", code);
    }

    /** Applies the stored language to the application's resources. */
    public void refreshLanguage() {
        updateLocaleIfNeed(ApplicationEx.getInstance());
    }

    /** Gives the context's resources the app language, so text built outside a screen uses it. */
    public static void updateLocaleIfNeed(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        String language = get().getLanguage();
        if (!language.equals(configuration.locale.getLanguage())) {
            configuration.locale = new Locale(language);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}

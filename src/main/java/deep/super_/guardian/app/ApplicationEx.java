package deep.super_.guardian.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.activeandroid.ActiveAndroid;

import deep.super_.guardian.util.AppConfig;

/**
 * The process-wide Context. It owns the global settings file, which Prefs reads and writes too.
 */
public class ApplicationEx extends Application {
    private static ApplicationEx instance;

    public static ApplicationEx getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ActiveAndroid.initialize(this);
        AppConfig.updateLocaleIfNeed(this);
    }

    public SharedPreferences getGlobalSettingPreference() {
        return getSharedPreferences("global_settings", Context.MODE_PRIVATE);
    }
}

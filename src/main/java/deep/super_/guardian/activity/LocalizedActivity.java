/*
 * Sets up every screen that extends this activity: it applies the app language chosen in
 * preferences to the resources, and records session, event and memory logs across the lifecycle.
 * onCreate stores a theme value, opens a statistics session and applies the locale. It then
 * schedules logActivity and reports activity and retention. onDestroy closes the timed event and
 * the session that onCreate opened. The remaining helpers bind clicks, set the page title and read
 * the "parent_type" and "back_to_main" intent extras.
 */
package deep.super_.guardian.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.nigcksi.adservice.R;

import deep.antivirus.guardian.settings.FontUtils;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.log.DebugInfo;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.log.Reporter;
import deep.super_.guardian.util.StatisticsLogger;
import deep.super_.guardian.util.StringUtils;

import java.util.Locale;

public class LocalizedActivity extends Activity {
    ApplicationEx application = ApplicationEx.getInstance();

    /**
     * Reads "lion_language", which defaults to "DEFAULT", and maps it to a Locale. "DEFAULT" keeps
     * only the device's language and drops its country. A code that is not listed leaves the
     * configuration unchanged. Any exception, such as a failing preference read, is logged and the
     * current locale stays.
     */
    private void setAppLanguage() {
        try {
            String language = Prefs.getString("lion_language", "DEFAULT");
            if (language.equals("DEFAULT")) {
                applyLocale(new Locale(Locale.getDefault().getLanguage()));
            } else if (language.equals("en")) {
                applyLocale(new Locale("en"));
            } else if (language.equals("zh")) {
                applyLocale(new Locale("zh"));
            } else if (language.equals("ar")) {
                applyLocale(new Locale("ar"));
            } else if (language.equals("de")) {
                applyLocale(new Locale("de"));
            } else if (language.equals("es")) {
                applyLocale(new Locale("es"));
            } else if (language.equals("fr")) {
                applyLocale(new Locale("fr"));
            } else if (language.equals("hi")) {
                applyLocale(new Locale("hi"));
            } else if (language.equals("in")) {
                applyLocale(new Locale("in"));
            } else if (language.equals("it")) {
                applyLocale(new Locale("it"));
            } else if (language.equals("ja")) {
                applyLocale(new Locale("ja"));
            } else if (language.equals("ko")) {
                applyLocale(new Locale("ko"));
            } else if (language.equals("pt")) {
                applyLocale(new Locale("pt"));
            } else if (language.equals("ru")) {
                applyLocale(new Locale("ru"));
            } else if (language.equals("th")) {
                applyLocale(new Locale("th"));
            } else if (language.equals("tr")) {
                applyLocale(new Locale("tr"));
            } else if (language.equals("vi")) {
                applyLocale(new Locale("vi"));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    /**
     * Changes the shared resources Configuration in place and pushes it back with
     * updateConfiguration. Only resources loaded afterwards use the new locale. That is why
     * subclasses call super.onCreate before setContentView.
     */
    private void applyLocale(Locale locale) {
        Configuration configuration = getResources().getConfiguration();
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Has the View-taking shape of a click handler, so a view click behaves like the back key.
     */
    public void doBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // resolveAttribute with resolveRefs true follows references, and the final data int is
        // stored under the "color" preference.
        final TypedValue value = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.adSize, value, true);
        Prefs.setInt("color", value.data);
        StatisticsLogger.onStartSession(this);
        setAppLanguage();
        // The event log runs one second later through TaskScheduler, not inline. Subclasses can
        // override logActivity to change what is recorded.
        TaskScheduler.schedule(1000, new Runnable() {
            @Override
            public void run() {
                logActivity();
            }
        });
        Reporter.reportActivity();
        Reporter.reportRetention();
        Logger.d("memory_detect", this.getClass().getName() + "-" + DebugInfo._FUNC_());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the timed event that logActivity opened with logEvent(type, true). Nothing is
        // closed when the caller passed no "parent_type".
        String type = getIntent().getStringExtra("parent_type");
        if (!StringUtils.isEmpty(type)) {
            StatisticsLogger.endTimedEvent(type);
        }
        StatisticsLogger.onEndSession(this);
        Logger.d("memory_detect", this.getClass().getName() + "-" + DebugInfo._FUNC_());
    }

    @Override
    protected void finalize() throws Throwable {
        // A third "memory_detect" entry alongside the onCreate and onDestroy ones. It is written
        // only when the instance is finalized.
        super.finalize();
        Logger.d("memory_detect", this.getClass().getName() + "-" + DebugInfo._FUNC_());
    }

    /**
     * findViewById returns null for an id missing from the current layout, and the next call then
     * throws a NullPointerException.
     */
    public final void bindClick(int id, View.OnClickListener clickListener) {
        findViewById(id).setOnClickListener(clickListener);
    }

    public final void bindClicks(int[] ids, View.OnClickListener clickListener) {
        for (int i : ids) {
            bindClick(i, clickListener);
        }
    }

    protected void logActivity() {
        String type = getIntent().getStringExtra("parent_type");
        if (!StringUtils.isEmpty(type)) {
            StatisticsLogger.logEvent(type, true);
        }
    }

    /**
     * Every exception is swallowed. A layout without R.id.app_title therefore just gets no title
     * and no font change.
     */
    protected void setPageTitle(int id) {
        try {
            findViewById(TextView.class, R.id.app_title).setText(id);
            FontUtils.setFontType(findViewById(TextView.class, R.id.app_title));
        } catch (Exception e) {
            ;
        }
    }

    /**
     * A missing "parent_type" extra gives false instead of throwing.
     */
    protected boolean callerTypeEquals(String parentTypeName) {
        return getIntent().getStringExtra("parent_type") != null &&
                getIntent().getStringExtra("parent_type").equals(parentTypeName);
    }

    protected boolean shouldBackToMain() {
        return getIntent().getBooleanExtra("back_to_main", false);
    }

    /**
     * The cast is unchecked. A wrong class only fails with a ClassCastException where the caller
     * assigns the result.
     */
    protected <T extends View> T findViewById(Class<T> clazz, int target) {
        View ret = findViewById(target);
        if (ret == null) {
            return null;
        }
        return (T) ret;
    }
}

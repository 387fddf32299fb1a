/*
 * Pages are built lazily: each one is created the first time it is shown and added to the
 * container, and after that it is only hidden or shown, so it keeps its state while another page
 * is on screen. The resumed flag ties page callbacks to the activity: a page gets becomeVisible
 * and pageOnResume only while the activity is resumed, and onResume and onPause forward these
 * calls to the current page. The static isActive lets other screens, such as CoolerActivity, tell
 * whether the main screen is alive.
 */
package deep.super_.guardian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;
import deep.super_.guardian.config.HomeBoostPage;
import deep.super_.guardian.config.MainPageCard;
import deep.super_.guardian.config.SecurityScanCard;
import deep.super_.guardian.model.event.LanguageChangeEvent;
import deep.super_.guardian.page.base.BasePage;
import deep.super_.guardian.service.ForegroundToolBarService;
import deep.super_.guardian.service.LionWorkService;
import deep.super_.guardian.util.DateUtils;
import deep.super_.guardian.util.UpdateChecker;

/**
 * The launcher. It hosts the three home pages, one at a time, and opens first the page that the
 * settings name (Prefs "default_show_page").
 */
public class MainActivity extends LocalizedActivity implements View.OnClickListener {
    /**
     * This is true from onCreate until onDestroy.
     */
    public static boolean isActive;

    /**
     * A tab's position here is also its page index for createPage and for default_show_page.
     */
    private static final int[] TABS = {R.id.tab_boost, R.id.tab_clean, R.id.tab_security};
    private final BasePage[] pages = new BasePage[TABS.length];
    /**
     * This starts at -1, so the first showPage call never matches it and return early.
     */
    private int current = -1;
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        startService(new Intent(this, LionWorkService.class));
        startService(new Intent(this, ForegroundToolBarService.class));
        setContentView(R.layout.activity_main);
        bindClicks(TABS, this);
        bindClick(R.id.main_setting, this);
        EventBus.getDefault().register(this);
        // An out-of-range stored value falls back to 1; for example, a stored 5 opens the storage
        // and junk page.
        int index = Prefs.getInt("default_show_page", 1);
        // This runs while resumed is false, so the page is only made visible here; onResume then
        // calls becomeVisible and pageOnResume.
        showPage(index >= 0 && index < TABS.length ? index : 1);
        // At most one update check a day, as LionWorkService's: a newer version is offered over this screen.
        if (!DateUtils.isToday(Prefs.getLong("last_check_dialog_time", 0L)) && !DateUtils.isToday(Prefs.getLong("last_check_notify_time", 0L))) {
            UpdateChecker.getInstance().checkUpdate(this);
        }
    }

    /** The page at index 0 boost, 1 storage and junk, 2 security; null while it is not built. */
    private BasePage createPage(int index) {
        switch (index) {
            case 0:
                return new HomeBoostPage(this, R.layout.page_boost, true);
            case 1:
                return new MainPageCard(this, R.layout.page_clean, true);
            case 2:
                return new SecurityScanCard(this, R.layout.page_security, true);
            default:
                return null;
        }
    }

    private void showPage(int index) {
        // Tapping the tab already shown does nothing.
        if (index == current) {
            return;
        }
        BasePage old = current >= 0 ? pages[current] : null;
        if (old != null) {
            // Outside the resumed state the page already got becomeInVisible from onPause, so it
            // is not called twice.
            if (resumed) {
                old.becomeInVisible();
            }
            old.getView().setVisibility(View.GONE);
        }
        current = index;
        for (int i = 0; i < TABS.length; i++) {
            findViewById(TABS[i]).setSelected(i == index);
        }
        // A page is created once; a null result stays null and is tried again the next time that
        // index is shown.
        if (pages[index] == null) {
            pages[index] = createPage(index);
            if (pages[index] != null) {
                findViewById(ViewGroup.class, R.id.page_container).addView(pages[index].getView(),
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        BasePage page = pages[index];
        if (page != null) {
            page.getView().setVisibility(View.VISIBLE);
            if (resumed) {
                page.becomeVisible();
                page.pageOnResume();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_setting) {
            startActivity(new Intent(this, SettingActivity.class));
            return;
        }
        for (int i = 0; i < TABS.length; i++) {
            // Tab ids are distinct, so at most one iteration calls showPage.
            if (TABS[i] == v.getId()) {
                showPage(i);
            }
        }
    }

    public void onEventMainThread(LanguageChangeEvent event) {
        // recreate rebuilds the activity, whose onDestroy unregisters from the EventBus and
        // destroys the built pages.
        recreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // current is already valid here because onCreate always calls showPage with an index from
        // 0 to 2.
        if (pages[current] != null) {
            pages[current].becomeVisible();
            pages[current].pageOnResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (pages[current] != null) {
            pages[current].becomeInVisible();
        }
    }

    @Override
    public void onBackPressed() {
        // The current page gets the back press first; true means it handled it and the activity
        // stays.
        if (pages[current] != null && pages[current].onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        for (BasePage page : pages) {
            if (page != null) {
                page.onDestroy();
            }
        }
        // This is cleared last, after the pages are destroyed, so other screens see the main
        // screen as gone only once it is.
        isActive = false;
    }
}

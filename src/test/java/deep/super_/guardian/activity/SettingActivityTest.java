/*
 * Checks that choices made in the settings dialogs reach later screens. The language pick restarts
 * the settings page and changes MainActivity's texts. The start-page pick and the charging toggle
 * are written to Prefs and read by a freshly built MainActivity.
 */
package deep.super_.guardian.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Clicks one entry of the dialog shown last, so it must follow the click that opened that
     * dialog; the position is passed as both index and id.
     */
    private static void pick(int listId, int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(listId);
        // A ListView gets no layout pass in Robolectric, so its row views must be made here or
        // getChildAt returns null.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void chosenLanguageRunsTheNextScreens() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_language).performClick();
        // Position 3 is the entry the asserts below expect to give German.
        pick(R.id.lv_language, 3);

        Intent restart = shadowOf(settings).getNextStartedActivity();
        // The page finishes itself and starts a new SettingActivity, which is then built from that
        // very intent to see the new language.
        assertTrue(settings.isFinishing());
        assertEquals(SettingActivity.class.getName(), restart.getComponent().getClassName());
        SettingActivity restarted = Robolectric.buildActivity(SettingActivity.class, restart).setup().get();
        assertEquals("Einstellungen", ((TextView) restarted.findViewById(R.id.txt_setting)).getText().toString());
        assertEquals("Deutsch", ((TextView) restarted.findViewById(R.id.txt_language)).getText().toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Bereinigen", ((TextView) main.findViewById(R.id.tab_clean)).getText().toString());
    }

    @Test
    public void chosenStartPageOpensFirstAndChargingToggles() {
        MainActivity before = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(before.findViewById(R.id.tab_clean).isSelected());
        assertTrue(before.findViewById(R.id.junk_clean_scroll_view).isShown());
        // Before any choice, the security page's scroll view is not in the view tree at all.
        assertNull(before.findViewById(R.id.mainscreen_scrollview));

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_default_page).performClick();
        pick(R.id.lv_page, 2);
        // The stored value matches the picked position, 2; the getter's default of 1 would mean
        // the pick was never written.
        assertEquals(2, Prefs.getInt("default_show_page", 1));
        settings.findViewById(R.id.rl_quick_charging).performClick();
        // One click turns charging on from its default of off.
        assertTrue(Prefs.getBoolean("quick_charging_enable", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.tab_security).isSelected());
        assertTrue(main.findViewById(R.id.mainscreen_scrollview).isShown());
        assertNull(main.findViewById(R.id.junk_clean_scroll_view));
    }
}

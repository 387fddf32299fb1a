/*
 * Runs ShortcutActivity, the one-tap boost screen, against faked running processes, installed
 * packages and a stored last boost time, and reads the launcher shortcuts from the manifest's
 * meta-data XML. A recent boost sends the screen straight to its result. An older or absent one
 * runs the boost, which kills the running app's background processes and stores the new time in
 * Prefs. In both cases the screen closes a few seconds later.
 */
package deep.super_.guardian.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {
    /**
     * The attribute lookups below take this namespace, because the shortcut XML names its
     * attributes with the android prefix.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void secondStartWithinHalfAnHourGoesStraightToTheResultAndCloses() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.example.game", 102, new String[]{"com.example.game"})));
        // 600000 ms is ten minutes ago, inside the half hour.
        long last = System.currentTimeMillis() - 600000L;
        Prefs.setLong("last_boost_time", last);

        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        assertEquals(View.VISIBLE, shortcut.findViewById(R.id.result_layout).getVisibility());
        assertEquals("Your phone is running smoothly", ((TextView) shortcut.findViewById(R.id.boost_info)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shortcut.isFinishing());
        // No package was passed to killBackgroundProcesses, so the boost did not run.
        assertNull(shadowOf(am).getBackgroundPackage());
        // The stored time is left as it was, so a skipped boost does not move the window on.
        assertEquals(last, Prefs.getLong("last_boost_time", 0));
    }

    /** The launcher's shortcuts, as the manifest hands them to it, open the one-tap boost and scan. */
    @Test
    public void theLauncherShortcutsOpenTheOneTapScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without GET_META_DATA the activity's metaData bundle would be null.
        ActivityInfo main = context.getPackageManager().getActivityInfo(new ComponentName(context, MainActivity.class), PackageManager.GET_META_DATA);
        XmlResourceParser xml = context.getResources().getXml(main.metaData.getInt("android.app.shortcuts"));
        List<String> labels = new ArrayList<String>();
        List<String> targets = new ArrayList<String>();
        // Walks every parse event; shortcut and intent tags come in document order, so labels and
        // targets pair up by index.
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG && xml.getName().equals("shortcut")) {
                // The short label is a string resource reference, resolved here to its text.
                labels.add(context.getString(xml.getAttributeResourceValue(ANDROID, "shortcutShortLabel", 0)));
            } else if (event == XmlPullParser.START_TAG && xml.getName().equals("intent")) {
                targets.add(xml.getAttributeValue(ANDROID, "targetClass"));
            }
        }
        assertEquals(Arrays.asList("Phone Boost", "Security Scan"), labels);
        assertEquals(Arrays.asList(ShortcutActivity.class.getName(), ShortcutSecurityActivity.class.getName()), targets);
    }

    /** One running app and four installed ones give five icons, the last of them alone in its batch. */
    @Test
    public void boostWithFiveIconsStopsTheRunningAppShowsTheResultAndCloses() throws Exception {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        for (String pkg : new String[]{"com.example.game", "com.example.mail", "com.example.maps", "com.example.news"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // Installing through the shadow package manager lets the screen find these apps as
            // installed.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.example.game", 102, new String[]{"com.example.game"})));

        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        TextView info = (TextView) shortcut.findViewById(R.id.boost_info);
        // The screen's timers run on the clock, its animations on the looper: both go at one pace.
        for (int i = 0; i < 1500 && !info.getText().toString().startsWith("Memory boosted by"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(info.getText().toString().startsWith("Memory boosted by"));
        // The icon count is read from the activity's own iconPackages field.
        assertEquals(5, shortcut.iconPackages.size());
        // The running app is the package last passed to killBackgroundProcesses.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        // The boost stored its time within the last minute, which puts the next start inside the
        // first test's half-hour window.
        assertTrue(System.currentTimeMillis() - Prefs.getLong("last_boost_time", 0) < 60000);
        // Three seconds of looper time cover the delay before the screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shortcut.isFinishing());
    }
}

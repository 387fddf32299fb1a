/*
 * Drives BoostResultActivity under Robolectric against a faked package list, process list and
 * memory figure, then checks which packages it stops, what it records in Prefs and which status
 * text it shows. Before each test, setUp installs four packages and six running processes. The
 * KillRecorder shadow turns every stop request into an entry in a static list. That list and
 * Prefs.recordStates outlive a test, so setUp clears both first. start and settle alternate real
 * sleeps with main-looper time, so work done outside the looper has time to post its results
 * before the test reads the views.
 */
package deep.super_.guardian.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;
import deep.super_.guardian.util.NumberFormatUtils;
import deep.super_.guardian.view.FeatureFillView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoostResultActivityTest.KillRecorder.class)
public class BoostResultActivityTest {
    /**
     * Bytes per megabyte, as a long so that products such as 4096 * MB are computed in long
     * arithmetic.
     */
    private static final long MB = 1024 * 1024;

    /** Records every app that the ActivityManager is asked to stop. */
    @Implements(ActivityManager.class)
    public static class KillRecorder extends ShadowActivityManager {
        /**
         * Static, because the test reads it through the class rather than through the shadow
         * instance. CopyOnWriteArrayList accepts adds from a thread other than the test's.
         */
        static final List<String> killed = new CopyOnWriteArrayList<String>();

        @Implementation
        protected void killBackgroundProcesses(String pkg) {
            // Each call appends the package name, and duplicates are kept, so the exact-list
            // assertion catches a package stopped twice.
            killed.add(pkg);
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears what an earlier test left in the static list and the shared Prefs map.
        KillRecorder.killed.clear();
        Prefs.recordStates.clear();
        install("com.example.game", 0);
        install("com.example.chat", 0);
        // Marks this package as a system app; the boost test expects it never to be stopped.
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        install("com.android.vending", 0);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The processes are the app itself (101), the game twice (102, 105), the system app,
        // com.android.vending and the chat app. The expected stop list is game then chat, each
        // once and in first-seen order: the own package, the system app and com.android.vending
        // are left out, and the second game process adds nothing.
        shadowOf(am).setProcesses(Arrays.asList(process(101, context.getPackageName()),
                process(102, "com.example.game"), process(103, "com.example.system"),
                process(104, "com.android.vending"), process(105, "com.example.game"), process(106, "com.example.chat")));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 MB total with 1024 MB available, so 3072 MB reads as in use.
        memory.totalMem = 4096 * MB;
        memory.availMem = 1024 * MB;
        shadowOf(am).setMemoryInfo(memory);
    }

    @Test
    public void boostStopsEachStoppableAppOnceAndShowsTheFreedMemory() throws Exception {
        Activity boost = start();
        assertEquals(Arrays.asList("com.example.game", "com.example.chat"), KillRecorder.killed);
        // Reads each stopped package's record back and sums its timestamp fields; the screen's
        // size text must match that sum formatted the same way.
        long freed = Prefs.recordStates.get("com.example.game").timestamp + Prefs.recordStates.get("com.example.chat").timestamp;
        assertEquals("Freed", text(boost, R.id.title_status));
        assertEquals(NumberFormatUtils.formatFileSize(context, freed, true), text(boost, R.id.clean_size_info));
        // The boost must have stored last_boost_time within the last minute.
        assertTrue(System.currentTimeMillis() - Prefs.getLong("last_boost_time", 0) < 60000);

        // Half an hour later the same processes are unchanged since their boost: nothing to stop.
        Prefs.setLong("last_boost_time", System.currentTimeMillis() - 1800001L);
        Activity again = start();
        // Still only the two entries from the first run, so the second start stopped nothing.
        assertEquals(2, KillRecorder.killed.size());
        assertEquals("Memory is already boosted", text(again, R.id.title_status));
    }

    @Test
    public void recentBoostShowsTheResultThenCardsInPlaceOfTheAdAndACardOpensItsScreen() throws Exception {
        // One minute ago counts as a recent boost, so the screen shows its result without stopping
        // anything.
        Prefs.setLong("last_boost_time", System.currentTimeMillis() - 60000L);
        Activity boost = start();
        assertEquals("Memory is already boosted", text(boost, R.id.title_status));
        assertTrue(KillRecorder.killed.isEmpty());

        FeatureFillView cards = (FeatureFillView) boost.findViewById(R.id.feature_fill_view);
        // Up to 500 rounds of 20 ms sleep plus 200 ms of looper time, about 100 s of simulated
        // time, for the cards to appear.
        for (int i = 0; i < 500 && cards.getVisibility() != View.VISIBLE; i++) {
            settle();
        }
        assertEquals(0, ((ViewGroup) boost.findViewById(R.id.app_amob_container)).getChildCount());
        assertEquals(View.GONE, boost.findViewById(R.id.animation_content_layout).getVisibility());
        assertEquals(6, cards.getChildCount());
        // The second card (index 1) is expected to open JunkCleanActivity with feature id 1 and
        // finish this screen.
        cards.getChildAt(1).findViewById(R.id.feature_card_button).performClick();
        Intent junk = shadowOf(boost).getNextStartedActivity();
        assertEquals("deep.super_.guardian.activity.JunkCleanActivity", junk.getComponent().getClassName());
        assertEquals(1, junk.getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0));
        assertTrue(boost.isFinishing());
    }

    /** Back during the scan, before the clean starts: the ring's endless turn ends with the screen. */
    @Test
    public void backDuringTheScanStopsTheTurningRing() {
        // Zero places the last boost far in the past, so the screen runs a scan instead of showing
        // an earlier result.
        Prefs.setLong("last_boost_time", 0);
        ActivityController<BoostResultActivity> controller = Robolectric.buildActivity(BoostResultActivity.class).create();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // A second of looper time after destroy runs any frames still queued; a ring still turning
        // would leave a non-zero rotation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, controller.get().findViewById(R.id.wave_view).getRotation(), 0f);
    }

    /** Starts the screen as SecurityScanCard does and waits until the result shows. */
    private Activity start() throws InterruptedException {
        // setup runs create, start and resume. The loop gives up silently after 500 rounds,
        // leaving the text assertions to fail.
        Activity boost = Robolectric.buildActivity(BoostResultActivity.class).setup().get();
        for (int i = 0; i < 500 && boost.findViewById(R.id.clean_result_layout).getVisibility() != View.VISIBLE; i++) {
            settle();
        }
        return boost;
    }

    private static void settle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void install(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static ActivityManager.RunningAppProcessInfo process(int pid, String pkg) {
        // Each process lists its own package as its only one, so every pid maps to exactly one
        // package.
        return new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
    }
}

/*
 * Exercises the battery screens under Robolectric with made-up data. Three installed apps get
 * foreground hours in usage stats, the battery current is set to -400000, and sticky
 * ACTION_BATTERY_CHANGED broadcasts supply the level. The tests build the saver, its result page,
 * the rank, the live drain list and the app detail activities. pumpUntil waits for lists filled by
 * background work before rows are read as text. BatterySaveManager.batteryList is a static list
 * shared between tests, so setUp clears it.
 */
package deep.super_.guardian.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.usage.stats.AppUsageCollector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import deep.antivirus.guardian.settings.BatterySaveManager;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;
import deep.super_.guardian.model.pojo.RecordState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BatterySaveManager.batteryList.clear();
        install("com.example.game", "Game");
        install("com.example.chat", "Chat");
        install("com.example.map", "Map");
        // CURRENT_NOW is in microamperes, so -400000 shows as the 400 mA average on the live
        // screen. The app rows split that current by share.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -400000);
    }

    @Test
    public void saverStopsThePickedAppsAndTheResultShowsTheTime() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50));
        // Game 3 h and Chat 1 h make a total of 4 h, so Game's share is 3/4, shown as " 75%" with
        // a leading space.
        use("com.example.game", 3);
        use("com.example.chat", 1);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Both apps are running processes, so the saver has something to stop.
        shadowOf(am).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.chat", 201, new String[]{"com.example.chat"}),
                new ActivityManager.RunningAppProcessInfo("com.example.game", 202, new String[]{"com.example.game"})));

        final BatterySaveActivity saver = Robolectric.buildActivity(BatterySaveActivity.class).setup().get();
        final ListView list = (ListView) saver.findViewById(R.id.save_list);
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        // The apps are listed by their share of the battery; the user keeps the second one.
        assertEquals("Game", text(list.getChildAt(0).findViewById(R.id.name)));
        assertEquals(" 75%", text(list.getChildAt(0).findViewById(R.id.percent)));
        list.getChildAt(1).findViewById(R.id.check_layout).performClick();
        saver.findViewById(R.id.clean).performClick();
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return saver.isFinishing();
            }
        });

        // The shadow records the last package passed to killBackgroundProcesses. Only the game was
        // stopped; the kept Chat is what remains in batteryList.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertEquals(1, BatterySaveManager.batteryList.size());
        assertEquals("com.example.chat", BatterySaveManager.batteryList.get(0).name);
        Intent next = shadowOf(saver).getNextStartedActivity();
        assertEquals(BatterySaveResultActivity.class.getName(), next.getComponent().getClassName());
        long bonus = next.getLongExtra("intent_data", 0);
        assertTrue(bonus == 1 || bonus == 2);

        // 50 % lasts 10 h, and the page adds 2 to 4 h to it.
        Activity result = Robolectric.buildActivity(BatterySaveResultActivity.class, next).setup().get();
        // The pattern accepts 12, 13 or 14 hours.
        assertTrue(text(result.findViewById(R.id.time_text)).matches("1[234] h"));
    }

    @Test
    public void saverAfterAScrollSlidesTheRowsOnScreenAtOnce() throws Exception {
        // Thirty records are put in the shared list before the screen is built.
        for (int i = 0; i < 30; i++) {
            RecordState state = new RecordState();
            state.name = "com.example.app" + i;
            BatterySaveManager.batteryList.add(state);
        }
        BatterySaveActivity saver = Robolectric.buildActivity(BatterySaveActivity.class).setup().get();
        ListView list = (ListView) saver.findViewById(R.id.save_list);
        // Scrolls to the last row, so the rows on screen sit far below position 0.
        list.setSelection(29);
        shadowOf(Looper.getMainLooper()).idle();
        // Frames run only as the clock moves, so that the rows stay mid-slide.
        ShadowChoreographer.setPaused(true);
        saver.findViewById(R.id.clean).performClick();
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return BatterySaveManager.batteryList.isEmpty();
            }
        });
        // The first row on screen starts at once, not 100 ms for each row above it.
        assertNotNull(list.getChildAt(0).getAnimation());
    }

    @Test
    public void backDuringTheSaversScanStopsItsDots() throws Exception {
        // create() alone leaves the activity mid-scan: it is never started or resumed before back
        // is pressed and it is destroyed.
        ActivityController<BatterySaveActivity> scanning = Robolectric.buildActivity(BatterySaveActivity.class).create();
        TextView tip = (TextView) scanning.get().findViewById(R.id.save_app_list_tip);
        scanning.get().onBackPressed();
        scanning.destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The tip is cleared after the destroy, so any text written later would make the final
        // assert fail.
        tip.setText("");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(tip));
    }

    @Test
    public void rankOrdersTheAppsByShare() {
        // Total 6 h: Game 3/6 = 50%, Map 2/6 = 33%, Chat 1/6 = 17% after rounding.
        use("com.example.chat", 1);
        use("com.example.map", 2);
        use("com.example.game", 3);
        Activity rank = Robolectric.buildActivity(BatteryRankActivity.class).setup().get();
        ListView list = (ListView) rank.findViewById(R.id.usage_list);
        String[] expected = {"1 Game 50%", "2 Map 33%", "3 Chat 17%"};
        for (int i = 0; i < expected.length; i++) {
            // Rows come straight from the adapter, so no layout pass is needed to read them.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], text(row.findViewById(R.id.rank_num_text)) + " "
                    + text(row.findViewById(R.id.app_title)) + " " + text(row.findViewById(R.id.percent)));
        }
    }

    @Test
    public void liveDrainListRefreshesFromTheDrainMonitor() throws Exception {
        // A package flagged over 30 minutes ago is not put on top.
        Prefs.setString("draining_fast_package_name", "com.example.chat");
        // One millisecond past 30 minutes.
        Prefs.setLong("last_drain_fast_time", System.currentTimeMillis() - 1800001L);
        // The level falls from 80 to 70 after power-save monitoring begins, a 10-point drop shown
        // as "10.00%" below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        AppUsageCollector.getInstance(app).enterPowerSaveStatus();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 70));
        final BatteryInstantActivity live = Robolectric.buildActivity(BatteryInstantActivity.class).setup().get();
        final ListView list = (ListView) live.findViewById(R.id.list_view);
        // The list stays empty until usage exists.
        assertEquals(0, list.getAdapter().getCount());

        // Game 3 h and Map 1 h: Game gets 3/4 of 400 mA = 300 mA and 3/4 of the 10% drop = 7.50%.
        use("com.example.game", 3);
        use("com.example.map", 1);
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Game 300 mA 7.50%", text(row.findViewById(R.id.app_title)) + " "
                + text(row.findViewById(R.id.power_usage)) + " " + text(row.findViewById(R.id.battery_drain_percent)));
        assertEquals("400 mA", text(live.findViewById(R.id.avg_power)));
        assertEquals("10.00%", text(live.findViewById(R.id.battery_drain)));
        live.finish();
    }

    @Test
    public void appDetailShowsTheAppsDrainAndOpensTheSystemPages() throws Exception {
        // Game has 1 of 4 hours, so its drain is 400 mA / 4 = 100 mA.
        use("com.example.game", 1);
        use("com.example.chat", 3);
        Intent intent = new Intent(app, AppDetailActivity.class).putExtra("package_name", "com.example.game")
                .putExtra("detail_type", 1).putExtra("is_system", false);
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        pumpUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(detail.findViewById(R.id.power)).equals("100 mA");
            }
        });
        assertEquals("Game", text(detail.findViewById(R.id.title)));

        detail.findViewById(R.id.app_details).performClick();
        // These pages start through the application context, so its queue is read and not the
        // activity's.
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.game", info.getDataString());
        detail.findViewById(R.id.uninstall).performClick();
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).getNextStartedActivity().getAction());
        detail.finish();
    }

    /**
     * Unlike the lock tests' install, no launcher activity is added here.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Adds one daily bucket spanning the last hour, with the given foreground time even when it is
     * longer than the span. The percentages asserted above follow from these foreground totals.
     */
    private void use(String pkg, int hours) {
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - 3600000L).setLastTimeStamp(now)
                        .setTotalTimeInForeground(hours * 3600000L).build());
    }

    /**
     * Throws ClassCastException when the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Runs the main looper, and lets the background threads work, until the condition holds. */
    private static void pumpUntil(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of a 50 ms real sleep and 100 ms of looper time: about 10 s real and 20
        // s of looper time before the final assert.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }
}

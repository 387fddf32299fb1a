package deep.super_.guardian.activity;

import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import deep.antivirus.guardian.settings.LockerAppManager;
import deep.antivirus.guardian.settings.LockerOverlay;
import deep.antivirus.guardian.settings.PackageInfoProvider;
import deep.super_.guardian.R;
import deep.super_.guardian.childlock.ChildLockerHelper;
import deep.super_.guardian.model.event.LockEvent;
import deep.super_.guardian.model.store.LockerAppStore;
import deep.super_.guardian.view.dialog.CountdownDialog;
import deep.super_.guardian.view.dialog.EmailDialog;
import thirdparty.locker.util.LockerResources;
import thirdparty.locker.view.PatternView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app lock from its screens: the password on first use and at log-in, locking an app, and the
 * overlay that LockerAppManager's LockEvent puts over a locked app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final String CHAT = "com.example.chat";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = CHAT;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CHAT;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(CHAT, CHAT + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        PackageInfoProvider.getInstance().getPackageInfoList(true);
    }

    /** The overlay is the app's singleton: each test starts with a new one. */
    @After
    public void tearDown() throws Exception {
        Field instance = LockerOverlay.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            EventBus.getDefault().unregister(instance.get(null));
            instance.set(null, null);
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static void draw(PatternView grid, int... cells) {
        float side = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            float x = (grid.getWidth() - 3 * side) / 2 + side * (cell % 3 + 0.5f);
            float y = (grid.getHeight() - 3 * side) / 2 + side * (cell / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            for (int row = 0; row < ((ViewGroup) keypad).getChildCount(); row++) {
                ViewGroup keys = (ViewGroup) ((ViewGroup) keypad).getChildAt(row);
                for (int i = 0; i < keys.getChildCount(); i++) {
                    if (((Button) keys.getChildAt(i)).getText().toString().equals(String.valueOf(digit))) {
                        keys.getChildAt(i).performClick();
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void patternSetOnFirstUseLogsInLater() {
        ChildLockerHelper.inputMode = ChildLockerHelper.InputType.PATTERN;
        ChildLockerActivity first = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PatternView grid = (PatternView) first.findViewById(R.id.lock_pattern);
        draw(grid, 0, 1, 2, 5);
        draw(grid, 0, 1, 2, 5);
        assertEquals(View.GONE, first.findViewById(R.id.child_locker_root).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.menu).getVisibility());

        ChildLockerHelper.resetUnLockTime();
        ChildLockerActivity later = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Draw your current pattern", ((TextView) later.findViewById(R.id.txtPwdIndicator)).getText().toString());
        grid = (PatternView) later.findViewById(R.id.lock_pattern);
        draw(grid, 0, 1, 2, 4);
        assertEquals(View.VISIBLE, later.findViewById(R.id.child_locker_root).getVisibility());
        draw(grid, 0, 1, 2, 5);
        assertEquals(View.GONE, later.findViewById(R.id.child_locker_root).getVisibility());
    }

    private static void storePin(Context context) {
        new LockerResources(context).put(R.string.locker_password, "1234")
                .putString(R.string.locker_passwordStat, R.string.locker_digit).apply();
    }

    private View overlay() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.lockview_unlock_container) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void lockedAppIsCoveredWhenItComesToTheFront() throws Exception {
        storePin(app);
        LockerOverlay.getInstance();
        final ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        final ListView others = (ListView) locker.findViewById(R.id.otherapps);
        waitFor(() -> others.getChildCount() == 1);
        others.getChildAt(0).findViewById(R.id.app_lock).performClick();
        waitFor(() -> LockerAppStore.getLockerAppList().equals(Collections.singletonList(CHAT)));

        LockerAppManager.getInstance();
        Thread.sleep(10);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(CHAT, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        waitFor(() -> overlay() != null);
        assertEquals("Chat", ((TextView) overlay().findViewById(R.id.realAppNameLabel)).getText().toString());
    }

    @Test
    public void wrongInputsAreListedAndCountedDownTheRightOneLetsTheAppThrough() throws Exception {
        storePin(app);
        LockerAppStore.addLockerApp(CHAT);
        LockerOverlay.getInstance();
        EventBus.getDefault().post(new LockEvent(CHAT));
        View keypad = overlay().findViewById(R.id.lockview_passwordview);
        type(keypad, "0000");
        type(keypad, "0000");
        type(keypad, "0000");
        type(keypad, "0000");
        assertTrue(ShadowDialog.getLatestDialog() instanceof CountdownDialog);

        ListView attempts = (ListView) Robolectric.buildActivity(IllegalAccessActivity.class).setup().get()
                .findViewById(R.id.illegal_access_list);
        assertEquals(4, attempts.getCount());
        assertTrue(((String) attempts.getItemAtPosition(0)).startsWith("Chat\n"));

        type(keypad, "1234");
        assertEquals(null, overlay());
    }

    @Test
    public void forgottenPasswordGoesToTheRecoveryEmail() throws Exception {
        storePin(app);
        LockerAppStore.addLockerApp(CHAT);
        LockerOverlay.getInstance();
        EventBus.getDefault().post(new LockEvent(CHAT));
        overlay().findViewById(R.id.lockview_sendemail).performClick();
        overlay().findViewById(R.id.content_alert_view).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.email_edit)).setText("me@example.com");
        ((EditText) form.findViewById(R.id.email_edit_again)).setText("me@example.com");
        form.findViewById(R.id.email_confirm).performClick();

        final File outbox = new File(app.getFilesDir(), "outbox.txt");
        waitFor(() -> outbox.exists() && ShadowDialog.getLatestDialog() instanceof EmailDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.status_state3).getVisibility() == View.VISIBLE);
        String mail = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
        assertTrue(mail.contains("To: me@example.com") && mail.contains("1234"));
    }
}

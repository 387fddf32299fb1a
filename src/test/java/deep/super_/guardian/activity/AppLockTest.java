/*
 * Drives the app lock through its activities and through the overlay window under Robolectric.
 * setUp installs a launchable app "Chat" in the social category. Each test stores a password,
 * either by drawing or typing it on ChildLockerActivity or by writing it directly with
 * LockerResources, and then locks Chat by a tap or through LockerAppStore. The overlay appears
 * when a LockEvent is posted on the default EventBus or when a usage event brings Chat to the
 * front. overlay() finds it among the window manager's views. Helpers pump the main looper after
 * input so that posted work has run before any assert, and tearDown drops the singleton overlay
 * between tests.
 */
package deep.super_.guardian.activity;

import android.app.Activity;
import android.app.AppOpsManager;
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
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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
    /**
     * Package of the app that the tests lock; the overlay shows it under the label "Chat".
     */
    private static final String CHAT = "com.example.chat";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Chat is installed before every test, so every list of other apps starts with exactly one
        // entry.
        install(CHAT, "Chat", ApplicationInfo.CATEGORY_SOCIAL);
    }

    /**
     * Registers a package with a label and category, plus a MAIN/LAUNCHER activity named after the
     * package plus ".Main", so the package counts as a launchable app.
     */
    private void install(String packageName, String label, int category) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.category = category;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Called after the package and its launcher filter are registered.
        PackageInfoProvider.getInstance().getPackageInfoList(true);
    }

    /** The overlay is the app's singleton: each test starts with a new one. */
    @After
    public void tearDown() throws Exception {
        // The singleton sits in a private static field, so reflection is the only way to reach it.
        Field instance = LockerOverlay.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The old overlay is unregistered before the field is nulled. Otherwise it would still get
        // the next test's LockEvents, alongside the new one that getInstance builds.
        if (instance.get(null) != null) {
            EventBus.getDefault().unregister(instance.get(null));
            instance.set(null, null);
        }
    }

    /**
     * Polls every 20 ms for up to 15 s of wall time. Each round idles the main looper without
     * moving its clock, so results that background threads post get to run. The closing assert
     * fails if the condition still does not hold.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Cells are numbered 0 to 8 row by row. Each cell is a third of the shorter side, and the 3x3
     * block is centred. For a 300x450 view, side is 100 and the vertical offset is 75, so cell 5
     * (row 1, column 2) is touched at x=250, y=225.
     */
    private static void draw(PatternView grid, int... cells) {
        float side = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        long time = SystemClock.uptimeMillis();
        // Runs cells.length + 1 times: DOWN on the first cell, MOVE on the rest, and a last pass
        // that lifts the finger (UP) on the final cell. Event times are 50 ms apart.
        for (int i = 0; i <= cells.length; i++) {
            // Clamps the index so the extra UP pass reuses the last cell.
            int cell = cells[Math.min(i, cells.length - 1)];
            float x = (grid.getWidth() - 3 * side) / 2 + side * (cell % 3 + 0.5f);
            float y = (grid.getHeight() - 3 * side) / 2 + side * (cell / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The keypad must be a ViewGroup of row ViewGroups whose children are all Buttons; any other
     * child throws ClassCastException. Each digit clicks every button whose text equals it, and
     * the looper is idled once, after the whole string.
     */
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

    /**
     * The first two draws set and confirm pattern 0-1-2-5, which hides the lock panel and shows
     * the menu. A second screen then asks for the current pattern: it rejects 0-1-2-4 and accepts
     * 0-1-2-5.
     */
    @Test
    public void patternSetOnFirstUseLogsInLater() {
        // The input mode is static, and it is read when the activity is built, so it is set first.
        ChildLockerHelper.inputMode = ChildLockerHelper.InputType.PATTERN;
        ChildLockerActivity first = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PatternView grid = (PatternView) first.findViewById(R.id.lock_pattern);
        draw(grid, 0, 1, 2, 5);
        draw(grid, 0, 1, 2, 5);
        assertEquals(View.GONE, first.findViewById(R.id.child_locker_root).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.menu).getVisibility());

        // After this call a new screen starts on the log-in prompt, as the next asserts check.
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

    /** A confirmation that differs starts the PIN over, with Next off until four digits are in. */
    @Test
    public void mismatchedPinConfirmationStartsOver() {
        // Four-digit PIN mode. 1234 is entered as the new PIN and 5678 as the confirmation; the
        // mismatch sends the screen back to its first prompt.
        ChildLockerHelper.inputMode = ChildLockerHelper.InputType.DIGITS4;
        ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        type(locker.findViewById(R.id.lock_password), "1234");
        type(locker.findViewById(R.id.lock_password), "5678");
        assertEquals("Enter a new 4-digit PIN", ((TextView) locker.findViewById(R.id.txtPwdIndicator)).getText().toString());
        assertTrue(!locker.findViewById(R.id.right_button).isEnabled());
    }

    /**
     * Stores PIN 1234 and marks the stored password as digits, so later screens and the overlay
     * ask for a PIN and not a pattern.
     */
    private static void storePin(Context context) {
        new LockerResources(context).put(R.string.locker_password, "1234")
                .putString(R.string.locker_passwordStat, R.string.locker_digit).apply();
    }

    /**
     * Looks through every view the shadow window manager holds for one containing the unlock
     * container. Returns null when there is none, which is how the tests see that the overlay has
     * gone.
     */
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
        // The overlay singleton exists before Chat comes to the front, so there is something to
        // show it.
        LockerOverlay.getInstance();
        final ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        final ListView others = (ListView) locker.findViewById(R.id.otherapps);
        // Waits for background loading to fill the other-apps list with its one row, Chat.
        waitFor(() -> others.getChildCount() == 1);
        others.getChildAt(0).findViewById(R.id.app_lock).performClick();
        // Tapping the row's lock saves Chat as the only locked app.
        waitFor(() -> LockerAppStore.getLockerAppList().equals(Collections.singletonList(CHAT)));

        LockerAppManager.getInstance();
        // The pause puts the usage event's time stamp after the moment the manager was created.
        Thread.sleep(10);
        // A MOVE_TO_FOREGROUND usage event for Chat is what brings the overlay up; its label comes
        // from install.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(CHAT, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        waitFor(() -> overlay() != null);
        assertEquals("Chat", ((TextView) overlay().findViewById(R.id.realAppNameLabel)).getText().toString());
    }

    /** The log-in panel's left button leaves the screen; it does not open the list. */
    @Test
    public void logInPanelIsLeftOnlyWithTheScreen() {
        // With a PIN stored and the unlock time reset, the screen opens on the log-in panel.
        storePin(app);
        ChildLockerHelper.resetUnLockTime();
        ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        locker.findViewById(R.id.left_button).performClick();
        assertTrue(locker.isFinishing());
    }

    @Test
    public void wrongPatternStaysShownForASecond() throws Exception {
        // Pattern "1236" stands for cells 0-1-2-5, since pattern strings number cells one higher.
        // The wrong draw 0-1-2-4 therefore reads back as "1235".
        new LockerResources(app).put(R.string.locker_pattern, "1236")
                .putString(R.string.locker_passwordStat, R.string.locker_pattern_type).apply();
        LockerAppStore.addLockerApp(CHAT);
        LockerOverlay.getInstance();
        // Posting the event puts the overlay up directly; idle() runs the posted work.
        EventBus.getDefault().post(new LockEvent(CHAT));
        shadowOf(Looper.getMainLooper()).idle();
        PatternView grid = (PatternView) overlay().findViewById(R.id.lockview);
        draw(grid, 0, 1, 2, 4);
        assertEquals("1235", grid.getPatternString());
        // One second of looper time clears the wrong pattern from the grid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", grid.getPatternString());
    }

    @Test
    public void wrongInputsAreListedAndCountedDownTheRightOneLetsTheAppThrough() throws Exception {
        storePin(app);
        LockerAppStore.addLockerApp(CHAT);
        LockerOverlay.getInstance();
        EventBus.getDefault().post(new LockEvent(CHAT));
        View keypad = overlay().findViewById(R.id.lockview_passwordview);
        // Four wrong PINs in a row open a CountdownDialog.
        type(keypad, "0000");
        type(keypad, "0000");
        type(keypad, "0000");
        type(keypad, "0000");
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown instanceof CountdownDialog);

        // Each of the four wrong tries shows up as a row in the access log, and the first row
        // starts with the app's label and a newline.
        ListView attempts = (ListView) Robolectric.buildActivity(IllegalAccessActivity.class).setup().get()
                .findViewById(R.id.illegal_access_list);
        assertEquals(4, attempts.getCount());
        assertTrue(((String) attempts.getItemAtPosition(0)).startsWith("Chat\n"));

        // The stored PIN removes the overlay even while the countdown dialog is up.
        type(keypad, "1234");
        assertEquals(null, overlay());
        // Its countdown would otherwise close it in a later test.
        countdown.dismiss();
    }

    @Test
    public void forgottenPasswordGoesToTheRecoveryEmail() throws Exception {
        storePin(app);
        LockerAppStore.addLockerApp(CHAT);
        LockerOverlay.getInstance();
        EventBus.getDefault().post(new LockEvent(CHAT));
        // The send-email control and then the alert content open the email form dialog.
        overlay().findViewById(R.id.lockview_sendemail).performClick();
        overlay().findViewById(R.id.content_alert_view).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.email_edit)).setText("me@example.com");
        ((EditText) form.findViewById(R.id.email_edit_again)).setText("me@example.com");
        // Both address fields match, so confirming sends the recovery mail.
        form.findViewById(R.id.email_confirm).performClick();

        final File outbox = new File(app.getFilesDir(), "outbox.txt");
        // Waits for the mail to be written to outbox.txt in the files directory and for the
        // dialog's third status to be visible. The mail must name the address and carry the stored
        // PIN.
        waitFor(() -> outbox.exists() && ShadowDialog.getLatestDialog() instanceof EmailDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.status_state3).getVisibility() == View.VISIBLE);
        String mail = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
        assertTrue(mail.contains("To: me@example.com") && mail.contains("1234"));
    }

    /**
     * The security card recommends the social and picture apps that the lock screen lists as
     * recommended; its import locks them there, after usage access and a new pattern.
     */
    @Test
    public void cardImportLocksItsAppsInTheRecommendedList() throws Exception {
        // Messages (social) and Photos (image) are added to the Chat package from setUp, which is
        // social too.
        String messaging = "com.google.android.apps.messaging", photos = "com.google.android.apps.photos";
        install(messaging, "Messages", ApplicationInfo.CATEGORY_SOCIAL);
        install(photos, "Photos", ApplicationInfo.CATEGORY_IMAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_security).performClick();
        // One second of looper time after switching to the security tab; waitFor then lets
        // background loading fill the two recommendation icons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> main.findViewById(R.id.ll_locker_recommend_icon_area) != null
                && ((ViewGroup) main.findViewById(R.id.ll_locker_recommend_icon_area)).getChildCount() == 2);
        main.findViewById(R.id.ll_applock).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent card = shadowOf(main).getNextStartedActivity();
        // Compared as sets, so order does not matter; the card names exactly Messages and Photos,
        // not Chat.
        assertEquals(new HashSet<>(Arrays.asList(messaging, photos)), new HashSet<>(card.getStringArrayListExtra("showImportAppList")));

        ChildLockerHelper.inputMode = ChildLockerHelper.InputType.PATTERN;
        final ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class, card).setup().get();
        // The guide button asks for usage access through an activity for result. The usage-stats
        // app op is granted before RESULT_OK comes back, after which a new pattern is set and
        // confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.guide_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent request = shadowOf(locker).getNextStartedActivityForResult().intent;
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(locker).receiveResult(request, Activity.RESULT_OK, null);
        PatternView grid = (PatternView) locker.findViewById(R.id.lock_pattern);
        draw(grid, 0, 1, 2, 5);
        draw(grid, 0, 1, 2, 5);
        final ListView recommended = (ListView) locker.findViewById(R.id.userapps);
        // Waits until both recommended rows are shown and both apps are locked.
        waitFor(() -> recommended.getChildCount() == 2 && LockerAppStore.getLockerAppList().size() == 2);
        for (int i = 0; i < 2; i++) {
            ImageView lock = (ImageView) recommended.getChildAt(i).findViewById(R.id.app_lock);
            // A locked row's icon is built from the ad_icon drawable.
            assertEquals(R.drawable.ad_icon, shadowOf(lock.getDrawable()).getCreatedFromResId());
        }
        assertTrue(LockerAppStore.getLockerAppList().containsAll(Arrays.asList(messaging, photos)));

        // Tapping the first row's lock unlocks that app only, leaving one locked app; Chat never
        // got locked.
        recommended.getChildAt(0).findViewById(R.id.app_lock).performClick();
        waitFor(() -> LockerAppStore.getLockerAppList().size() == 1);
        assertTrue(!LockerAppStore.getLockerAppList().contains(recommended.getItemAtPosition(0)));
        assertTrue(!LockerAppStore.getLockerAppList().contains(CHAT));
    }

    /** Apps that the card's import locked at once stay locked when the PIN is changed later. */
    @Test
    public void cardImportWithAPasswordIsNotUndoneByAPinChange() throws Exception {
        // With a PIN already stored, the guide button locks the carded app at once, with no new
        // password step.
        storePin(app);
        String messaging = "com.google.android.apps.messaging";
        install(messaging, "Messages", ApplicationInfo.CATEGORY_SOCIAL);
        Intent card = new Intent(app, ChildLockerActivity.class).putExtra("comeFromlockerCard", true)
                .putExtra("main_cardview_open_guide_dialog", true)
                .putStringArrayListExtra("showImportAppList", new ArrayList<>(Collections.singletonList(messaging)));
        ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class, card).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.guide_button).performClick();
        ListView recommended = (ListView) locker.findViewById(R.id.userapps);
        waitFor(() -> recommended.getChildCount() == 1 && LockerAppStore.getLockerAppList().contains(messaging));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The menu starts an activity for result; answering with result code 1 leads to the PIN
        // being set again, typed and confirmed as 5678.
        locker.findViewById(R.id.menu).performClick();
        shadowOf(locker).receiveResult(shadowOf(locker).getNextStartedActivityForResult().intent, 1, null);
        type(locker.findViewById(R.id.lock_password), "5678");
        type(locker.findViewById(R.id.lock_password), "5678");
        assertEquals(View.GONE, locker.findViewById(R.id.child_locker_root).getVisibility());
        ImageView lock = (ImageView) recommended.getChildAt(0).findViewById(R.id.app_lock);
        // The row's icon stays ad_icon after the PIN change, so Messages is still locked.
        assertEquals(R.drawable.ad_icon, shadowOf(lock.getDrawable()).getCreatedFromResId());
    }
}

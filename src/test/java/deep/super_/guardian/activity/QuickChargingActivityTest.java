/*
 * Tests QuickChargingActivity: whether a power-connected broadcast opens it, its closing on a
 * swipe up from the bottom or on screen off, and its menu turning the feature off. open pauses the
 * Choreographer and then steps the main looper in 20 ms slices, so its endless animations advance
 * only as the clock moves. Because it is paused, each idle step moves time forward by a fixed
 * amount.
 */
package deep.super_.guardian.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import deep.antivirus.guardian.settings.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickChargingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private QuickChargingActivity open() {
        // The bubbles and waves animate without end: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        ActivityController<QuickChargingActivity> controller = Robolectric.buildActivity(QuickChargingActivity.class).setup();
        // 1.5 s of steps lets layout and entry animations finish before the view is touched.
        idle(1500);
        return controller.get();
    }

    /** Small steps, so that each animation frame is drawn. */
    private static void idle(long ms) {
        // Runs ms / 20 + 1 steps, so idle(0) still gives one 20 ms step and idle(1500) gives 76.
        for (long t = 0; t <= ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void connectingTheChargerOpensTheScreenOnlyWhenQuickChargingIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(0);
        // With quick_charging_enable not set, the broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        Prefs.setBoolean("quick_charging_enable", true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(0);
        assertEquals(QuickChargingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipingUpFromTheBottomClosesIt() {
        QuickChargingActivity activity = open();
        View scroll = activity.findViewById(deep.super_.guardian.R.id.scroll_view);
        // Five pixels above the bottom edge, where the swipe must begin.
        int bottom = scroll.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, bottom, 0));
        // Moves up in 40 px steps 10 ms apart until a third of the height; with a height of 1000
        // the moves go from y 955 to 355 and the finger lifts at 333.
        for (int y = bottom - 40; y > bottom / 3; y -= 40) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The lift comes 2000 ms after the down event.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, bottom / 3, 0));
        idle(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theScreenGoingOffClosesIt() {
        QuickChargingActivity activity = open();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void itsMenuTurnsQuickChargingOff() {
        Prefs.setBoolean("quick_charging_enable", true);
        QuickChargingActivity activity = open();
        activity.findViewById(deep.super_.guardian.R.id.menu_button_layout).performClick();
        activity.findViewById(deep.super_.guardian.R.id.menu_dialog).performClick();
        // The dialog's option is looked up by its numeric resource id; clicking it must clear the
        // preference.
        ShadowDialog.getLatestDialog().findViewById(2131558667).performClick();
        assertFalse(Prefs.getBoolean("quick_charging_enable", true));
        // The menu button is hidden once the feature is off.
        assertEquals(View.GONE, activity.findViewById(deep.super_.guardian.R.id.menu_button_layout).getVisibility());
    }
}

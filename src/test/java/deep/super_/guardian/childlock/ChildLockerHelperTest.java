package deep.super_.guardian.childlock;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import deep.super_.guardian.R;
import thirdparty.locker.util.LockOptions;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PatternView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A password set through ChildLockerHelper's panel is what LockOptions, the overlay's side of
 * the lock, reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildLockerHelperTest {
    private Activity activity;
    private final boolean[] hidden = {false};

    /** The password panel of deep_childlocker, with the views that ChildLockerHelper looks up. */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        root.setId(R.id.child_locker_root);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new RelativeLayout.LayoutParams(-1, -1));
        int[] ids = {R.id.lock_view, R.id.dotPanel, R.id.left_button, R.id.right_button, R.id.txtPwdIndicator,
                R.id.passwordHelperView, R.id.passwordStatusView, R.id.locker_top_button};
        for (int id : ids) {
            View view = id == R.id.lock_view || id == R.id.dotPanel ? new FrameLayout(activity)
                    : id == R.id.left_button || id == R.id.right_button ? new Button(activity) : new TextView(activity);
            view.setId(id);
            column.addView(view);
        }
        PasswordDotText dots = new PasswordDotText(activity, null);
        dots.setId(R.id.passwordDotsText);
        ((ViewGroup) root.findViewById(R.id.dotPanel)).addView(dots);
        activity.setContentView(root);
        ChildLockerHelper.viewsLoaded = false;
    }

    private ChildLockerHelper helper(ChildLockerHelper.InputType input) {
        ChildLockerHelper.inputMode = input;
        return new ChildLockerHelper(activity, new ChildLockerHelper.PasswordHideListener() {
            @Override
            public void onPasswordViewHide() {
                hidden[0] = true;
            }
        });
    }

    private void type(String digits) {
        ViewGroup keypad = (ViewGroup) activity.findViewById(R.id.lock_password);
        for (char digit : digits.toCharArray()) {
            for (int row = 0; row < keypad.getChildCount(); row++) {
                ViewGroup keys = (ViewGroup) keypad.getChildAt(row);
                for (int i = 0; i < keys.getChildCount(); i++) {
                    Button key = (Button) keys.getChildAt(i);
                    if (key.getText().toString().equals(String.valueOf(digit))) {
                        key.performClick();
                    }
                }
            }
        }
    }

    /** Drags a finger over the cells (0 to 8, row by row) of the 3x3 grid. */
    private void draw(int... cells) {
        PatternView grid = (PatternView) activity.findViewById(R.id.lock_pattern);
        float side = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            float x = (grid.getWidth() - 3 * side) / 2 + side * (cell % 3 + 0.5f);
            float y = (grid.getHeight() - 3 * side) / 2 + side * (cell / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, action, x, y, 0));
        }
    }

    @Test
    public void digitPasswordSetTwiceIsWhatTheLockReads() {
        assertFalse(ChildLockerHelper.isPasswordStored(activity));
        assertTrue(helper(ChildLockerHelper.InputType.DIGITS4).showPasswordView(ChildLockerHelper.LockMode.SET_PASSWORD));
        type("1234");
        type("1234");
        shadowOf(Looper.getMainLooper()).idle();

        LockOptions options = new LockOptions(activity);
        assertEquals(1, options.lockType);
        assertEquals("1234", options.password);
        assertTrue(ChildLockerHelper.isPasswordStored(activity));
        assertTrue(hidden[0]);
    }

    @Test
    public void patternDrawnTwiceIsWhatTheLockReads() {
        assertTrue(helper(ChildLockerHelper.InputType.PATTERN).showPasswordView(ChildLockerHelper.LockMode.SET_PASSWORD));
        shadowOf(Looper.getMainLooper()).idle();
        draw(0, 2, 5, 8);
        draw(0, 2, 5, 8);
        shadowOf(Looper.getMainLooper()).idle();

        LockOptions options = new LockOptions(activity);
        assertEquals(2, options.lockType);
        assertEquals("12369", options.pattern);
        assertTrue(ChildLockerHelper.isPasswordStored(activity));
    }
}

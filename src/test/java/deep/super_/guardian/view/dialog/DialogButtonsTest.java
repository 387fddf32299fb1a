/*
 * Checks that RateDialog closes after an answer and reports only one answer to its listener, even
 * when two of its views are clicked.
 */
package deep.super_.guardian.view.dialog;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DialogButtonsTest {
    /**
     * A plain, set-up Activity gives the dialog a window to show in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<String>();

    @Test
    public void rateDialogReportsItsAnswerOnce() {
        RateDialog rate = new RateDialog(activity, new RateDialogCallbacks.RateDialogListener() {
            public void onCancel() {
                answers.add("cancel");
            }

            public void onOk() {
                answers.add("ok");
            }
        });
        rate.show();
        rate.findViewById(2131558677).performClick();
        // Two views are clicked in a row, yet the list must hold a single ok and the dialog must
        // be closed.
        rate.findViewById(2131558676).performClick();
        assertFalse(rate.isShowing());
        assertEquals("[ok]", answers.toString());
    }
}

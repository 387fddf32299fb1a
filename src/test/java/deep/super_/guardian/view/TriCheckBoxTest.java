package deep.super_.guardian.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TriCheckBoxTest {

    /** The pages set the status from their listeners, so only a tap may call them. */
    @Test
    public void tapFromPartlyChecksAllAndOnlyTapsTellTheListener() {
        final List<String> changes = new ArrayList<String>();
        TriCheckBox box = new TriCheckBox(RuntimeEnvironment.getApplication(), null);
        box.setListener(new TriCheckBox.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(TriCheckBox b, int fromStatus, int toStatus) {
                changes.add(fromStatus + ">" + toStatus);
            }
        });
        box.setCheckStatus(2);
        box.performClick();
        assertTrue(box.isChecked());
        box.performClick();
        box.setCheckStatus(2);
        assertEquals("[2>1, 1>3]", changes.toString());
    }
}

/*
 * Checks the clean button on MainActivity's junk card. A last clean stored as now shows the clean
 * state with a TransitionDrawable background, and setting a pre-scan size on the JunkCache
 * singleton then changes the label.
 */
package deep.super_.guardian.config;

import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import deep.antivirus.guardian.settings.JunkCache;
import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;
import deep.super_.guardian.activity.MainActivity;
import deep.super_.guardian.util.NumberFormatUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainPageCardTest {

    /** A clean within two hours shows the clean state; a pre-scan that finds junk shows its size. */
    @Test
    public void showsTheCleanStateThenThePreScanSize() {
        Prefs.setLong("last_junk_clean", System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four seconds of looper time let the card finish setting its state before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TextView button = (TextView) main.findViewById(R.id.btn_clean);
        assertEquals("Already clean", button.getText().toString());
        assertTrue(button.getBackground() instanceof TransitionDrawable);

        // The label is read straight after this setter with no looper idle, so the update happens
        // within the call.
        JunkCache.getInstance().setPreScanDataSize(5L * 1024 * 1024);
        // Builds the expected size with the app's own formatter, so the text for 5 MB need not be
        // written out here.
        String size = NumberFormatUtils.formatFileSize(main, 5L * 1024 * 1024, true);
        assertEquals("Clean " + size + "+", button.getText().toString());
    }
}

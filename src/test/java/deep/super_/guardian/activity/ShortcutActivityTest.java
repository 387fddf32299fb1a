package deep.super_.guardian.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import deep.antivirus.guardian.settings.Prefs;
import deep.super_.guardian.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    @Test
    public void secondStartWithinHalfAnHourGoesStraightToTheResultAndCloses() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.example.game", 102, new String[]{"com.example.game"})));
        long last = System.currentTimeMillis() - 600000L;
        Prefs.setLong("last_boost_time", last);

        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        assertEquals(View.VISIBLE, shortcut.findViewById(R.id.result_layout).getVisibility());
        assertEquals("Your phone is running smoothly", ((TextView) shortcut.findViewById(R.id.boost_info)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shortcut.isFinishing());
        assertNull(shadowOf(am).getBackgroundPackage());
        assertEquals(last, Prefs.getLong("last_boost_time", 0));
    }
}

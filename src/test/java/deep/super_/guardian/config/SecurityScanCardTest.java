/*
 * Stores one problem in ProblemInfoManager before MainActivity starts. Then checks that the
 * security tab counts it, and that clicking the count opens SecurityScanResultActivity with the
 * stored problems in its extra.
 */
package deep.super_.guardian.config;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import deep.super_.guardian.R;
import deep.super_.guardian.activity.MainActivity;
import deep.super_.guardian.activity.SecurityScanResultActivity;
import deep.super_.guardian.model.manager.ProblemInfoManager;
import deep.super_.guardian.model.pojo.SecurityProblemInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityScanCardTest {

    /** A problem that a result page left stored shows on the security page and opens its list again. */
    @Test
    public void storedProblemsComeBackOnThePageAndOpenTheirList() {
        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = "com.example.virus";
        problem.subType = 5;
        // Stored before the activity is built, so the page finds it when it loads.
        ProblemInfoManager.addProblemInfo(problem, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_security).performClick();
        // One second of looper time lets the tab switch and its page fill in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView status = (TextView) main.findViewById(R.id.tv_security_scan_result);
        // The count is put into the text as a number, here 1.
        assertEquals("1 problems need handling", status.getText().toString());
        status.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(SecurityScanResultActivity.class.getName(), list.getComponent().getClassName());
        // The key is the one SecurityScanResultActivity reads its list from.
        List<?> problems = (List<?>) list.getSerializableExtra("unHandle_problem");
        assertEquals("com.example.virus", ((SecurityProblemInfo) problems.get(0)).packageName);
    }
}

/*
 * Drives the security result page the way the app does: it stores two problems, starts the page
 * with them as an extra, fixes, then feeds the page the package-removed broadcast through the
 * receivers the manifest resolves. It checks the uninstall request, the rows left in each list,
 * and what the page writes back to ProblemInfoManager when left, so the manager is state read both
 * before the page starts and after it goes back.
 */
package deep.super_.guardian.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import deep.super_.guardian.R;
import deep.super_.guardian.model.manager.ProblemInfoManager;
import deep.super_.guardian.model.pojo.SecurityProblemInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityScanResultActivityTest {

    @Test
    public void fixAsksToUninstallThePickedAppAndTheUninstallRemovesItsRow() throws Exception {
        // As the security page hands on the stored problems: a risky app, picked for fixing, and
        // a virus, which is not picked while risky apps are listed.
        ProblemInfoManager.addProblemInfo(problem("com.example.risky", 0), true);
        // subType 5 lands in the virus list and subType 0 in the normal list, as the row counts
        // below show.
        ProblemInfoManager.addProblemInfo(problem("com.example.virus", 5), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityScanResultActivity.class);
        // The stored list is copied into an ArrayList so it goes in as a Serializable extra, under
        // the key the page reads.
        intent.putExtra("unHandle_problem", new ArrayList<SecurityProblemInfo>(ProblemInfoManager.getUnHandleProblem()));
        Activity page = Robolectric.buildActivity(SecurityScanResultActivity.class, intent).setup().get();

        page.findViewById(R.id.fix_button).performClick();

        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.risky", uninstall.getDataString());
        // No second start: only the picked risky app was sent for uninstall, not the virus.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The system hands the broadcast to the receiver that the manifest declares for it.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.risky"));
        // Each resolved receiver is built by class name and called directly, so it needs a public
        // no-argument constructor.
        for (ResolveInfo receiver : page.getPackageManager().queryBroadcastReceivers(removed, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(page, removed);
        }
        // Runs the main-looper work the receiver posted, so the lists are updated before they are
        // counted.
        ShadowLooper.idleMainLooper();

        assertEquals(0, ((ListView) page.findViewById(R.id.normal_list)).getAdapter().getCount());
        assertEquals(1, ((ListView) page.findViewById(R.id.virus_list)).getAdapter().getCount());
        // Leaving stores the problem that is left, for the security page.
        page.onBackPressed();
        // One entry, the virus, shows the uninstalled app left the store as well as the list.
        List<SecurityProblemInfo> left = ProblemInfoManager.getUnHandleProblem();
        assertEquals(1, left.size());
        assertEquals("com.example.virus", left.get(0).packageName);
    }

    /**
     * Only the package name and subType are set; every other field keeps its default.
     */
    private static SecurityProblemInfo problem(String packageName, int subType) {
        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = packageName;
        problem.subType = subType;
        return problem;
    }
}

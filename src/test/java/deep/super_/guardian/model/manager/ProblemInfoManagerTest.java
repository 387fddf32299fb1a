/*
 * Checks how ProblemInfoManager keeps unhandled security problems: adds with true keep one row per
 * package and subType, and removal matches on those two keys.
 */
package deep.super_.guardian.model.manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import deep.super_.guardian.model.pojo.SecurityProblemInfo;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProblemInfoManagerTest {

    @Test
    public void problemsLeftAreStoredOncePerPackageAndTypeUntilRemoved() {
        // The result page stores every problem it lists on exit, also those it read from the store.
        ProblemInfoManager.addProblemInfo(problem("com.example.a", 5, "old"), true);
        // This has the same package and subType as the previous add, so the count of two below
        // shows it replaced the "old" entry instead of adding one.
        ProblemInfoManager.addProblemInfo(problem("com.example.a", 5, "new"), true);
        ProblemInfoManager.addProblemInfo(problem("com.example.a", 0, "risky"), true);

        List<SecurityProblemInfo> stored = ProblemInfoManager.getUnHandleProblem();
        assertEquals(2, stored.size());
        // The assertions expect the replaced subType 5 entry first and the subType 0 entry second.
        assertEquals("new", stored.get(0).virusName);
        assertEquals(0, stored.get(1).subType);

        // A fresh object with an empty virusName must still remove the stored subType 5 entry, so
        // removal cannot depend on the object itself or on its name.
        ProblemInfoManager.removeProblemInfo(problem("com.example.a", 5, ""), false);
        ProblemInfoManager.removeProblemInfo(stored.get(1), false);
        assertTrue(ProblemInfoManager.getUnHandleProblem().isEmpty());
    }

    private static SecurityProblemInfo problem(String packageName, int subType, String virusName) {
        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = packageName;
        problem.subType = subType;
        problem.virusName = virusName;
        return problem;
    }
}

package deep.super_.guardian.model.manager;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import deep.super_.guardian.model.pojo.SecurityProblemInfo;

import java.util.List;

/**
 * The security problems that the user left unhandled, stored as SecurityProblemInfo rows: one row
 * per package and subType.
 */
public class ProblemInfoManager {

    public static synchronized List<SecurityProblemInfo> getUnHandleProblem() {
        return new Select().from(SecurityProblemInfo.class).orderBy("Id").execute();
    }

    /**
     * Stores the problem. A stored row for the same package and subType gives way to it with
     * replace, else it stays and the problem is not stored again.
     */
    public static synchronized void addProblemInfo(SecurityProblemInfo problem, boolean replace) {
        boolean stored = !new Select().from(SecurityProblemInfo.class)
                .where("packageName = ? AND subType = ?", problem.packageName, problem.subType).execute().isEmpty();
        if (stored && !replace) {
            return;
        }
        removeProblemInfo(problem, false);
        problem.save();
    }

    /**
     * Deletes the stored row of the problem's package and subType, or with allTypes every row of
     * the package.
     */
    public static synchronized void removeProblemInfo(SecurityProblemInfo problem, boolean allTypes) {
        problem.delete();
        if (allTypes) {
            new Delete().from(SecurityProblemInfo.class).where("packageName = ?", problem.packageName).execute();
        } else {
            new Delete().from(SecurityProblemInfo.class)
                    .where("packageName = ? AND subType = ?", problem.packageName, problem.subType).execute();
        }
    }
}

/*
 * Keeps the locked package names in the LockerApp table. All three methods are static
 * synchronized, so they lock on the class, and the check-then-save in addLockerApp cannot
 * interleave with another add.
 */
package deep.super_.guardian.model.store;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import deep.super_.guardian.model.pojo.LockerApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The locked packages, one LockerApp row each.
 */
public class LockerAppStore {

    /**
     * A new list on every call, so callers may change it.
     */
    public static synchronized List<String> getLockerAppList() {
        List<String> packages = new ArrayList<String>();
        for (LockerApp app : new Select().from(LockerApp.class).execute()) {
            packages.add(app.packageName);
        }
        return packages;
    }

    public static synchronized void addLockerApp(String packageName) {
        // Saves only when no row has the package, so adding twice keeps one row.
        if (new Select().from(LockerApp.class).where("packageName = ?", packageName).executeSingle() == null) {
            LockerApp app = new LockerApp();
            app.packageName = packageName;
            app.save();
        }
    }

    public static synchronized void removeLockerApp(String packageName) {
        // Deletes every row for the package; nothing happens if none exists.
        new Delete().from(LockerApp.class).where("packageName = ?", packageName).execute();
    }
}

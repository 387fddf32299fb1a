/*
 * Checks the round trip of IllegalAccessInfo rows through the ORM, using the SQLite database that
 * Robolectric provides: two inserts, a lookup by package name, an update of the found row, ordered
 * selects, and both ways of deleting.
 */
package deep.super_.guardian.model;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import deep.super_.guardian.model.pojo.IllegalAccessInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelStorageTest {

    @Test
    public void savesFindsAndDeletesRows() {
        IllegalAccessInfo first = new IllegalAccessInfo();
        first.packageName = "com.example.one";
        first.timeStamp = 1000L;
        first.save();
        IllegalAccessInfo second = new IllegalAccessInfo();
        second.packageName = "com.example.two";
        second.timeStamp = 2000L;
        second.save();

        IllegalAccessInfo found = new Select().from(IllegalAccessInfo.class)
                .where("packageName = ?", "com.example.two").executeSingle();
        assertEquals(2000L, found.timeStamp);
        // The found copy has the same id as second, so its save below updates that row instead of
        // inserting a third; the count of two checks exactly that.
        assertEquals(second.getId(), found.getId());

        found.timeStamp = 3000L;
        found.save();
        assertEquals(2, new Select().from(IllegalAccessInfo.class).orderBy("timeStamp").execute().size());
        assertEquals(3000L, new Select().from(IllegalAccessInfo.class).orderBy("timeStamp DESC").executeSingle().timeStamp);

        // One row is removed through the object and the other through a query; the empty table
        // afterwards shows that both removals hit their row.
        first.delete();
        new Delete().from(IllegalAccessInfo.class).where("packageName = ?", "com.example.two").execute();
        assertTrue(new Select().from(IllegalAccessInfo.class).execute().isEmpty());
    }
}

package deep.super_.guardian.model.store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LockerAppStoreTest {

    @Test
    public void lockedAppsAreStoredOnceAndRemoved() {
        LockerAppStore.addLockerApp("com.example.chat");
        LockerAppStore.addLockerApp("com.example.chat");
        LockerAppStore.addLockerApp("com.example.photos");
        List<String> locked = LockerAppStore.getLockerAppList();
        assertEquals(Arrays.asList("com.example.chat", "com.example.photos"), locked);
        locked.clear();

        LockerAppStore.removeLockerApp("com.example.chat");
        assertEquals(Collections.singletonList("com.example.photos"), LockerAppStore.getLockerAppList());
    }
}

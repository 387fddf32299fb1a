package deep.super_.guardian.app;

import com.activeandroid.ActiveAndroid;

import java.lang.reflect.Field;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * The app as the tests start it (robolectric.properties). EventBus hands main-thread events on
 * through one looper message at a time and sends no other while that one is due. Robolectric
 * empties the main looper after each test, so a message due then is lost and, as the bus lives on
 * in the test JVM, no later test would get a main-thread event: each test starts with that poster
 * idle. ActiveAndroid keeps its database helper for the life of the process, so each test also
 * opens the database of its own app again rather than the rows an earlier test left.
 */
public class TestApplicationEx extends ApplicationEx {

    @Override
    public void onCreate() {
        try {
            Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
            posterField.setAccessible(true);
            Object poster = posterField.get(EventBus.getDefault());
            Field active = poster.getClass().getDeclaredField("handlerActive");
            active.setAccessible(true);
            synchronized (poster) {
                active.setBoolean(poster, false);
            }
            Field helper = ActiveAndroid.class.getDeclaredField("helper");
            helper.setAccessible(true);
            helper.set(null, null);
            Field created = ActiveAndroid.class.getDeclaredField("created");
            created.setAccessible(true);
            ((Set<?>) created.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

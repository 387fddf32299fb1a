package deep.super_.guardian.model.event;

/**
 * The app that has just come to the front; the lock overlay covers it when it is locked.
 */
public class LockEvent {
    public final String packageName;

    public LockEvent(String packageName) {
        this.packageName = packageName;
    }
}

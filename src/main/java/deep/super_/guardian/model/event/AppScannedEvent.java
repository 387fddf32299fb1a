package deep.super_.guardian.model.event;

/**
 * One installed app found by the app-lock scan; SYS marks an app with FLAG_SYSTEM.
 */
public class AppScannedEvent {
    public enum AppType { SYS, NOTDECISION }

    public final String packageName;
    public final AppType type;

    public AppScannedEvent(String packageName, AppType type) {
        this.packageName = packageName;
        this.type = type;
    }
}

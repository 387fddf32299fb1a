package deep.super_.guardian.model.event;

/**
 * An app was uninstalled; posted by PackageRemovedReceiver.
 */
public class UninstallEvent {
    public String packageName;

    public UninstallEvent(String packageName) {
        this.packageName = packageName;
    }
}

package deep.antivirus.guardian.settings;

import deep.super_.guardian.model.pojo.RecordState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The apps that the battery saver offers to stop, and those the user kept running last time.
 */
public class BatterySaveManager {
    private static final BatterySaveManager instance = new BatterySaveManager();

    /** The apps left running after the last save, which the next save offers again. */
    public static final List<RecordState> batteryList = new CopyOnWriteArrayList<RecordState>();

    public static BatterySaveManager getInstance() {
        return instance;
    }

    /** The running apps that could be stopped now. */
    public List<RecordState> getCleanList() {
        return CleanManager.getInstance().getCanCleanList(true, true);
    }
}

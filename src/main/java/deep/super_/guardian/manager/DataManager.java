/*
 * Stand-in: the data service that this manager uploads to (the hashes of risky apps, recorded as
 * RiskAppHashUploaded) is not rebuilt, since the code names no address of it. Nothing is sent.
 * See README.md.
 */
package deep.super_.guardian.manager;

public class DataManager {
    private static final DataManager instance = new DataManager();

    public static DataManager getInstance() {
        return instance;
    }
}

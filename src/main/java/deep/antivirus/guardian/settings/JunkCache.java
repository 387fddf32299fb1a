package deep.antivirus.guardian.settings;

import deep.super_.guardian.model.event.JunkScanEvent;

import de.greenrobot.event.EventBus;

/**
 * The junk size that the last junk scan left uncleaned, kept in Prefs.
 */
public class JunkCache {
    private static final JunkCache instance = new JunkCache();

    public static JunkCache getInstance() {
        return instance;
    }

    public long getLastPreScanJunkSize() {
        return Prefs.getLong("last_pre_scan_junk_size", 0L);
    }

    /** Stores the size and posts JunkScanEvent, so that the pages showing it refresh. */
    public void setPreScanDataSize(long size) {
        Prefs.setLong("last_pre_scan_junk_size", size);
        EventBus.getDefault().post(new JunkScanEvent());
    }
}

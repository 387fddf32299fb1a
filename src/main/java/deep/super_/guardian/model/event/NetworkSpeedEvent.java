package deep.super_.guardian.model.event;

import deep.super_.guardian.model.pojo.AppRecord;

import java.util.ArrayList;

/**
 * One sample of NetworkSpeedMonitor, in bytes per second. In each AppRecord path is the package,
 * size the download rate and modified the upload rate.
 */
public class NetworkSpeedEvent {
    public ArrayList<AppRecord> speedList;
    public long uploadSpeed;
    public long downloadSpeed;

    public NetworkSpeedEvent(ArrayList<AppRecord> speedList, long uploadSpeed, long downloadSpeed) {
        this.speedList = speedList;
        this.uploadSpeed = uploadSpeed;
        this.downloadSpeed = downloadSpeed;
    }
}

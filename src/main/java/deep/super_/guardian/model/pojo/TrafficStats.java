/*
 * Collects per-app NetworkSample entries with total and used byte counts and a duration in
 * milliseconds that defaults to 1000. The setters only assign, and add appends to samples.
 */
package deep.super_.guardian.model.pojo;

import java.util.ArrayList;

public class TrafficStats {
    public long totalBytes = 0L;
    public long usedBytes = 0L;
    public long durationMs = 1000L;
    public ArrayList<NetworkSample> samples = new ArrayList<NetworkSample>();

    public void setTotalBytes(long total, long used) {
        this.totalBytes = total;
        this.usedBytes = used;
    }

    public void add(NetworkSample sample) {
        this.samples.add(sample);
    }

    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }
}

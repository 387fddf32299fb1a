package deep.super_.guardian.model.pojo;

/**
 * Byte counters of one app, named by its package (null for the whole device): rx is received,
 * tx is sent.
 */
public class NetworkSample {
    public String name;
    public long rxBytes;
    public long txBytes;

    public NetworkSample(String name, long rx, long tx) {
        this.name = name;
        this.rxBytes = rx;
        this.txBytes = tx;
    }
}

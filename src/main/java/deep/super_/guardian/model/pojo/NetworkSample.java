package deep.super_.guardian.model.pojo;

/**
 * Byte counters for one named interface: rx is received, tx is sent.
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

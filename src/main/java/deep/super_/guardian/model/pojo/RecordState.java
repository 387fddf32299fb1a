/*
 * Serializable per-name state that starts enabled and carries a count and a timestamp.
 */
package deep.super_.guardian.model.pojo;

import java.io.Serializable;

public class RecordState implements Serializable {
    public String name;
    public boolean enabled = true;
    public int count;
    public long timestamp;
}

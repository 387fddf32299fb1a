/*
 * Serializable outcome of one scan item that starts safe; hasProblem returns the inverse of safe,
 * next to message, level and extra data.
 */
package deep.super_.guardian.model.pojo;

import deep.super_.guardian.task.scan.item.ScanItem;

import java.io.Serializable;

public class ScanActionResult implements Serializable {
    public boolean safe = true;
    public long timestamp;
    public String message;
    public ScanItem action;
    public int level;
    public Object extra;

    public boolean hasProblem() {
        return !safe;
    }
}

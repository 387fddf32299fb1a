/*
 * Records one entry's path, size and modification time with a selection flag, and is Serializable.
 */
package deep.super_.guardian.model.pojo;

import java.io.Serializable;

public class AppRecord implements Serializable {
    public String path;
    public long size;
    public long modified;
    public boolean selected;

    public AppRecord(String path, long size, long modified) {
        this.path = path;
        this.size = size;
        this.modified = modified;
        // New records always start unselected; the copy constructor instead keeps the source's
        // selected value.
        this.selected = false;
    }

    public AppRecord(AppRecord app) {
        this.path = app.path;
        this.size = app.size;
        this.modified = app.modified;
        this.selected = app.selected;
    }
}

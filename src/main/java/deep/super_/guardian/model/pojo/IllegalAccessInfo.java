/*
 * ActiveAndroid row in table illegal_access pairing a required package name with a timestamp;
 * Model supplies the id, save and delete.
 */
package deep.super_.guardian.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "illegal_access")
public class IllegalAccessInfo extends Model {
    @Column(name = "packageName", notNull = true)
    public String packageName;
    @Column(name = "timeStamp")
    public long timeStamp;
}

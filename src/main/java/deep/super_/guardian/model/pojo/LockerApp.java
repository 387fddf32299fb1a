/*
 * ActiveAndroid row in table app_locker holding one required package name per record.
 */
package deep.super_.guardian.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "app_locker")
public class LockerApp extends Model {
    @Column(name = "packageName", notNull = true)
    public String packageName;
}

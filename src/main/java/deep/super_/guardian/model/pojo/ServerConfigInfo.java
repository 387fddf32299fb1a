/*
 * ActiveAndroid row in table update_data, with id column _id, storing a JSON string under a
 * primaryKey that defaults to the fixed "primary_key".
 */
package deep.super_.guardian.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(id = "_id", name = "update_data")
public class ServerConfigInfo extends Model {
    @Column(name = "dataJson", notNull = true)
    public String dataJson;

    @Column(name = "primaryKey", notNull = true)
    public String primaryKey = "primary_key";
}

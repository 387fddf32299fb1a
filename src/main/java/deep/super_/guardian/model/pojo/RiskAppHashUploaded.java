/*
 * ActiveAndroid row that stores one required app hash string per record in its own table.
 */
package deep.super_.guardian.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "riskapp_hashcode_uplaoded")
public class RiskAppHashUploaded extends Model {
    @Column(name = "appHashcode", notNull = true)
    public String appHashcode;
}

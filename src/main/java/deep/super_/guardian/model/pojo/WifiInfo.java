/*
 * ActiveAndroid row in table checked_wifi recording a network's BSSID and SSID, both required to
 * be non-null.
 */
package deep.super_.guardian.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "checked_wifi")
public class WifiInfo extends Model {
    @Column(name = "bssid", notNull = true)
    public String bssid;
    @Column(name = "ssid", notNull = true)
    public String ssid;
}

package deep.super_.guardian.model.store;

import com.activeandroid.query.Select;

import de.greenrobot.event.EventBus;
import deep.super_.guardian.model.event.IllegalAccessUpdateEvent;
import deep.super_.guardian.model.pojo.IllegalAccessInfo;

import java.util.List;

/**
 * The failed unlock attempts on locked apps, newest first.
 */
public class IllegalAccessStore {

    public static List<IllegalAccessInfo> getIllegalAccessInfoList() {
        return new Select().from(IllegalAccessInfo.class).orderBy("timeStamp DESC").execute();
    }

    /**
     * Records a failed attempt on the package now, then posts IllegalAccessUpdateEvent.
     */
    public static void addIllegalAccessInfo(String packageName) {
        IllegalAccessInfo info = new IllegalAccessInfo();
        info.packageName = packageName;
        info.timeStamp = System.currentTimeMillis();
        info.save();
        EventBus.getDefault().post(new IllegalAccessUpdateEvent());
    }
}

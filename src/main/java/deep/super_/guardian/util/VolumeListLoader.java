/*
 * Looks up StorageManager's getVolumeList method by reflection once per instance and invokes it on
 * each getVolumeList call, returning the volume objects as a plain array.
 */
package deep.super_.guardian.util;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VolumeListLoader  {
    private Method volumeListMethod;
    private StorageManager storageManager;
    private Context context;

    public VolumeListLoader(Context context) {
        this.context = context;
        // A null context leaves both the manager and the method null, and getVolumeList then
        // returns null.
        if (this.context != null) {
            storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
            try {
                volumeListMethod = storageManager.getClass().getMethod("getVolumeList");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    public Object[] getVolumeList() {
        Object[] volumeList = null;
        try {
            // Any failure, including a missing method, is caught and null is returned, so callers
            // must check for null.
            volumeList = (Object[]) volumeListMethod.invoke(storageManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return volumeList;
    }
}

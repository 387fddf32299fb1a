package deep.super_.guardian.view;

import android.util.SparseArray;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * findViewById with a per-root cache, for adapter rows. The cache is kept here, not in a tag,
 * since callers use the tags of the views.
 */
public class ViewFinder {
    private static final Map<View, SparseArray<View>> cache = new WeakHashMap<View, SparseArray<View>>();

    public static View get(View root, int id) {
        synchronized (cache) {
            SparseArray<View> views = cache.get(root);
            if (views == null) {
                views = new SparseArray<View>();
                cache.put(root, views);
            }
            View view = views.get(id);
            if (view == null) {
                view = root.findViewById(id);
                views.put(id, view);
            }
            return view;
        }
    }
}

/*
 * Converts dp to pixels by the given resources' display density, cutting off any fraction rather
 * than rounding it.
 */
package deep.super_.guardian.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimenUtils {
    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}

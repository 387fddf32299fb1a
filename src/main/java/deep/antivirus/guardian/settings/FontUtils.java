package deep.antivirus.guardian.settings;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Gives text views the app typeface.
 */
public class FontUtils {
    private static final Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /** Applies the typeface to the views under root with these ids; others are skipped. */
    public static void setFontTypeTransation(View root, int[] viewIds) {
        if (root == null) {
            return;
        }
        for (int id : viewIds) {
            View view = root.findViewById(id);
            if (view instanceof TextView) {
                setFontType((TextView) view);
            }
        }
    }

    public static void setFontType(TextView view) {
        if (view != null) {
            view.setTypeface(typeface);
        }
    }
}

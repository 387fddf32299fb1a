package deep.antivirus.guardian.settings;

import android.app.Activity;
import android.content.Intent;

import deep.super_.guardian.activity.MainActivity;

/**
 * The way back to the main screen from a result page.
 */
public class ActivityNav {
    public static Intent getBackDestIntent(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /** Hides the new-feature dot once its feature has been used. */
    public static void resetHotDotInfo(int feature) {
        if (Prefs.getInt("last_hot_dot_feature", 0) == feature) {
            Prefs.setInt("last_hot_dot_feature", 0);
        }
    }
}

/*
 * Builds and starts activity intents, each carrying a parent_type extra.
 */
package deep.super_.guardian.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import deep.super_.guardian.activity.AppDetailActivity;

public class IntentHelper {
    public static Intent createActivityStartIntent(Context c, Class target) {
        Intent i = new Intent(c, target);
        // Defaults parent_type to an empty string; createActivityStartIntentWithFrom overwrites
        // it.
        i.putExtra("parent_type", "");
        // Contexts that aren't activities need FLAG_ACTIVITY_NEW_TASK to start an activity; an
        // Activity context starts it in its own task.
        if (!Activity.class.isAssignableFrom(c.getClass())) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }
    
    public static Intent createActivityStartIntentWithFrom(Context c, Class target, String parentType) {
        Intent i = createActivityStartIntent(c, target);
        i.putExtra("parent_type", parentType);
        return i;
    }

    public static void showAppDetailPage(Activity parent, int detailType, String pkg, boolean is_system, String parentType) {
        // Starts the detail page straight from the parent activity, with package, detail type,
        // system flag and parent type as extras.
        Intent intent = new Intent(parent, AppDetailActivity.class);
        intent.putExtra("package_name", pkg);
        intent.putExtra("detail_type", detailType);
        intent.putExtra("is_system", is_system);
        intent.putExtra("parent_type", parentType);
        parent.startActivity(intent);
    }
}

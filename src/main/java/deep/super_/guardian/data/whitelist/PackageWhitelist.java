package deep.super_.guardian.data.whitelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packages that are never offered for stopping or listed as user apps: stopping them breaks the
 * phone's input, store, services or home screen.
 */
public class PackageWhitelist {
    public static final List<String> packages = new ArrayList<String>(Arrays.asList(
            "com.google.android.gms",
            "com.android.vending",
            "com.google.android.gsf",
            "com.android.systemui",
            "com.android.phone",
            "com.android.launcher3",
            "com.google.android.apps.nexuslauncher",
            "com.google.android.inputmethod.latin",
            "com.android.inputmethod.latin"));
}

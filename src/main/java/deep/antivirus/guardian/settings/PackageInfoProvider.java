package deep.antivirus.guardian.settings;

import android.content.pm.PackageInfo;

import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed packages, read from the PackageManager or served from memory, and their labels.
 */
public class PackageInfoProvider {
    private static final PackageInfoProvider instance = new PackageInfoProvider();

    private List<PackageInfo> packages;
    private final Map<String, String> names = new ConcurrentHashMap<String, String>();

    public static PackageInfoProvider getInstance() {
        return instance;
    }

    /** A copy of the installed packages; fromCache serves the last list read, if any. */
    public synchronized List<PackageInfo> getPackageInfoList(boolean fromCache) {
        if (!fromCache || packages == null) {
            packages = ApplicationEx.getInstance().getPackageManager().getInstalledPackages(0);
            names.clear();
        }
        return new ArrayList<PackageInfo>(packages);
    }

    /** The app's label, or its package name when it has none; never null. */
    public String getAppNameFromCache(String pkg) {
        String name = names.get(pkg);
        if (name == null) {
            name = PackageUtils.getNameByPackage(pkg, pkg);
            names.put(pkg, name);
        }
        return name;
    }
}

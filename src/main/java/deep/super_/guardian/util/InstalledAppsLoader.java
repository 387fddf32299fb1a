/*
 * Lists installed packages that are neither in the whitelist nor flagged as system apps. A
 * RuntimeException during the scan causes a 100 ms pause and a retry, up to three attempts, after
 * which an empty list is returned.
 */
package deep.super_.guardian.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import deep.super_.guardian.data.whitelist.PackageWhitelist;
import deep.super_.guardian.log.Logger;
import deep.antivirus.guardian.settings.PackageInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsLoader {

	public static List<PackageInfo> getLocalAppsPkgInfo(Context c) {
		List<String> whiteList = PackageWhitelist.packages;
		for (int k = 0; k < 3; k++) {
			try {
				// A fresh list per attempt drops partial results from a failed one.
				List<PackageInfo> packages = new ArrayList<PackageInfo>();
				for (PackageInfo packageInfo : PackageInfoProvider.getInstance().getPackageInfoList(false)) {
					if (!whiteList.contains(packageInfo.packageName)
							&& (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
						packages.add(packageInfo);
					}
				}
				Logger.d("Sample", "=> Total installed packages: " + packages.size());
				return packages;
			} catch (RuntimeException e) {
				try {
					Thread.sleep(100);
				} catch (Exception e1) {
				}
			}
		}
		return new ArrayList<PackageInfo>();
	}
}

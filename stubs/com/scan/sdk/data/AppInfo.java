/*
 * Stand-in for the virus-scan SDK (com.scan.sdk), whose cloud service cannot be had: a local
 * scanner written for this project. See README.md.
 */
package com.scan.sdk.data;

/** What VirusScanner found for one app: its APK, the APK's MD5 and the signature it matched. */
public class AppInfo {
    /** Matches that score this much or more are malicious; lower ones are risky. */
    public static final int MALICIOUS_SCORE = 5;

    private final String packageName;
    private final String apkPath;
    private final String md5;
    private final String virusName;
    private final String category;
    private final int score;

    /** virusName and category are null and score 0 when no signature matched. */
    public AppInfo(String packageName, String apkPath, String md5, String virusName, String category, int score) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.md5 = md5;
        this.virusName = virusName;
        this.category = category;
        this.score = score;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getMd5() {
        return md5;
    }

    public String getVirusNameInCloud() {
        return virusName == null ? "" : virusName;
    }

    public String getCategory() {
        return category == null ? "" : category;
    }

    public int getScore() {
        return score;
    }

    public LegitState getLegitState() {
        return virusName == null ? LegitState.LEGIT
                : score >= MALICIOUS_SCORE ? LegitState.MALICIOUS : LegitState.RISKY;
    }

    public String[] getSummary() {
        return virusName == null ? new String[0]
                : new String[]{category + ": " + virusName, "MD5 " + md5};
    }
}

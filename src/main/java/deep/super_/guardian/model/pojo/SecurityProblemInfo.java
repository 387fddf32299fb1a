/*
 * ActiveAndroid row in table security_problem for one flagged app. Only packageName, subType and
 * virusName carry @Column, so only they go into the table; the remaining fields hold scan details
 * and UI flags such as checked and selected. createFromAppInfo fills an instance from the scan
 * SDK's AppInfo, passing in the scan type and subtype that the caller chooses.
 */
package deep.super_.guardian.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.scan.sdk.data.AppInfo;
import com.scan.sdk.data.LegitState;

import java.io.Serializable;

@Table(name = "security_problem")
public class SecurityProblemInfo extends Model implements Serializable {
    @Column(name = "packageName", notNull = true)
    public String packageName = "";

    @Column(name = "subType")
    public int subType;

    @Column(name = "virusName")
    public String virusName = "";

    public String[] summary;
    public String apkPath = "";
    public String remark = "";
    public String detail = "";
    public int score;
    public String md5 = "";
    public boolean checked;
    public boolean selected;
    public int scanType;
    public String category = "";
    public LegitState legitState;

    /**
     * Copies the scan SDK's view of one app. checked and selected stay false, and remark and detail
     * keep their empty defaults.
     */
    public static SecurityProblemInfo createFromAppInfo(final AppInfo appInfo, int scanType, int subType) {
        final SecurityProblemInfo problemInfo = new SecurityProblemInfo();
        problemInfo.packageName = appInfo.getPackageName();
        problemInfo.apkPath = appInfo.getApkPath();
        problemInfo.virusName = appInfo.getVirusNameInCloud();
        problemInfo.score = appInfo.getScore();
        problemInfo.scanType = scanType;
        problemInfo.subType = subType;
        problemInfo.legitState = appInfo.getLegitState();
        problemInfo.summary = appInfo.getSummary();
        problemInfo.category = appInfo.getCategory();
        problemInfo.md5 = appInfo.getMd5();
        return problemInfo;
    }
}

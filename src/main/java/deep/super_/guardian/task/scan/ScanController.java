package deep.super_.guardian.task.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.scan.sdk.VirusScanner;
import com.scan.sdk.data.AppInfo;
import com.scan.sdk.data.LegitState;

import deep.super_.guardian.R;
import deep.super_.guardian.app.ApplicationEx;
import deep.super_.guardian.log.Logger;
import deep.super_.guardian.model.pojo.ScanActionResult;
import deep.super_.guardian.model.pojo.SecurityProblemInfo;
import deep.super_.guardian.task.TaskScheduler;
import deep.super_.guardian.task.scan.item.ScanItem;
import deep.super_.guardian.util.WifiHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a security scan one action at a time. The scan type picks the actions: 1 the Wi-Fi checks,
 * 4 root and viruses, 16 viruses and malicious apps in the one app of setSingleAppInfo, 32
 * malicious apps, any other all of them (the Wi-Fi checks only while Wi-Fi is connected). Each
 * action reports its start (level 1, timestamp the expected duration in ms), updates (level 2)
 * and finish (level 3) or error (level 4) to the listener on the UI thread; the next action waits
 * for runNextAction().
 */
public class ScanController {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"};
    /** subType of a virus problem (the virus section of the result page); 0 is a malicious app. */
    private static final int SUB_TYPE_VIRUS = 5;

    private final ScanCallbacks.ScanListener listener;
    private final int scanType;
    private final List<ScanItem> actions = new ArrayList<ScanItem>();
    private int current = -1;
    private volatile boolean cancelled;
    private String singleApp;
    private WifiHelper wifiHelper;
    private VirusScanner virusScanner;

    public ScanController(ScanCallbacks.ScanListener listener, int scanType) {
        this.listener = listener;
        this.scanType = scanType;
    }

    public void setSingleAppInfo(String packageName) {
        singleApp = packageName;
    }

    public void init() {
        actions.clear();
        current = -1;
        cancelled = false;
        switch (scanType) {
            case 1:
                addWifiActions();
                break;
            case 4:
                actions.add(ScanItem.ACTION_ROOT_SAFE);
                actions.add(ScanItem.ACTION_VIRUS);
                break;
            case 16:
                actions.add(ScanItem.ACTION_VIRUS);
                actions.add(ScanItem.ACTION_SPITE_APP);
                break;
            case 32:
                actions.add(ScanItem.ACTION_SPITE_APP);
                break;
            default:
                WifiInfo info = ((WifiManager) ApplicationEx.getInstance().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                if (info != null && info.getNetworkId() != -1) {
                    addWifiActions();
                }
                actions.add(ScanItem.ACTION_ROOT_SAFE);
                actions.add(ScanItem.ACTION_VIRUS);
                actions.add(ScanItem.ACTION_SPITE_APP);
        }
    }

    private void addWifiActions() {
        wifiHelper = new WifiHelper(ApplicationEx.getInstance().getApplicationContext());
        actions.add(ScanItem.ACTION_WIFI_ENCRYPT);
        actions.add(ScanItem.ACTION_DNS_SAFE);
        actions.add(ScanItem.ACTION_ARP_SAFE);
        actions.add(ScanItem.ACTION_SSL_SAFE);
    }

    public void start() {
        runNextAction();
    }

    /** Starts the next action on a background thread; after the last one it does nothing. */
    public void runNextAction() {
        if (cancelled || isLastAction()) {
            return;
        }
        final ScanItem item = actions.get(++current);
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                runAction(item);
            }
        });
    }

    public boolean isLastAction() {
        return current >= actions.size() - 1;
    }

    /** The percentage that the scan reaches when the current action ends. */
    public int getPercentage() {
        return (current + 1) * 100 / Math.max(1, actions.size());
    }

    /** No callback arrives after this. */
    public void cancel() {
        cancelled = true;
    }

    private void runAction(ScanItem item) {
        String name = ApplicationEx.getInstance().getString(item.nameRes);
        List<ApplicationInfo> apps = null;
        long duration = item.duration;
        if (item == ScanItem.ACTION_VIRUS || item == ScanItem.ACTION_SPITE_APP) {
            apps = installedApps();
            duration = 500 + item.duration * apps.size();
        }
        deliver(newResult(item, 1, duration, ApplicationEx.getInstance().getString(R.string.scan_action_checking, name)));
        ScanActionResult result = newResult(item, 3, duration, null);
        try {
            switch (item) {
                case ACTION_WIFI_ENCRYPT:
                    // 0 is an open network and 1 WEP; -1 (not known) is no finding.
                    int encryption = wifiHelper.getEncryptionType();
                    result.safe = encryption != 0 && encryption != 1;
                    break;
                case ACTION_DNS_SAFE:
                    result.safe = wifiHelper.checkDns();
                    break;
                case ACTION_ARP_SAFE:
                    result.safe = !wifiHelper.checkArp();
                    break;
                case ACTION_SSL_SAFE:
                    result.safe = !wifiHelper.checkHttpsHook();
                    break;
                case ACTION_ROOT_SAFE:
                    result.extra = checkRoot();
                    result.safe = result.extra == null;
                    break;
                default:
                    List<SecurityProblemInfo> problems = scanApps(item, apps, duration);
                    result.extra = problems;
                    result.safe = problems.isEmpty();
            }
        } catch (Exception e) {
            Logger.error(e);
            deliver(newResult(item, 4, duration, ApplicationEx.getInstance().getString(R.string.scan_action_failed, name)));
            return;
        }
        result.message = ApplicationEx.getInstance().getString(result.safe ? R.string.scan_action_safe : R.string.scan_action_risk, name);
        deliver(result);
    }

    /** The installed apps to scan: the single app, else every app that is not part of the system. */
    private List<ApplicationInfo> installedApps() {
        List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo app : ApplicationEx.getInstance().getPackageManager().getInstalledApplications(0)) {
            if (singleApp != null ? singleApp.equals(app.packageName) : (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.add(app);
            }
        }
        return apps;
    }

    /** Viruses are the malicious matches, malicious apps the risky ones. */
    private List<SecurityProblemInfo> scanApps(ScanItem item, List<ApplicationInfo> apps, long duration) throws IOException {
        if (virusScanner == null) {
            virusScanner = new VirusScanner(ApplicationEx.getInstance());
        }
        boolean virus = item == ScanItem.ACTION_VIRUS;
        PackageManager pm = ApplicationEx.getInstance().getPackageManager();
        List<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();
        for (ApplicationInfo app : apps) {
            if (cancelled) {
                break;
            }
            deliver(newResult(item, 2, duration, ApplicationEx.getInstance().getString(R.string.scan_action_scanning, pm.getApplicationLabel(app))));
            try {
                AppInfo info = virusScanner.scan(app.packageName, app.sourceDir);
                if (info.getLegitState() == (virus ? LegitState.MALICIOUS : LegitState.RISKY)) {
                    problems.add(SecurityProblemInfo.createFromAppInfo(info, scanType, virus ? SUB_TYPE_VIRUS : 0));
                }
            } catch (IOException e) {
                // An APK that cannot be read is left out.
                Logger.error(e);
            }
        }
        return problems;
    }

    /** A problem naming the evidence when the build is signed with test keys or a su binary exists. */
    private SecurityProblemInfo checkRoot() {
        String evidence = Build.TAGS != null && Build.TAGS.contains("test-keys") ? "test-keys" : null;
        for (int i = 0; evidence == null && i < SU_PATHS.length; i++) {
            if (new File(SU_PATHS[i]).exists()) {
                evidence = SU_PATHS[i];
            }
        }
        if (evidence == null) {
            return null;
        }
        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.scanType = scanType;
        problem.detail = evidence;
        return problem;
    }

    private static ScanActionResult newResult(ScanItem item, int level, long duration, String message) {
        ScanActionResult result = new ScanActionResult();
        result.action = item;
        result.level = level;
        result.timestamp = duration;
        result.message = message;
        return result;
    }

    /** Hands the result to the listener on the UI thread, by its level. */
    private void deliver(final ScanActionResult result) {
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                switch (result.level) {
                    case 1:
                        listener.onScanActionStart(result);
                        break;
                    case 2:
                        listener.onScanActionUpdated(result);
                        break;
                    case 3:
                        listener.onScanActionFinish(result);
                        break;
                    default:
                        listener.onError(result);
                }
            }
        });
    }
}

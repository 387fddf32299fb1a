package deep.super_.guardian.task.scan.item;

import deep.super_.guardian.R;

/**
 * The actions of a security scan. The type orders the result rows; duration is the expected time
 * in ms (for the app scans, per app).
 */
public enum ScanItem {
    ACTION_WIFI_ENCRYPT(1, R.string.scan_action_wifi_encrypt, 1000),
    ACTION_DNS_SAFE(2, R.string.scan_action_dns, 500),
    ACTION_ARP_SAFE(3, R.string.scan_action_arp, 800),
    ACTION_SSL_SAFE(4, R.string.scan_action_ssl, 3000),
    ACTION_ROOT_SAFE(5, R.string.scan_action_root, 500),
    ACTION_VIRUS(6, R.string.scan_action_virus, 100),
    ACTION_SPITE_APP(7, R.string.scan_action_spite_app, 100);

    private final int type;
    public final int nameRes;
    public final long duration;

    ScanItem(int type, int nameRes, long duration) {
        this.type = type;
        this.nameRes = nameRes;
        this.duration = duration;
    }

    public int getType() {
        return type;
    }
}

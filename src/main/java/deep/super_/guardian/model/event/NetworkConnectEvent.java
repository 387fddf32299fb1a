package deep.super_.guardian.model.event;

import android.net.NetworkInfo;

/**
 * A change of the active network. The connect type is "default" (no state to tell, or no
 * network), "connecting", "scaning" or "connected" (then info tells whether it is up). The title
 * is the Wi-Fi name.
 */
public class NetworkConnectEvent {
    private final String networkConnectType;
    private final NetworkInfo info;
    private final int networkType;
    private final CharSequence title;

    public NetworkConnectEvent(String networkConnectType, NetworkInfo info, int networkType, CharSequence title) {
        this.networkConnectType = networkConnectType;
        this.info = info;
        this.networkType = networkType;
        this.title = title;
    }

    public String getNetworkConnectType() {
        return networkConnectType;
    }

    public NetworkInfo getInfo() {
        return info;
    }

    public int getNetworkType() {
        return networkType;
    }

    public CharSequence getTitle() {
        return title;
    }
}

/*
 * Turns a connectivity broadcast into a NetworkConnectEvent. It takes the active network, or the
 * network carried in the broadcast when none is active, and maps that network's state to a type
 * string. For Wi-Fi it adds the network name as the event's title.
 */
package deep.super_.guardian.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import deep.super_.guardian.model.event.NetworkConnectEvent;
import deep.super_.guardian.util.NetworkTypeNames;

import de.greenrobot.event.EventBus;

/**
 * Registered at runtime for CONNECTIVITY_CHANGE. Posts the state of the active network, or of the
 * network that the broadcast names when none is active, as a NetworkConnectEvent.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            // With no active network, the broadcast's extra still describes the network it
            // concerns, such as one that has just dropped.
            info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        }
        if (info == null) {
            // With no information at all, the event carries "default", a null info, type -1 and a
            // null title.
            EventBus.getDefault().post(new NetworkConnectEvent("default", null, -1, null));
            return;
        }
        String type;
        // The detailed SCANNING state is checked first. Every state other than scanning,
        // connecting or unknown ends up as "connected", so subscribers need to check the info
        // itself, as NotifyManager does with isConnected.
        if (info.getDetailedState() == NetworkInfo.DetailedState.SCANNING) {
            type = "scaning";
        } else if (info.getState() == NetworkInfo.State.CONNECTING) {
            type = "connecting";
        } else if (info.getState() == NetworkInfo.State.UNKNOWN) {
            type = "default";
        } else {
            type = "connected";
        }
        EventBus.getDefault().post(new NetworkConnectEvent(type, info, info.getType(), wifiName(context, info)));
    }

    /** The Wi-Fi name without its quotes ("Wi-Fi" when hidden), or null for another type. */
    private static CharSequence wifiName(Context context, NetworkInfo info) {
        if (info.getType() != ConnectivityManager.TYPE_WIFI) {
            return null;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifi == null ? null : wifi.getConnectionInfo();
        // A missing or unreadable SSID falls back to the Wi-Fi entry of the type name table.
        if (connection == null || connection.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(connection.getSSID())) {
            return NetworkTypeNames.TYPE_NAMES.get(ConnectivityManager.TYPE_WIFI);
        }
        // Only a surrounding pair of quotes is removed: "\"Home\"" becomes Home, while an unquoted
        // SSID is returned unchanged.
        return connection.getSSID().replaceAll("^\"(.*)\"$", "$1");
    }
}

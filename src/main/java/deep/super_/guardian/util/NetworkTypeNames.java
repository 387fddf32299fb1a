/*
 * Maps ConnectivityManager type constants to the names shown for them; NetworkUtils looks a type
 * up here and, for a type missing from the map, uses the system's own type name or empty text.
 */
package deep.super_.guardian.util;

import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the ConnectivityManager network types.
 */
public class NetworkTypeNames {
    public static final Map<Integer, String> TYPE_NAMES = new HashMap<Integer, String>();

    static {
        TYPE_NAMES.put(ConnectivityManager.TYPE_MOBILE, "Mobile");
        TYPE_NAMES.put(ConnectivityManager.TYPE_WIFI, "Wi-Fi");
        TYPE_NAMES.put(ConnectivityManager.TYPE_WIMAX, "WiMAX");
        TYPE_NAMES.put(ConnectivityManager.TYPE_BLUETOOTH, "Bluetooth");
        TYPE_NAMES.put(ConnectivityManager.TYPE_ETHERNET, "Ethernet");
        TYPE_NAMES.put(ConnectivityManager.TYPE_VPN, "VPN");
    }
}

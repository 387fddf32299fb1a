package deep.super_.guardian.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, as ConnectivityManager reports it.
 */
public class NetworkUtils {

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    /** The type's name; a mobile network that is active adds its radio, as in "Mobile LTE". */
    public static String getNetWorkTypeName(Context context, int type) {
        String name = NetworkTypeNames.TYPE_NAMES.get(type);
        NetworkInfo info = activeInfo(context);
        if (info == null || info.getType() != type) {
            return name == null ? "" : name;
        }
        if (name == null) {
            name = info.getTypeName();
        }
        if (type == ConnectivityManager.TYPE_MOBILE && !StringUtils.isEmpty(info.getSubtypeName())) {
            name = name + " " + info.getSubtypeName();
        }
        return name;
    }

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}

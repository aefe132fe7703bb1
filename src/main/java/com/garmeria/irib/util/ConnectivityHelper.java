/*
 * Sorts the current connection into none, Wi-Fi or mobile from ConnectivityManager's active
 * network, which is read fresh on every call.
 */
package com.garmeria.irib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHelper {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * 0 when there is no connected network, 1 for Wi-Fi (or Ethernet), 2 for mobile data; any
     * other connected network counts as mobile.
     */
    public static int getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected, such as one still connecting, counts as
        // none.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_WIFI;
            default:
                return TYPE_MOBILE;
        }
    }

    /**
     * Same as getConnectionType.
     */
    public static int getStatus(Context context) {
        return getConnectionType(context);
    }
}

/*
 * Asks the ConnectivityManager for the active network and reports true only when one exists and is
 * connected, using the context stored beforehand in the static field.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands over the context.
 */
final class NetworkChecker {
    static Context context;

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }
}

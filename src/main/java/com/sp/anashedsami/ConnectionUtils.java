/*
 * Tells whether the device has a connected active network. It uses the application context so any
 * caller can ask, and no active network counts as not connected.
 */
package com.sp.anashedsami;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectionUtils {
    private ConnectionUtils() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

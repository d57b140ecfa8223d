package com.eltato.djsnaketakitaki;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network, and whether downloads may use it. The answers come
 * from the application's ConnectivityManager. Without one, both answers are false.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /** {@code true} if there is an active network that is connected. */
    public static boolean isAvailable() {
        return isConnected(getConnectivityManager());
    }

    /** {@code true} if a network is available and it is not metered. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        return isConnected(manager) && !manager.isActiveNetworkMetered();
    }

    private static boolean isConnected(ConnectivityManager manager) {
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /** The running application's ConnectivityManager, or null when there is no application. */
    private static ConnectivityManager getConnectivityManager() {
        Application application = ActivityThread.currentApplication();
        return (application != null)
                ? (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}

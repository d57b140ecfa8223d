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
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return false;
        }
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** {@code true} if a network is available and it is not metered. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null || !isAvailable()) {
            return false;
        }
        try {
            return !manager.isActiveNetworkMetered();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * The ConnectivityManager of the running application, or null when there is no application
     * or no manager.
     */
    private static ConnectivityManager getConnectivityManager() {
        Application application;
        try {
            application = ActivityThread.currentApplication();
        } catch (RuntimeException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
        if (application == null) {
            return null;
        }
        Object service = application.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (service instanceof ConnectivityManager) ? (ConnectivityManager) service : null;
    }
}

/*
 * Answers two questions with static methods and no state: is a network connected, through the
 * connectivity service on the application context, and is external storage mounted.
 */
package com.galdaza.slowremix.dj;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can run now: a connected network, and external storage for the cache.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)AppInfo.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline; a network that
        // exists but is still connecting also gives false.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    static boolean isConnected() {
        return isNetworkAvailable();
    }

    static boolean isStorageAvailable() {
        // Only storage mounted for reading and writing counts; the read-only and unmounted states
        // give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

package com.dorvezo.sia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network checks for the audio cache, read from the ConnectivityManager of the context that
 * AudioCacheService hands on when it is created. Without that context nothing counts as
 * available or allowed.
 */
public final class NetworkUtils {
    /**
     * Volatile so that a context set on one thread is seen by checks made on any other thread.
     */
    private static volatile Context context;

    private NetworkUtils() {
    }

    static void setContext(Context appContext) {
        // The application context is kept rather than the one passed in, so this static field
        // holds on to no screen.
        context = appContext.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = getConnectivityManager();
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    private static ConnectivityManager getConnectivityManager() {
        // The field is read once into a local, so the null check and the lookup see the same
        // value.
        Context appContext = context;
        return (appContext != null) ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /** True when a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // A network that exists but is still connecting counts as unavailable.
        return (info != null) && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * False when the user restricts this app's background data (Data Saver), true otherwise, also
     * while no network is connected.
     */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        return (manager != null)
                && (ConnectivityManagerCompat.getRestrictBackgroundStatus(manager)
                        != ConnectivityManagerCompat.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }
}

package com.quaderio.kicauan_cucak_ijo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks for code that holds no context. The app's start hands it the application
 * context (AndromoActivity.onCreate); before that both checks answer false.
 */
final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * A network is connected or connecting.
     */
    static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * A network is connected and can carry data.
     */
    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}

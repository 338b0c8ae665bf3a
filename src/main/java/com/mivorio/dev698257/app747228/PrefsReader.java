/*
 * Answers connectivity and cache-setting queries through a static context that setContext stores;
 * until that call, every query answers true.
 */
package com.mivorio.dev698257.app747228;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state and the cache settings, read through the context the cache service hands in.
 */
public final class PrefsReader {

    private static volatile Context context;

    private PrefsReader() {}

    static void setContext(Context c) {
        // Only the application context is kept, so the static field does not hold the caller
        // itself.
        context = c.getApplicationContext();
    }

    /** Without a context nothing is known, and the network is taken to be there. */
    static boolean isOnline() {
        if (context == null) return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // False when the connectivity service is unavailable, or when no network is active and
        // connected.
        return info != null && info.isConnected();
    }

    static boolean isCachingEnabled() {
        return getBoolean("caching_enabled");
    }

    static boolean isQueueDownloadEnabled() {
        return getBoolean("queue_download_enabled");
    }

    private static boolean getBoolean(String key) {
        if (context == null) return true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A setting that has never been written counts as true.
        return prefs.getBoolean(key, true);
    }
}

package com.yy.base.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yy.base.env.RuntimeContext;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells whether a network is available, and tells its listeners when the connectivity changes,
 * through a CONNECTIVITY_ACTION receiver on the application context that is registered while
 * there are listeners.
 */
public class NetworkUtils {
    private static final Set<NetworkChangeListener> sListeners = new CopyOnWriteArraySet<>();

    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = activeNetworkInfo(context);
            // When no network is active, listeners get -1 and a null info.
            int networkType = info != null ? info.getType() : -1;
            for (NetworkChangeListener listener : sListeners) {
                listener.onChange(networkType, info);
            }
        }
    };

    private static NetworkInfo activeNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and both callers handle
        // that.
        return manager.getActiveNetworkInfo();
    }

    /**
     * A network that is active but not yet connected counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * RuntimeContext.sApplicationContext must be set before the first listener is added, or the
     * registration fails.
     */
    public static synchronized void addNetworkChangeListener(NetworkChangeListener listener) {
        // add returns false for a listener already present, so adding it again does not register
        // the receiver a second time.
        if (sListeners.add(listener) && sListeners.size() == 1) {
            RuntimeContext.sApplicationContext.registerReceiver(sReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void removeNetworkChangeListener(NetworkChangeListener listener) {
        // A listener that was never added makes remove return false, so the receiver is not
        // unregistered when it was never registered. Android's unregisterReceiver throws in that
        // case.
        if (sListeners.remove(listener) && sListeners.isEmpty()) {
            RuntimeContext.sApplicationContext.unregisterReceiver(sReceiver);
        }
    }
}

package com.yy.base.utils.network;

import android.net.NetworkInfo;

/**
 * Told when the connectivity changes.
 */
public interface NetworkChangeListener {
    /**
     * @param networkType the active network's type, -1 when none is active
     * @param info        the active network, null when none is active
     */
    void onChange(int networkType, NetworkInfo info);
}

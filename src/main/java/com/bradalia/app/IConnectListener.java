/*
 * Callback for code notified when network connectivity changes, given the new NetworkInfo.
 */
package com.bradalia.app;

import android.net.NetworkInfo;

public interface IConnectListener
{
    void onConnectionStateChanged(NetworkInfo info);
}

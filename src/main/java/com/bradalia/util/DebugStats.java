/*
 * Holds timing, outcome and network details of one command for debug output; makeRecord sets the
 * fields in one call, reading the current network state from the app, while toString prints only
 * the time, command and result.
 */
package com.bradalia.util;

import android.net.NetworkInfo;

import com.bradalia.app.App;

public class DebugStats {
    long ms;
    String cmd;
    boolean isConnected, isFailed, isCancelled, isCancelledByBluetooth;
    String networkType;
    String networkSubtype;
    String ssid;


    public DebugStats() {

    }


    public void makeRecord(long elapsed, String aCmd, boolean bFailed, boolean bCancelled, boolean bCancelledByPeer) {
        ms = elapsed;
        cmd = aCmd;
        isFailed = bFailed;
        isCancelled = bCancelled;
        isCancelledByBluetooth = bCancelledByPeer;

        NetworkInfo info = App.getApp().getNetworkInfo();

        // With no network info, the connection fields keep what an earlier makeRecord stored, or
        // their defaults.
        if (info != null) {
            isConnected = info.isConnected();
            networkType = info.getTypeName();
            networkSubtype = info.getSubtypeName();
            ssid = App.getApp().getActiveWifiSSID();
        }
    }


    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(200);
        // Milliseconds are shown as seconds with one decimal in the default locale, e.g. 1530
        // gives 1.5; the space before the result word leaves two spaces between command and
        // result.
        b.append(String.format("%1.1f", (float)ms / 1000.0)).append(" s ").append(cmd).append(" ").append(isFailed ? " FAILED" : " SUCCESS");

        return b.toString();
    }
}

/*
 * Blocking Wi-Fi helpers that switch to or wait for a network connection. Each registers an
 * IConnectListener with App, makes a WifiManager request and waits on a private lock object. The
 * wait ends when the listener calls notifyAll or when the timeout runs out. The listener is
 * removed in finally. The result comes from checking the connection state after the wait, not from
 * whether a notification arrived. Each call blocks its thread for up to the timeout.
 */
package com.bradalia.util;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bradalia.app.App;
import com.bradalia.app.IConnectListener;

public class ConnectionUtils {
    public final static int NO_NETWORK_ID = -1;
    private static final LogUtil LOG = LogUtil.getLogger(ConnectionUtils.class);

    /**
     * Disables the current network, adds the given configuration, enables it with up to three
     * attempts, then waits up to 20 s for it to connect.
     */
    public static boolean connectToWifiNetworkSynchronous(final WifiConfiguration wifiConfig) {
        boolean connected = false;
        final WifiManager wifiManager = (WifiManager) App.getApp().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        final Object lock = new Object();
        IConnectListener listener = new IConnectListener() {
            @Override
            public void onConnectionStateChanged(NetworkInfo networkInfo) {
                // The SSID comes from NetworkInfo extra info and must equal wifiConfig.SSID
                // exactly to wake the waiting thread; other connections are only logged.
                String SSID = networkInfo.getExtraInfo();
                boolean isConnected = networkInfo.isConnected();
                if (!isConnected) {
                    LOG.debug("Wifi " + SSID + " is disconnected. Proceed to bridge connect");
                } else if (isConnected && SSID != null && SSID.equals(wifiConfig.SSID)) {
                    LOG.debug("Bridge Wifi " + wifiConfig.SSID + " is connected");
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                } else {
                    LOG.debug("Wifi " + SSID + " is connected but not the target " + wifiConfig.SSID);
                }
            }
        };
        try {
            // The listener is registered before the network is changed, so a state change that
            // happens quickly is not missed.
            App.getApp().addConnectionListener(listener);
            wifiManager.disableNetwork(info.getNetworkId());
            int netId = wifiManager.addNetwork(wifiConfig);
            // addNetwork returns -1 on failure; the method then returns false without waiting, and
            // finally still removes the listener.
            if (netId == -1) {
                LOG.error("!!!!!!!!!!!!!!!! FAILED to add WiFi {}", wifiConfig.SSID);
                return connected;
            }
            // Otherwise, connect to it now
            boolean enabled = false;
            // The loop stops at the first successful enableNetwork call and makes at most three
            // attempts.
            for (int i = 0; i < 3 && !enabled; i++) {
                enabled = wifiManager.enableNetwork(netId, true);
            }
            if (!enabled) {
                LOG.error("!!!!!!!!!!!!!!!! FAILED to enable WiFi {}", wifiConfig.SSID);
                return connected;
            }

            // Wait for connected
            synchronized (lock) {
                // wait returns on notifyAll or after 20000 ms; in both cases the check below
                // decides the result.
                lock.wait(20000);
            }
        } catch (Throwable e) {
            // Any Throwable, including InterruptedException from the wait, is logged, and the SSID
            // check below still runs.
            LOG.error("Failed to switch WIFI networks", e);
        } finally {
            App.getApp().removeConnectListener(listener);
        }

        // Success requires the SSID of the current connection to equal the configured SSID.
        if (wifiManager.getConnectionInfo() != null && wifiConfig.SSID.equals(wifiManager.getConnectionInfo().getSSID())) {
            LOG.info("=========BRIDDGE " + wifiConfig.SSID + " is connected");
            connected = true;
        } else {
            LOG.error("=======FAIL to connect to the brifge " + wifiConfig.SSID);
        }

        return connected;
    }

    /**
     * Returns true at once when the target network is already active, with its SSID compared after
     * Data.convertToQuotedString. Otherwise it enables the saved network by its id and waits up to
     * 20 s.
     */
    public static boolean connectToWifi (final WifiInfo wifiInfoMain){
        boolean connected = true;
        final WifiManager wifiManager = (WifiManager) App.getApp().getSystemService(Context.WIFI_SERVICE);
        String activeSSID = App.getApp().getActiveWifiSSID();
        if (!Data.convertToQuotedString(wifiInfoMain.getSSID()).equals(activeSSID) ) {
            final Object lock = new Object();
            IConnectListener listener = new IConnectListener() {
                @Override
                public void onConnectionStateChanged(NetworkInfo networkInfo) {

                    boolean isConnected = networkInfo.isConnected();
                    // Only a connection whose current SSID matches the target wakes the waiting
                    // thread.
                    if (isConnected&& wifiManager.getConnectionInfo().getSSID().equals(wifiInfoMain.getSSID())) {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                }
            };

            try {
                App.getApp().addConnectionListener(listener);

                boolean enabled = false;
                // If all three enable attempts fail, the method still waits, and the SSID check
                // below then returns false.
                for (int i = 0; i < 3 && !enabled; i++) {
                    enabled = wifiManager.enableNetwork(wifiInfoMain.getNetworkId(), true);
                }

                // Wait for connected
                synchronized (lock) {
                    lock.wait(20000);
                }
            } catch (Throwable e) {
                LOG.error("Failed to CONNECT TO WIFI network:" + wifiInfoMain.toString(), e);
            } finally {
                App.getApp().removeConnectListener(listener);
            }
            // A null connection info or a different SSID turns the default true into false.
            if (wifiManager.getConnectionInfo() == null
                    || !wifiManager.getConnectionInfo().getSSID().equals(wifiInfoMain.getSSID())) {
                connected = false;
            }
        }

        return connected;

    }

    /**
     * waitiNsEC is in seconds: 15 gives a 15000 ms wait. 0 makes Object.wait wait with no timeout
     * until notified. A negative value makes wait throw IllegalArgumentException, which is caught
     * and logged, so no wait happens.
     */
    public static boolean waitForConnectionEstablished (int waitiNsEC){
        boolean connected = false;
        // Returns true without registering a listener when Wi-Fi is already connected.
        if (App.getApp().isWiFiConnected()) {
            connected = true;
        } else {
            final Object lock = new Object();
            IConnectListener listener = new IConnectListener() {
                @Override
                public void onConnectionStateChanged(NetworkInfo networkInfo) {

                    boolean isConnected = networkInfo.isConnected();
                    // Any connected network wakes the waiting thread; no SSID is checked here.
                    if (isConnected) {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                }
            };

            try {
                App.getApp().addConnectionListener(listener);
                WifiManager wifiManager = (WifiManager) App.getApp().getSystemService(Context.WIFI_SERVICE);
                wifiManager.reconnect();
                // Wait for connected
                synchronized (lock) {
                    lock.wait(waitiNsEC*1000);
                }
            } catch (Throwable e) {
                LOG.error("Failed to CONNECT TO WIFI network", e);
            } finally {
                App.getApp().removeConnectListener(listener);
            }
            // The result comes from App's Wi-Fi state after the wait.
            connected = App.getApp().isWiFiConnected();
        }
        return connected;
    }
}

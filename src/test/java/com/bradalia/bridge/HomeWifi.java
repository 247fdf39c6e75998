package com.bradalia.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the Wi-Fi jobs: the phone's Wi-Fi, on Robolectric's Wi-Fi and connectivity
 * shadows. The phone sits on its home network; a scan finds the access points in range; enabling a
 * network joins it, and each join is broadcast as CONNECTIVITY_ACTION, as Android does.
 */
@Implements(WifiManager.class)
public class HomeWifi extends ShadowWifiManager {
    static final String HOME_BSSID = "a4:2b:b0:00:00:01";

    @Implementation
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        super.enableNetwork(netId, attemptConnect);
        WifiConfiguration c = getWifiConfiguration(netId);
        join(c.SSID, c.BSSID == null ? HOME_BSSID : c.BSSID, netId);
        return true;
    }

    static WifiManager wifi() {
        return RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    }

    /**
     * The phone on the home network (saved on the phone or not), which a scan finds with these
     * capabilities and frequency, next to the open 2.4 GHz access points named in others.
     */
    static void atHome(String ssid, boolean saved, String capabilities, int mhz, String... others) {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"" + ssid + "\"";
        join(home.SSID, HOME_BSSID, saved ? wifi().addNetwork(home) : 99);
        List<ScanResult> inRange = new ArrayList<>();
        inRange.add(ShadowScanResult.newInstance(ssid, HOME_BSSID, capabilities, -50, mhz));
        for (int i = 0; i < others.length; i++) {
            inRange.add(ShadowScanResult.newInstance(others[i], "0c:1c:20:00:00:0" + i, "[ESS]", -40, 2412));
        }
        HomeWifi shadow = Shadow.extract(wifi());
        shadow.setScanResults(inRange);
        shadow.setStartScanSucceeds(true);
    }

    static void join(String quotedSsid, String bssid, int netId) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        shadowInfo.setSSID(quotedSsid.replace("\"", ""));
        shadowInfo.setBSSID(bssid);
        shadowInfo.setNetworkId(netId);
        ((ShadowWifiManager) Shadow.extract(wifi())).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setExtraInfo(quotedSsid);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
    }
}

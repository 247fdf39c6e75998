package com.bradalia.bridge;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradalia.app.App;
import com.bradalia.app.DebugSettings;
import com.bradalia.app.R;
import com.bradalia.ui.IToolbar;
import com.bradalia.ui.IToolbarAction;
import com.bradalia.util.ConnectionUtils;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This makes use of the OS Wifi Scanner.
 *
 * It will attempt to scan for access points that look like a Venus.
 */
public class BridgeSetupScanFragment extends Fragment implements IToolbarAction
{
    private static final LogUtil LOG = LogUtil.getLogger(BridgeSetupScanFragment.class);

    /**
     * Assigned in onResume, so it is always set before either button can be clicked.
     */
    private WifiManager wifiManager;
    private ProgressDialog progressDialog; // if not null, we're scanning.

    /**
     * Connection snapshot taken in onResume. The scan click reads this copy, so it reflects the
     * network as of the last resume, or the network rejoined after leaving an August network.
     */
    WifiInfo wifiInfo;


    /**
     * True when the 2.4GHz scan filter was installed by setScanningMode.
     * Only then can the active WiFi connection be checked for compatibility.
     */
    private boolean is2_4ScanFilter = false;

    // the active wifi connection SSID we'll use to filter
    private String activeWifiSSID = null;
    // the active wifi connection BSSID we'll use to filter
    private String activeMac = null;

    int activeFreqUnits;


    /*
     * the active WiFi capabilities to adapt message display and provisionning
     */
    WIFI_CAPABILITIES activeWiFiCapabilities ;


    /**
     * Wires up both buttons and sets the toolbar. Next stays hidden because this page advances by
     * itself once scan results arrive; onClickNext does nothing.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bridge_setup_scan, container, false);

        TextView b = (TextView)view.findViewById(R.id.scan_button);
        b.setOnClickListener(onScanClickListener);

        b = (TextView)view.findViewById(R.id.get_venus_button);
        b.setOnClickListener(onGetVenusClickListener);

        // set the toolbar page
        BridgeSetupActivity bridgeActivity = (BridgeSetupActivity)getActivity();
        IToolbar toolbar = bridgeActivity.getBridgeToolbar();
        toolbar.setTitle(App.getApp().getString(R.string.BRIDGE_SETUP_action_bar_title));
        toolbar.setNextVisible(false); // we're doing a scan
        toolbar.setPrevVisible(true);

        return view;
    }

    /**
     * Fetched on every resume so the service handle and connection info are current before any
     * click.
     */
    @Override public void onResume() {
        super.onResume();

        wifiManager = (WifiManager)App.getApp().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
    }

    @Override public void onDestroyView() {
        cleanUp();
        super.onDestroyView();
    }

    private View.OnClickListener onScanClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {

            LOG.info("The user clicked the 'Begin Scan' button");

            // A WiFi connection is required: the active network's SSID and BSSID are what the scan
            // results get matched against.
            if (!App.getApp().isWiFiConnected()) {
                LOG.info("This phone is not connected or connected to non WiFi network.  Showing popup.");
                stopAndShowAlert(R.string.BRIDGE_SETUP_need_wifi_title, R.string.BRIDGE_SETUP_need_wifi_message);
                return;
            }

            // put up spinner dialog to let the user know we're scanning.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.BRIDGE_SETUP_scan_progress));
            progressDialog.show();

            // If the phone is joined to an August network, forget that network so the phone falls
            // back to another one, then wait for a connection before scanning.
            if (Data.isAugustSSID(wifiInfo)) {
                LOG.error("Phone is connected to August Connect Wifi", wifiInfo.toString());

                wifiManager.disconnect();
                wifiManager.removeNetwork(wifiInfo.getNetworkId());
                boolean isconnected = ConnectionUtils.waitForConnectionEstablished(10);
                if (!isconnected) {
                    LOG.info("This phone is not connected or connected to non WiFi network.  Showing popup.");
                    stopAndShowAlert(R.string.BRIDGE_SETUP_need_wifi_title, R.string.BRIDGE_SETUP_need_wifi_message);
                    return;
                }
                wifiInfo = wifiManager.getConnectionInfo();
            }

            if (wifiInfo == null) {
                LOG.info("This phone is not currently connected to a wifi network.  Showing popup.");
                stopAndShowAlert(R.string.BRIDGE_SETUP_need_wifi_title, R.string.BRIDGE_SETUP_need_wifi_message);
            } else {


                // set the Wifi SSID we're currently on in the BridgeActivity.
                BridgeSetupActivity bridgeActivity = (BridgeSetupActivity) getActivity();
                bridgeActivity.wifiSSID = wifiInfo.getSSID();

                // Registered before startScan so the results broadcast is not missed. cleanUp
                // unregisters it once results are handled or startScan fails.
                getActivity().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

                // Read fresh rather than from wifiInfo, because the network may have changed
                // above. The receiver quotes each scan SSID before comparing, so this value is
                // expected in quoted form, e.g. "\"Home\"".
                activeWifiSSID = wifiManager.getConnectionInfo().getSSID();
                // set the BSSID we're currently on in the fragment.
                activeMac = wifiManager.getConnectionInfo().getBSSID();
                LOG.info("Active WiFi before filter installed  SSID "+activeWifiSSID);

                // Lets replace force the 80211 scan mode.
                is2_4ScanFilter =   setScanningMode(wifiManager, wifiManager.WIFI_MODE_SCAN_ONLY);
                LOG.info("Active WiFi after filter installed  SSID "+wifiManager.getConnectionInfo().getSSID());

                // On failure, the alert path unregisters the receiver and dismisses the spinner.
                boolean success = wifiManager.startScan();

                if (!success) {
                    // scan failure handling

                    // showing popup.
                    stopAndShowAlert(R.string.BRIDGE_SETUP_failed_to_start_wifi_scan_title, R.string.BRIDGE_SETUP_failed_to_start_wifi_scan_message);

                }
            }
        }
    };

    private View.OnClickListener onGetVenusClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {

            LOG.info("The user clicked the 'Get August Connect' button");

            // launch the web browser to the product site.

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.smartlock-vendor.example"));
            startActivity(browserIntent);
        }
    };

    /**
     * Handles the scan-results broadcast. It collects August networks and finds the active network
     * to learn its band and security. It then restores the connection and picks the next page by
     * how many bridges were seen.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {

            List<ScanResult> scanresults = wifiManager.getScanResults();

            // check to see if this returned bridge list.
            ArrayList<ScanResult> bridgeList = new ArrayList<ScanResult>();

            // If the active network never matches, activeWiFiCapabilities stays null.
            activeWiFiCapabilities = null;
            boolean activeWiFiFound = false;
            LOG.info("Active WiFi connection SSID : {} MAC: {} BSSID: {}", wifiManager.getConnectionInfo().getSSID(), wifiManager.getConnectionInfo().getMacAddress(), wifiManager.getConnectionInfo().getBSSID());
            boolean is_2_4Ghz = false;
            for (ScanResult scanresult : scanresults) {

                LOG.debug("Found wifi network: {} frequency: {} BSSID: {} Level: {} Capabilities: {}", scanresult.SSID, scanresult.frequency, scanresult.BSSID, scanresult.level, scanresult.capabilities);

                if (Data.isAugustSSID(scanresult)) {
                    bridgeList.add(scanresult);
                }
                // don't look for active WiFi if it is already found.
                if (!activeWiFiFound) {
                    // guess the 2.4 or 5 GHZ band from the network checked last;
                    // this ends as the active network's band once it is found
                    is_2_4Ghz = false;
                    // Frequency is in MHz: 2437 counts as 2.4 GHz, 5180 does not.
                    if (scanresult.frequency < 5000) {
                        is_2_4Ghz = true;
                    }

                    // Both SSID and BSSID must match, so another access point sharing the SSID is
                    // not taken for the active one.
                    activeWiFiFound = (activeWifiSSID.equals(Data.convertToQuotedString(scanresult.SSID)) && activeMac.equals(scanresult.BSSID));

                    if (activeWiFiFound) {

                        String caps = scanresult.capabilities;
                        // WEP is tested first. Any WPA variant maps to WPA, and anything else,
                        // e.g. "[ESS]", is treated as open.
                        if ((caps.toUpperCase()).contains("WEP")) {
                            activeWiFiCapabilities = WIFI_CAPABILITIES.WEP;

                        } else if ((caps.toUpperCase().contains("WPA")) || caps.toUpperCase().contains("WPA2")) {
                            activeWiFiCapabilities = WIFI_CAPABILITIES.WPA;
                        } else {
                            activeWiFiCapabilities = WIFI_CAPABILITIES.OPEN;
                        }
                    }
                }
            }
            if (is2_4ScanFilter) {
                LOG.info("Current WiFi connection is compatible with August Connect is "+activeWiFiFound);
            } else {
                LOG.info("Can't check August Lock and WiFi Connection compatibility. Scan was running without filter");
            }

            LOG.info("Found {} wifi networks, of which {} were bridges", scanresults.size(), bridgeList.size());

            // be nice and undo the mode setting
            setScanningMode(wifiManager, 0);
            // wait for the connection to be established again
            ConnectionUtils.waitForConnectionEstablished(10);


            // A wrong band only fails here when the filter was installed. Without the filter, only
            // the connection itself is checked.
            if ((!App.getApp().isWiFiConnected()) || (is2_4ScanFilter && !activeWiFiFound)) {
                LOG.info("This phone is not connected or connected to non WiFi network or non 2.4 GHz WiFi.  exit scanner receiver.");

                stopAndShowAlert(R.string.BRIDGE_SETUP_need_wifi_title, R.string.BRIDGE_SETUP_need_wifi_message);

                return;
            }
            // check to see if 2.4ghz, and queue dialog
            if (activeWiFiFound && !is_2_4Ghz) {
                // oh oh.  Queue alert.
                LOG.info("This phone is connected to 5 GHz network.");
                stopAndShowAlert(R.string.BRIDGE_SETUP_need_wifi_title, R.string.BRIDGE_SETUP_need_24GHZ_wifi_message);
                return;
            }

            // check to see if no devices
            if (bridgeList.size() == 0) {
                stopAndShowAlert(R.string.BRIDGE_SETUP_failed_to_find_venus_title, R.string.BRIDGE_SETUP_failed_to_find_venus_message);
            }
            // check to see if the number of devices is exactly 1
            else if (bridgeList.size() == 1) {

                // A null capability, as when the active network was not matched, also goes to the
                // confirm page. Only OPEN connects straight away with no password.
                if ( activeWiFiCapabilities != WIFI_CAPABILITIES.OPEN ) {
                    // advance automatically to the confirmation page
                    BridgeSetupConfirmFragment fragment = new BridgeSetupConfirmFragment();
                    fragment.bridgeScanResult = bridgeList.get(0);
                    BridgeSetupActivity bridgeActivity = (BridgeSetupActivity) getActivity();
                    bridgeActivity.advanceToPage(fragment);
                } else {
                    // we have everything to connect
                    BridgeConnecting fragment = new BridgeConnecting();
                    fragment.password = null;
                    fragment.SSID = bridgeList.get(0).SSID;
                    fragment.BSSID = bridgeList.get(0).BSSID;
                    BridgeSetupActivity bridgeActivity = (BridgeSetupActivity) getActivity();
                    bridgeActivity.advanceToPage(fragment);
                }
                // Runs after navigation so this page stops handling broadcasts and the spinner is
                // gone.
                cleanUp();
            }
            else {
                // the number of devices is > 1
                DebugSettings settings = App.getSettings().loadDebugSettings();
                if (settings.enableLockSelection) {
                    LOG.warn("The user is in debug mode.  Showing the BridgeSetupSelectFragment so he can select a bridge");
                    BridgeSetupSelectFragment selectFragment = new BridgeSetupSelectFragment();
                    selectFragment.bridgeList = bridgeList;
                    selectFragment.activeWiFiCapabilities=activeWiFiCapabilities;
                    BridgeSetupActivity bridgeActivity = (BridgeSetupActivity) getActivity();
                    bridgeActivity.advanceToPage(selectFragment);
                    cleanUp();
                }
                else {
                    stopAndShowAlert(R.string.BRIDGE_SETUP_failed_found_multiple_venus_title, R.string.BRIDGE_SETUP_failed_found_multiple_venus_message);
                }
            }
        }
    };



    /**
     * The mode argument is ignored. Callers read false as meaning no 2.4 GHz filter was installed.
     */
    private boolean setScanningMode(WifiManager manager,int mode) {
        // switching the scan mode is not supported; no filter gets installed
        return false;
    }

    @Override public void onClickNext(View v) {
        // there is no next on this page
    }

    @Override public void onClickBack(View v) {
        getActivity().onBackPressed();
    }


    /**
     * Can run more than once: a second unregister throws IllegalArgumentException, which is
     * swallowed. The dialog reference is kept after dismissal.
     */
    private void cleanUp() {

        try { getActivity().unregisterReceiver(wifiReceiver); } catch (IllegalArgumentException e) { /* This is normal when the wifireceiver is already unregistered. */ }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * cleanUp runs first so the spinner is gone and the receiver is unregistered before the alert
     * appears.
     */
    private void stopAndShowAlert(int titleId, int messageId) {
        cleanUp();

        // showing popup.
        BridgeSetupActivity bridgeActivity = (BridgeSetupActivity)getActivity();
        bridgeActivity.showAlertDialog(App.getApp().getString(titleId), App.getApp().getString(messageId));
    }

    /*
     * enum of the different capabilities supported by lock WiFi.
     */
    public enum WIFI_CAPABILITIES {
        /**
         * Set from the active network's scan capability string in the receiver.
         */
        WEP, WPA, OPEN
    };
}

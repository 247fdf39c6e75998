/*
 * Holds the identifiers a Bridge reports about itself, read from its device-info JSON: the MAC
 * addresses nested under wlan and ble, the serial number, bridge id and firmware version.
 */
package com.bradalia.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeLocalDeviceInfo {
    String wifiAddress;
    String bluetoothAddress;
    String serialNumber;
    String bridgeId;
    String firmwareVersion;

    /**
     * A missing key or nested object throws JSONException, so no partly filled instance is
     * returned.
     */
    public BridgeLocalDeviceInfo(JSONObject deviceInfoJson) throws JSONException {
        wifiAddress = deviceInfoJson.getJSONObject("wlan").getString("mac");
        bluetoothAddress = deviceInfoJson.getJSONObject("ble").getString("mac");
        serialNumber = deviceInfoJson.getString("serial_number");
        bridgeId = deviceInfoJson.getString("bridge_id");
        firmwareVersion = deviceInfoJson.getString("firmware_version");
    }
}

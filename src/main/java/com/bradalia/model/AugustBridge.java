/*
 * Models a bridge device built from a JSON object, and posts a message for a lock to the
 * postBridge call, blocking until the response arrives. postBridgeSynchronous returns a new
 * AugustBridge on success. It returns null when sending fails, when the status is not SUCCESS, or
 * when a required field is absent.
 */
package com.bradalia.model;

import com.bradalia.api.AugustApi;
import com.bradalia.api.SynchronousApi;
import com.bradalia.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AugustBridge {
    private static final LogUtil LOG  = LogUtil.getLogger(AugustBridge.class);

    public String objectId;
    public String bridgeAuthToken;
    public String model;
    public String serialNumber;
    public String firmwareVersion;
    public String bluetoothStatus;

    public AugustBridge(JSONObject obj) throws JSONException {
        // Any failure while logging is ignored, so it cannot stop construction.
        try {
            LOG.info("Creating August Bridge from JSON: {}", obj.toString(2));
        } catch (Throwable t) {
        }

        // bridgeID and bridgeAuthToken are required and throw JSONException when absent; the other
        // fields default to an empty string.
        objectId = obj.getString("bridgeID");
        bridgeAuthToken = obj.getString("bridgeAuthToken");
        model = obj.optString("bridgeModel");
        serialNumber = obj.optString("serialNumber");
        firmwareVersion = obj.optString("firmwareVersion");
        bluetoothStatus = obj.optString("bluetoothStatus");
    }

    public static AugustBridge postBridgeSynchronous(String aesMsg, String lockId) {
        SynchronousApi api = new SynchronousApi();

        AugustApi.Request req = null;
        try {
            req = api.sendAndWait("postBridge", aesMsg, lockId);
        } catch (Exception e) {
            LOG.error("Failed to send synchronous request", e);
            return null;
        }

        AugustBridge bridge = null;

        if (req.response.status == AugustApi.Status.SUCCESS) {
            try {
                JSONObject payload = (JSONObject)req.response.payload;
                bridge = new AugustBridge(payload);
            } catch (JSONException e) {
                LOG.error("JSON field was missing", e);
            }
        }

        return bridge;
    }
}

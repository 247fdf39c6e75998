/*
 * Holds per-lock settings as public fields and turns them to and from a JSON string. serialize
 * writes a fixed set of keys, and equals and hashCode compare and hash that string, so only those
 * keys decide equality. deserialize updates a field only when its key is present and leaves the
 * rest untouched. toMap parses the serialized JSON again into a Map. Errors are logged and
 * swallowed rather than thrown.
 */
package com.bradalia.lock;

import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.util.Map;

import org.json.JSONObject;

public class AugustLockSettings {
    private final static LogUtil LOG = LogUtil.getLogger(AugustLockSettings.class);

    public boolean useAutoUnlock;
    public String offlineKey;
    public byte offlineKeyOffset;
    public String firmwareLastUpdate;
    public String firmwareVersion;
    public String firmwareBLEVersion;
    public String macAddress;
    public boolean shouldAlertUpdated;
    public String armFirmwareVerion;

    public String serialize() {
        JSONObject settingsObj = new JSONObject();
        try {
            // A null string field is left out of the JSON, because org.json's put removes the key
            // for a null value; on deserialize that field then keeps its current value.
            settingsObj.put("useAutoUnlock", useAutoUnlock);
            settingsObj.put("offlineKey", offlineKey);
            settingsObj.put("offlineKeyOffset", offlineKeyOffset);
            settingsObj.put("firmwareLastUpdate", firmwareLastUpdate);
            settingsObj.put("firmwareVersion", firmwareVersion);
            settingsObj.put("firmwareBLEVersion", firmwareBLEVersion);
            settingsObj.put("macAddress", macAddress);
            settingsObj.put("shouldAlertUpdated", shouldAlertUpdated);
        } catch (Exception e) {
            LOG.error("Could not serialize AugustLockSettings", e);
        }

        return settingsObj.toString();
    }

    public void deserialize(String serialized) {
        try {
            // A parse error or a wrong type for one key stops the method at that key, and the
            // fields already assigned keep their new values.
            JSONObject settingsObj = new JSONObject(serialized);

            if (settingsObj.has("useAutoUnlock")) {
                useAutoUnlock = settingsObj.getBoolean("useAutoUnlock");
            }

            if (settingsObj.has("offlineKey")) {
                offlineKey = settingsObj.getString("offlineKey");
            }

            if (settingsObj.has("offlineKeyOffset")) {
                // The int is narrowed to a byte, so values outside -128 to 127 wrap; for example,
                // 200 becomes -56.
                offlineKeyOffset = (byte)settingsObj.getInt("offlineKeyOffset");
            }

            if (settingsObj.has("firmwareLastUpdate")) {
                firmwareLastUpdate = settingsObj.getString("firmwareLastUpdate");
            }

            if (settingsObj.has("firmwareVersion")) {
                firmwareVersion = settingsObj.getString("firmwareVersion");
            }

            if (settingsObj.has("firmwareBLEVersion")) {
                firmwareBLEVersion = settingsObj.getString("firmwareBLEVersion");
            }

            if (settingsObj.has("macAddress")) {
                macAddress = settingsObj.getString("macAddress");
            }

            if (settingsObj.has("shouldAlertUpdated")) {
                shouldAlertUpdated = settingsObj.getBoolean("shouldAlertUpdated");
            }

        } catch (Exception e) {
            LOG.error("Could not deserialize AugustLockSettings", e);
        }
    }

    public Map toMap() {
        Map ret = null;
        try {
            JSONObject settingsObj = new JSONObject(serialize());
            // Returns null when the conversion fails.
            ret = Data.getMapFromJSON(settingsObj);
        } catch (Exception e) {
            LOG.error("Could not serialize AugustLockSettings", e);
        }

        return ret;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (o instanceof  AugustLockSettings) {
            ret = serialize().equals(((AugustLockSettings)o).serialize());
        }

        return ret;
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }
}

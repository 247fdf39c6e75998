/*
 * Holds debug flags and turns them into a JSON string and back. serialize writes ten of the fields
 * into a fresh object. deserialize overwrites only the keys present, so missing keys keep their
 * current values. Errors are logged, not thrown. deathclock is neither written nor read.
 */
package com.bradalia.app;

import com.bradalia.util.Contants;
import com.bradalia.util.LogUtil;

import org.json.JSONObject;

public class DebugSettings extends JSONObject {

    private static final LogUtil LOG = LogUtil.getLogger(DebugSettings.class);

    public String serverUrl;
    public boolean downgradeFirmware;
    public boolean enableLockSelection;
    public boolean showPopupOnError;
    public boolean forceOfflineMode;
    public boolean sendToLogcat;
    public boolean enableAutoUnlockNotifications;
    public boolean enableAutoUnlockDebug;
    public boolean enableShowVenusStats;
    public String deathclock;
    public long expirationWarningDuration;

    public String serialize() {
        JSONObject o = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null serverUrl is left out of
            // the output.
            o.put("serverUrl", serverUrl);
            o.put("enableLockSelection", enableLockSelection);
            o.put("downgradeFirmware", downgradeFirmware);
            o.put("forceOfflineMode", forceOfflineMode);
            o.put("showPopupOnError", showPopupOnError);
            o.put("sendToLogcat", sendToLogcat);
            o.put("enableAutoUnlockNotifications", enableAutoUnlockNotifications);
            o.put("enableAutoUnlockDebug", enableAutoUnlockDebug);
            o.put("enableShowVenusStats", enableShowVenusStats);
            o.put("expirationWarningDuration", expirationWarningDuration);
        }
        catch(Exception e) {
            LOG.error("Could not serialize settings",e);
        }
        return o.toString();
    }


    public void deserialize(String data) {
        try {
            // A malformed string fails here and changes nothing. A later failure, such as a key
            // whose value is not a boolean, keeps the fields already set and skips the rest.
            JSONObject o = new JSONObject(data);
            if ( o.has("serverUrl"))
                serverUrl = o.getString("serverUrl");
            if ( o.has("enableLockSelection"))
                enableLockSelection = o.getBoolean("enableLockSelection");
            if ( o.has("downgradeFirmware"))
                downgradeFirmware = o.getBoolean("downgradeFirmware");
            if ( o.has("showPopupOnError"))
                showPopupOnError = o.getBoolean("showPopupOnError");
            if ( o.has("forceOfflineMode"))
                forceOfflineMode = o.getBoolean("forceOfflineMode");
            if ( o.has("sendToLogcat"))
                sendToLogcat = o.getBoolean("sendToLogcat");
            if ( o.has("enableAutoUnlockNotifications"))
                enableAutoUnlockNotifications = o.getBoolean("enableAutoUnlockNotifications");
            if ( o.has("enableAutoUnlockDebug"))
                enableAutoUnlockDebug = o.getBoolean("enableAutoUnlockDebug");
            if ( o.has("enableShowVenusStats"))
                enableShowVenusStats = o.getBoolean("enableShowVenusStats");
            if ( o.has("expirationWarningDuration"))
                expirationWarningDuration = o.optLong("expirationWarningDuration", Contants.TWO_WEEKS_IN_MILLISCONDS);
        }
        catch(Exception e) {
            LOG.error("Could not deserialize settings",e);
        }
    }


}

/*
 * Base activity that holds one lock connection through the service's lock manager and ties it to
 * the activity lifecycle. Subclasses hand over the lock and connection strategy through
 * initCurrentLock, which connects at once. After that, each resume reconnects, and each pause
 * drops the connection and stops scans unless dontDisconnect was set. A lock-info API response is
 * turned into this user's offline key in the lock settings, plus lists of keys to add and remove
 * and parameters to set. connectToLockAndRequestStatus pushes those lists and parameters to the
 * lock before it asks for status.
 */
package com.bradalia.app;

import com.bradalia.api.AugustApi;
import com.bradalia.ble.BLEOperation;
import com.bradalia.lock.AugustLockCallback;
import com.bradalia.lock.AugustLockComm;
import com.bradalia.lock.AugustLockScanner;
import com.bradalia.lock.AugustLockSettings;
import com.bradalia.util.Analytics;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import proguard.annotation.KeepName;

public class LockActivity extends MultipaneFormActivity implements AugustLockCallback, AugustLockScanner.ScanListener
{
    private static final LogUtil LOG = LogUtil.getLogger(LockActivity.class);

    public static final String INTENT_PARAM_LOCK_ID = "lockId";

    /**
     * Lock id used for scans and for looking up and committing lock settings; nothing in this
     * class assigns it.
     */
    String _lockId = null;

    protected void setCurrentLock(AugustLockComm lock)
    {
        _currentLock = lock;
    }

    private AugustLockComm _currentLock = null;
    private AugustLockComm.ConnectionStrategy _strategy;

    public AugustLockComm getCurrentLock()
    {
        return _currentLock;
    }

    // Called by Activities that extend this class, and know the current lock
    protected void initCurrentLock(AugustLockComm lock, AugustLockComm.ConnectionStrategy strategy)
    {
        _strategy = strategy;
        _currentLock = lock;
        connect();
    }

    /**
     * Reports the flag that connect sets before it checks for a lock, so this reads true even when
     * no lock was set and nothing was started.
     */
    boolean isActivelyConnectingToLock()
    {
        return _bConnected;
    }

    /**
     * Created lazily by startScanForLock and reused on later calls.
     */
    AugustLockScanner _scanner;

    boolean _bConnected;


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Disconnects on destroy whatever dontDisconnect says.
        disconnect();

        if (_service != null)
            stopScan();

    }

    protected void onResume()
    {
        super.onResume();
        // Clears the flag on every resume, so one setDontDisconnect(true) only keeps the
        // connection through the next pause.
        setDontDisconnect(false);
        if (_currentLock != null)
            connect();

    }

    protected void onPause()
    {
        super.onPause();

        // When dontDisconnect is true, both the connection and any scan stay alive across the
        // pause.
        if (_service != null && !dontDisconnect)
        {
            disconnect();
            stopScan();
        }
    }

    @Override
    public void onConnectTimeout(AugustLockComm lock)
    {

    }

    @Override
    public void onScanTimeout()
    {
        Analytics.logEvent(Analytics.Action.BLE_END_SCAN);

    }

    @Override
    public void onUpdateLockStatus(AugustLockComm lock)
    {

    }

    @Override
    public void onUpdateLocks()
    {

    }

    @Override
    public void onScanResult(AugustLockComm result)
    {

    }

    /**
     * Scans through the lock manager directly and quietly does nothing without a service, unlike
     * startScanForLock, which throws.
     */
    protected void startScan()
    {
        if (getService() != null)
            getService().getLockManager().scan(this, _lockId);
    }

    protected void startScanForLock()
    {
        if (_service == null)
        {
            throw new IllegalStateException("service was null!");
        }

        if (_scanner == null)
        {
            // Bound to the _lockId value at creation; later calls reuse this scanner and pass the
            // current _lockId to startScan.
            _scanner = new AugustLockScanner(_lockId, _service.getLockManager(), this);
        }

        _scanner.startScan(_lockId);
    }

    /**
     * Stops both kinds of scan, so it is correct whichever start method was used.
     */
    public void stopScan()
    {
        if (getService() != null)
            getService().getLockManager().stopScan();


        if (_scanner != null)
            _scanner.stopScan();
    }

    public void connect()
    {
        _bConnected = true; // even if we can't connect, still consider ourselves as connecting
        if (_currentLock != null)
            getService().getLockManager().connect(_currentLock, this, _strategy);
    }

    public void disconnect()
    {
        if (_currentLock != null)
            getService().getLockManager().disconnect(_currentLock, this);

        _bConnected = false;
    }

    ArrayList _offlineKeysToRemove;
    ArrayList _offlineKeysToAdd;
    Map<String, Integer> _paramsToSet;

    AugustApi.ApiCallback onLockInfoResponse = new AugustApi.ApiCallback(this, "onLockInfoResponse");

    @KeepName
    public void onLockInfoResponse(AugustApi.Response resp)
    {
        // Replies with any status other than SUCCESS are ignored, so earlier key lists and
        // parameters stay as they were.
        if (resp.status == AugustApi.Status.SUCCESS)
        {
            JSONObject jsonObject = (JSONObject) resp.payload;

            Map mapKeys = null;

            try
            {
                // The try only pretty-prints the JSON for the log; the parsing sits in finally, so
                // it still runs if logging throws.
                LOG.debug(jsonObject.toString(2));
            }
            catch (Throwable ex)
            {
                LOG.error("Failed to parse JSON:" + resp.payload, ex);
            }
            finally
            {
                Map mapLockData = Data.getMapFromJSON(jsonObject);
                mapKeys = (Map) mapLockData.get("OfflineKeys");

                // since we have the keys, lets store them...
                if (mapKeys != null)
                {
                    // New lists are made on each reply, replacing whatever an earlier reply left
                    // for connectToLockAndRequestStatus.
                    _offlineKeysToRemove = new ArrayList();
                    _offlineKeysToAdd = new ArrayList();

                    // find our own key to set in the lock...
                    AugustLockSettings settings = getService().getLockManager().getLockSettings(_lockId);
                    // Settings are changed only when "loaded" is present; without it they are
                    // committed unchanged.
                    if (mapKeys.containsKey("loaded"))
                    {
                        boolean bFound = false;
                        Object[] loadedKeys = (Object[]) mapKeys.get("loaded");
                        // Takes the first loaded entry whose UserID matches the signed-in account
                        // and stops there.
                        for (Object obj : loadedKeys)
                        {
                            Map entry = (Map) obj;
                            if (!bFound)
                            {
                                String userId = (String)entry.get("UserID");
                                if (userId.equals(_service.getUserAccount().get("UserID")))
                                {
                                    int keyOffset = (Integer)entry.get("slot");
                                    // The slot is narrowed to a byte, so only its low 8 bits are
                                    // kept; for example, slot 5 stays 5 and slot 300 becomes 44.
                                    settings.offlineKeyOffset = (byte)keyOffset;
                                    settings.offlineKey = (String)entry.get("key");
                                    bFound = true;
                                    break;
                                }
                            }

                        }

                        if (!bFound)
                        {
                            // No loaded key belongs to this user, so any key stored for this lock
                            // is cleared.
                            settings.offlineKey = null;
                            settings.offlineKeyOffset = 0;
                        }
                    }

                    getService().getLockManager().commitLockSettings(_lockId);

                    // still may have other held keys to add / remove...
                    if (mapKeys.containsKey("deleted"))
                    {
                        Object[] deletedKeys = (Object[]) mapKeys.get("deleted");
                        for (Object obj : deletedKeys)
                        {
                            _offlineKeysToRemove.add(obj);
                        }
                    }

                    if (mapKeys.containsKey("created"))
                    {
                        Object[] addedKeys = (Object[]) mapKeys.get("created");
                        for (Object obj : addedKeys)
                        {
                            _offlineKeysToAdd.add(obj);
                        }
                    }

                    // Without a current lock, the lists are only held in fields until
                    // connectToLockAndRequestStatus passes them on.
                    if (_currentLock != null)
                        _currentLock.setOfflineKeysToSynchronize(_offlineKeysToAdd, _offlineKeysToRemove);
                }

                // Read whether or not OfflineKeys was present; it is null when the reply has no
                // parametersToSet.
                _paramsToSet = (Map)mapLockData.get("parametersToSet");
            }
        }
    }

    public boolean isOfflineKeyAvailable()
    {
        AugustLockSettings settings = _service.getLockManager().getLockSettings(_lockId);
        // True only for a non-null, non-empty key, which is the state the loaded-key search leaves
        // when it finds this user's entry.
        return (settings != null && settings.offlineKey != null && !settings.offlineKey.isEmpty());
    }

    /**
     * Needs _currentLock to be set. The lists and parameters come from the last successful
     * lock-info reply and are null if none has arrived.
     */
    public BLEOperation connectToLockAndRequestStatus(boolean bExtras)
    {
        // match the current lock we're working against with the offline keys we think its using
        _currentLock.setOfflineKeysToSynchronize(_offlineKeysToAdd, _offlineKeysToRemove);

        _currentLock.setModifyParameters(_paramsToSet);

        return _currentLock.requestLockStatus(bExtras);
    }

    /**
     * Set by code that leaves this activity but wants the lock connection and scans kept through
     * onPause.
     */
    boolean dontDisconnect = false;

    public boolean isDontDisconnect()
    {
        return dontDisconnect;
    }

    public void setDontDisconnect(boolean dontDisconnect)
    {
        this.dontDisconnect = dontDisconnect;
    }
}

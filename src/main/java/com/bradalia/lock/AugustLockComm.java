/*
 * Drives one BLE lock through connecting, a key-exchange handshake, encrypted command traffic and
 * follow-up upkeep such as clock sync, offline key loading and firmware updates. Public commands
 * build a lock operation, fill its buffer through the protocol object and queue it on the shared
 * BLEComm. onOperationStart encrypts each operation as it goes out, and onOperationAsync decrypts
 * each notification and routes it to a handler that updates fields such as _state, _batteryLevel
 * or _autoRelock. The handshake moves _commState from NOT_CONNECTED through the two insecure
 * states to SEC_CONNECTED_SECURE. The server supplies the key material, unless offline mode lets
 * the app build it from a stored key. Server replies and timers come back through Callback and
 * ApiCallback objects that name their handler methods by string, and many entry points synchronize
 * on the instance.
 */
package com.bradalia.lock;

import android.os.Handler;
import android.os.Looper;

import com.bradalia.api.AugustApi;
import com.bradalia.app.App;
import com.bradalia.app.DebugSettings;
import com.bradalia.app.R;
import com.bradalia.ble.BLEComm;
import com.bradalia.ble.BLECommCallback;
import com.bradalia.ble.BLEDevice;
import com.bradalia.ble.BLEOperation;
import com.bradalia.proto.AugustLockProtocol;
import com.bradalia.service.AugustService;
import com.bradalia.util.Analytics;
import com.bradalia.util.Callback;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import proguard.annotation.KeepName;

/**
 * Extends BLECommCallback so BLEComm reports connection, operation and notification events back
 * here. Several of these handlers compare the reported device against _lock and ignore other
 * devices.
 */
public class AugustLockComm extends BLECommCallback {
    private final static LogUtil LOG = LogUtil.getLogger(AugustLockComm.class);

    /**
     * UUID and NAME are keys into _data: getName reads the UUID entry and getFriendlyName reads
     * the NAME entry.
     */
    public static final String UUID = "uuid";
    public static final String NAME = "name";
    public static final String ID = "LockID";
    public static final String STATUS_OPENED = "unlocked";
    public static final String STATUS_CLOSED = "locked";
    public static final int MAX_OPERATIONS = 100;
    /**
     * The largest difference, in seconds and in either direction, that isTimeAccurate accepts
     * between the lock clock and the phone clock before handleGetLockTime resets the lock.
     */
    public static final int MAX_TIME_TOLERANCE = 60; // seconds
    /**
     * Used as the nextTimeout of each lock-event request that requestLockEvent queues.
     */
    public static final long LOCK_EVENT_TIMEOUT = 20L;
    public static final int FULL_BATTERY = 0;
    public static final int CRITICAL_BATTERY = 3;

    /**
     * A three-valued flag, so callers can tell a setting not yet read from the lock
     * (UNINITIALIZED) apart from a known true or false. resetValues puts it back to UNINITIALIZED.
     */
    public enum BooleanParam {
        UNINITIALIZED,
        TRUE,
        FALSE;
    }

    /**
     * Handshake progress. connect and onDisconnectDevice set NOT_CONNECTED, and onConnectDevice
     * moves to SEC_CONNECTED_INSECURE. The first secure notification moves to
     * SEC_CONNECTED_INSECURE_KEY and the second to SEC_CONNECTED_SECURE. From then on,
     * onOperationStart encrypts every outgoing lock operation.
     */
    public enum CommState {
        NOT_CONNECTED,
        SEC_CONNECTED_INSECURE,
        SEC_CONNECTED_INSECURE_KEY,
        SEC_CONNECTED_SECURE;
    }

    /**
     * Lock state as the rest of the app sees it. Status replies set OPENED, CLOSED, OPENING or
     * CLOSING. A lock or unlock reply sets FINALIZING until a status reply replaces it.
     * isAuthorizedToConnect returns false for either unauthorized value.
     */
    public enum State {
        UNINITIALIZED,
        UNDETERMINED,
        DISCONNECTED,
        CONNECTING,
        OPENED,
        CLOSED,

        OPENING,
        CLOSING,
        FINALIZING,
        INITIALIZED,
        RECONNECTING,
        /** Means the user does not have access to the lock */
        UNAUTHORIZED,
        /** Means the server reported the user as not authorized */
        UNAUTHORIZED_ERROR;
    }

    public enum ConnectionStrategy {
        CONNECTION_SIMPLE,
        CONNECTION_COMPLEX;
    }

    /**
     * Queue priorities, where higher is more urgent. isUserOperationPending treats
     * PRIORITY_USER_OPERATION or above as user work. Handshake, disconnect and resent operations
     * use 255, which is above all three.
     */
    public final static int PRIORITY_BACKGROUND_UTILITY_OPERATION = 0;
    public final static int PRIORITY_BACKGROUND_USER_OPERATION = 1;
    public final static int PRIORITY_USER_OPERATION = 2;

    /**
     * The descriptor that setUpdateIndicationFlag writes on both read characteristics, so the lock
     * sends the notifications that arrive in onOperationAsync.
     */
    static final String BLE_COMMAND_INDICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    // =========================================================================
    // =                     AUGUSTLOCK SPECIFIC CONSTANTS                     =
    // =========================================================================
    static final String[] BLE_COMMAND_SERVICE                             = {"e295c550-69d0-11e4-b116-123b93f75cba", "bd4ac610-0b45-11e3-8ffd-0800200c9a66"};
    /**
     * These are parallel arrays: entry i of each characteristic array belongs to
     * BLE_COMMAND_SERVICE[i], and _serviceCompatIndex picks one column for the whole connection.
     * Plain commands go out on the write characteristic and their replies come back on the read
     * one. Operations built with initSecure use the secure pair.
     */
    static final String[] BLE_COMMAND_WRITE_CHARACTERISTIC                = {"E295C551-69D0-11E4-B116-123B93F75CBA", "BD4AC611-0B45-11E3-8FFD-0800200C9A66"};
    static final String[] BLE_COMMAND_READ_CHARACTERISTIC                 = {"E295C552-69D0-11E4-B116-123B93F75CBA", "BD4AC612-0B45-11E3-8FFD-0800200C9A66"};
    static final String[] BLE_COMMAND_SECURE_WRITE_CHARACTERISTIC        = {"E295C553-69D0-11E4-B116-123B93F75CBA", "BD4AC613-0B45-11E3-8FFD-0800200C9A66"};
    static final String[] BLE_COMMAND_SECURE_READ_CHARACTERISTIC         = {"E295C554-69D0-11E4-B116-123B93F75CBA", "BD4AC614-0B45-11E3-8FFD-0800200C9A66"};

    /**
     * Milliseconds between connect and the onConnectionTimeout check, passed to
     * Handler.postDelayed.
     */
    static final long OPERATION_TIMEOUT = 20000;
    /**
     * The nextTimeout given to the two indication-setup operations and the two handshake
     * operations that beginSecureConnection queues.
     */
    static final long TIMEOUT_INITIAL_NEGOTIATION = 50;

    public final static byte AUTO_RELOCK_TIMEOUT_SECONDS = 30;

    /**
     * The 16-byte array used as the IV for every AES-CBC cipher built in this class.
     */
    public static final byte[] ZERO_BYTES = new byte[16];

    // Basic service connection variables:
    int _serviceCompatIndex = -1; // Initialized when beginSecureConnection is called.

    /**
     * A main-looper handler that runs the connection timeout and the deferred BLE disconnect
     * queued by disconnect.
     */
    Handler handler;
    /**
     * The pending connection-timeout task. resetTimeoutTask removes it from handler and clears it,
     * and connect calls resetTimeoutTask before posting a new one, so at most one is outstanding.
     */
    Runnable runConnectTimeout;
    /**
     * Offline key changes to push to the lock. Each entry is a map with slot, key and UserID
     * entries. Both lists work as queues: handleNextOfflineKeyUpdate sends the head and
     * handleOfflineKeyCommitResponse removes it. The removal list is always served before the
     * addition list.
     */
    ArrayList<Map<String, ?>> _offlineKeysToAdd;
    ArrayList<Map<String, ?>> _offlineKeysToRemove;

    AugustService _service;
    BLEComm _bleComm;
    BLEDevice _lock;

    String _bleFirmwareVersion;
    String _firmwareString;
    String _armFirmwareVersion;
    String _otaChip;

    /**
     * getLastOp falls back to _lastOp when BLEComm reports no current operation.
     */
    AugustLockOperation _lastOp = null; // the last operation we sent
    /**
     * The most recent LOCK, UNLOCK or SECURE_UNLOCK_2 sent. The next status reply uses it to
     * decide which command succeeded or failed.
     */
    AugustLockOperation _lastFinalizingOp = null;

    CommState _commState = CommState.NOT_CONNECTED;
    State _state = State.UNINITIALIZED;

    int _batteryLevel = 0;
    int _currentAngle = 0;
    /**
     * Holds the name and UUID copied from the BLEDevice in the constructor.
     */
    Map<String, String> _data = new HashMap<String, String>();
    AugustLockProtocol _proto = new AugustLockProtocol();
    AugustLockOta _otaProcess;
    /**
     * Four random ints made for each new handshake by generateHandshakeKeys. Entries 0 and 1 go
     * into the key-exchange request and the session key. Entries 2 and 3 go into the
     * initialization command.
     */
    int[] _handshakeKeys = new int[4];
    /**
     * Two values from the lock reply (offline) or from the server's lRand1 and lRand2 (online).
     * They form the second half of the session key.
     */
    int[] _challengeKeys = new int[2];
    int _connectionErrors;
    /**
     * The key for the first secure cipher pair in an offline handshake, set by setOfflineKeyData.
     */
    byte[] _cryptoKey;
    byte[] _sessionKey; // Initialized in initializeSecureSession
    /**
     * _encryptor and _decryptor handle traffic on the plain characteristics, and the Secure pair
     * handles the secure characteristics. Once the handshake completes, all four are rebuilt from
     * _sessionKey.
     */
    Cipher _encryptor;
    Cipher _decryptor;
    Cipher _encryptorSecure;
    Cipher _decryptorSecure;

    /**
     * -1 means the relock duration is not known yet. A GetParameter reply or setAutoLock sets it,
     * and resetValues and onDisconnectDevice clear it.
     */
    int _autoRelock = -1;
    BooleanParam _bAudioEnabled = BooleanParam.UNINITIALIZED;

    /**
     * These Callback objects name a method of this instance as a string. Renaming a handler such
     * as onConnectionTimeout therefore also means changing the string here; the same holds for the
     * ApiCallback fields below.
     */
    Callback onConnectionTimeout = new Callback(this, "onConnectionTimeout");
    Callback onOperationTimeout = new Callback(this, "onOperationTimeout", BLEOperation.class);
    Callback _forceDisconnect = new Callback(this, "_forceDisconnect");

    AugustApi.ApiCallback onBeginSecureConnectionResult = new AugustApi.ApiCallback(this, "onBeginSecureConnectionResult");
    AugustApi.ApiCallback onFinalizeSecureConnectionResult = new AugustApi.ApiCallback(this, "onFinalizeSecureConnectionResult");
    AugustApi.ApiCallback onLockEventResult = new AugustApi.ApiCallback(this, "onLockEventResult");
    AugustApi.ApiCallback onOfflineKeyStatusResult = new AugustApi.ApiCallback(this, "onOfflineKeyStatusResult");

    /**
     * The request from the current beginSecureConnection call. onBeginSecureConnectionResult
     * ignores any response that does not belong to it.
     */
    AugustApi.Request beginSecureConnectionResult = null;
    /**
     * Sub-packets of one lock event, keyed LockEventPacket0, LockEventPacket1 and so on, collected
     * until the last one arrives and then sent to the server together.
     */
    Map<String, Map> _compositeResponse = new HashMap<String, Map>();
    long _reconnectTimeout;

    // offline mode
    boolean _bOfflineMode;
    /**
     * _bOfflineMode, chosen in connect, makes the handshake skip the server and use the stored
     * key. _bOfflineOffset is the lock slot of that key and is sent in both the mobile-key and the
     * initialization commands.
     */
    byte _bOfflineOffset;

    /**
     * The server's map of parameter names to values that should be applied. Entries are removed as
     * the lock confirms them and copied into _parametersModified, which is reported once the map
     * is empty.
     */
    Map<String, Integer> _parametersToSet;
    Map<String, Integer> _parametersModified;

    AugustApi.ApiCallback onFirmwareUpdateCheck = new AugustApi.ApiCallback(this, "onFirmwareUpdateCheck");
    AugustApi.ApiCallback onFirmwareDownload = new AugustApi.ApiCallback(this, "onFirmwareDownload");
    Callback onOtaFinish = new Callback(this, "onOtaFinish");
    /**
     * The number of updates in the current firmware batch and how many have finished. onOtaFinish
     * resets both once they are equal.
     */
    public int numUpdatesNeeded = 0;
    public int numUpdatesInstalled = 0;

    // =========================================================================
    // =                              CONSTRUCTOR                              =
    // =========================================================================

    public AugustLockComm(AugustService service, BLEComm bleComm, BLEDevice lock) {
        // The service, BLEComm and BLEDevice are kept for the object's lifetime, and every
        // operation is queued on this BLEComm and device pair.
        _service = service;
        _bleComm = bleComm;
        _lock = lock;

        // Initialize handler to run timeout tasks
        this.handler = new Handler(Looper.getMainLooper());
        this.runConnectTimeout = null;

        // Store lock name and ID
        _data.put(NAME, lock.getName());
        _data.put(UUID, lock.getUUID());

        // Zeroed crypto key until an offline key is loaded
        _cryptoKey = new byte[16];
        Arrays.fill(_cryptoKey, (byte)0);

        // Load cached firmware versions
        AugustLockSettings settings = _service.getLockManager().getLockSettings(getName());
        // The cached versions let getFirmwareString and getBLEFirmwareVersion answer before the
        // lock is reached. Fresh replies from the lock overwrite them later.
        if (settings != null) {
            _firmwareString = settings.firmwareVersion;
            _bleFirmwareVersion = settings.firmwareBLEVersion;
        }
    }

    // =========================================================================
    // =                             GENERAL METHODS                           =
    // =========================================================================

    AugustLockProtocol getProtocol() {
        return _proto;
    }

    /** Returns the lock name as recorded by the server, e.g. "Front Door". */
    public String getFriendlyName() {return _data.get(AugustLockComm.NAME); }

    /** Returns the unique lock ID recorded by the server. On Android, this is the same as the BLE UUID. */
    public String getName() {
        return _data.get(AugustLockComm.UUID);
    }

    /** Returns the MAC address of the lock. */
    public String getAddress() {
        return _lock.getAddress();
    }

    /** Returns the firmware version encoded as a String. */
    public String getFirmwareString() {return _firmwareString;}

    /** Returns the BLE firmware version of the connected lock. */
    public String getBLEFirmwareVersion() {return _bleFirmwareVersion;}

    public synchronized AugustLockOta getOTAProcess() {
        return _otaProcess;
    }

    /**
     * Replaces both pending key lists. If the secure session is already up, the first change is
     * sent at once; otherwise runSecureUtilities sends it when the handshake finishes. Non-empty
     * lists also make the next connect choose online mode.
     */
    public synchronized void setOfflineKeysToSynchronize(ArrayList<Map<String, ?>> toAdd, ArrayList<Map<String, ?>> toRemove) {
        _offlineKeysToAdd = toAdd;
        _offlineKeysToRemove = toRemove;
        if (_commState == CommState.SEC_CONNECTED_SECURE) {
            runSecureUtilities();
        }
    }

    /**
     * Only stores the map. Nothing is sent until runModifiedParameters runs, and requestLockStatus
     * calls it on every request.
     */
    public void setModifyParameters(Map<String, Integer> params) {
        _parametersToSet = params;
    }

    public synchronized boolean isOperationPending(BLEOperation op) {
        return _lock.isOperationPending(op);
    }

    /**
     * True only while the device has pending work and the current or last lock operation has
     * priority 2 or more. A non-lock current operation makes getLastOp return null, so the result
     * is false.
     */
    public synchronized boolean isUserOperationPending() {
        AugustLockOperation op = getLastOp();
        return _lock != null && op != null && _lock.pending() && op.priority >= AugustLockComm.PRIORITY_USER_OPERATION;
    }

    /**
     * True when the lock is connected, or when it is available and not in use.
     */
    public synchronized boolean isAvailableAndNotInUse() {
        return _lock != null && ((_lock.isAvailable() && !_lock.isInUse()) || _lock.isConnected());
    }

    public synchronized boolean isAvailable() {
        return _lock != null && _lock.isAvailable();
    }

    /**
     * FINALIZING also counts as active, so the instance stays busy between a lock or unlock reply
     * and the status reply that settles it.
     */
    public synchronized boolean isActive() { return _lock != null && (_lock.pending() || _state == State.FINALIZING); }

    public synchronized boolean isConnected() {
        return _lock != null && _lock.isConnected();
    }

    public synchronized boolean isConnecting() {
        return _lock != null && _lock.isConnecting();
    }

    public synchronized boolean isConnectedSecurely() {
        return _lock != null && _lock.isConnected() && _commState == CommState.SEC_CONNECTED_SECURE;
    }

    public synchronized boolean isAuthorizedToConnect() {
        return _lock != null && _state != State.UNAUTHORIZED && _state != State.UNAUTHORIZED_ERROR;
    }

    public synchronized BLEDevice.BLEDeviceState getDeviceState() {
        return _lock.getState();
    }

    public synchronized State getState() {
        return _state;
    }

    public synchronized void setState(State s) {
        LOG.info("For lock {}, setting state = {}", getName(), s);
        _state = s;
    }

    public synchronized int getBatteryLevel() {
        return _batteryLevel;
    }

    public synchronized int getCurrentAngle() {
        return _currentAngle;
    }

    public synchronized int getAutoRelock() {
        return _autoRelock;
    }

    public synchronized BooleanParam getAudioEnabled() {
        return _bAudioEnabled;
    }

    /**
     * Queues the unlock at background-user priority rather than user priority, so
     * isUserOperationPending does not report it. The operation is returned so the caller can track
     * it.
     */
    public synchronized BLEOperation autoUnlock() {
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.UNLOCK, AugustLockComm.PRIORITY_BACKGROUND_USER_OPERATION, this);
        _proto.augLockCmdUnlock(op._buffer);
        _bleComm.doOperation(_lock, op);

        // Use a short next operation timeout
        op.nextTimeout = 1000;
        return op;
    }

    public synchronized void retryOperation(BLEOperation op) {
        _bleComm.doOperation(_lock, op);
    }

    /**
     * Takes the instance lock around unlockImpl. unlockImpl queues a user-priority UNLOCK and
     * starts the click timer that the lock's reply stops in onOperationAsync.
     */
    public synchronized void openLock() { unlockImpl(); }

    protected void unlockImpl() {
        LOG.info("Sending UNLOCK command to the lock");
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.UNLOCK, AugustLockComm.PRIORITY_USER_OPERATION, this);
        _proto.augLockCmdUnlock(op._buffer);
        _bleComm.doOperation(_lock, op);
        Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CLICK);
    }

    /**
     * Works like unlockImpl but for LOCK, and returns the operation. onOperationStart records it
     * as _lastFinalizingOp, so the following status reply decides whether a success or a failure
     * is reported.
     */
    public synchronized BLEOperation closeLock() {
        LOG.info("Sending LOCK command to the lock");
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.LOCK, AugustLockComm.PRIORITY_USER_OPERATION, this);
        _proto.augLockCmdLock(op._buffer);
        _bleComm.doOperation(_lock, op);
        Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CLICK);
        return op;
    }

    /**
     * Get the current lock state
     */
    public synchronized BLEOperation requestLockStatus(boolean bExtras) {
        // Connect to lock now if it is not connected
        connect();
        // connect does nothing when already connected or connecting, so the status request simply
        // joins the current queue. A new connection first cancels older queued operations and
        // resets per-session values.
        BLEOperation op = requestLockStatusImpl();
        runModifiedParameters();
        if (bExtras == true) {
            runUtilities();
        }
        return op;
    }

    /**
     * Creates a new _parametersModified and queues a SET_PARAM_TO_REPORT for each name the
     * protocol recognises. Confirmations arrive through handleModifiedParameterResponse, which
     * needs this map to exist. A null _parametersToSet does nothing.
     */
    public synchronized void runModifiedParameters() {
        if (_parametersToSet != null) {
            _parametersModified = new HashMap<String, Integer>();
            for (Map.Entry<String, Integer> entry : _parametersToSet.entrySet()) {
                String op = entry.getKey();
                if (AugustLockProtocol.isParamCodeDefined(op)) {
                    byte paramCode = AugustLockProtocol.getParamCode(op);
                    setParameterToReport(paramCode, entry.getValue());
                } else {
                    LOG.error("Undefined operation {}", op);
                }
            }
        }
    }

    /**
     * Queues six background-utility lock requests and one BLE firmware read. Each reply is routed
     * in onOperationAsync by the command and index decoded from the reply, not by the Command
     * label on the operation. This is why the firmware-string request labelled GET_PARAM still
     * reaches the GetStatus branch.
     */
    public synchronized void runUtilities() {
        // Determine how long it takes from the lock to relock
        LOG.info("runUtilities - Getting relock duration");
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.GET_PARAM, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdGetParameter(op._buffer, (byte) 0x28);
        _bleComm.doOperation(_lock, op);

        // Determine the current time on the lock
        LOG.info("runUtilities - Getting status of real-time clock");
        // The reply goes to handleGetLockTime, which may queue a SET_TIME to correct the lock
        // clock.
        op = newLockOp().init(AugustLockOperation.Command.GET_TIME, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdGetStatus(op._buffer, (byte) 0x0A);
        _bleComm.doOperation(_lock, op);

        // Determine battery level
        LOG.info("runUtilities - Getting battery level");
        op = newLockOp().init(AugustLockOperation.Command.GET_BATT, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdGetStatus(op._buffer, (byte) 0x28);
        _bleComm.doOperation(_lock, op);

        // Get 'Audio Enabled' setting
        LOG.info("runUtilities - Getting 'audio enabled' setting");
        op = newLockOp().init(AugustLockOperation.Command.GET_PARAM, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdGetParameter(op._buffer, (byte) 0x38);
        _bleComm.doOperation(_lock, op);

        // Get log events if there is an unread one on the Lock
        LOG.info("runUtilities - Getting number of lock events (unread)");
        // The reply goes to handleGetLockLogEventsCount, which queues one requestLockEvent per
        // unread event.
        op = newLockOp().init(AugustLockOperation.Command.GET_LOCK_EVENT_COUNT, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdGetStatus(op._buffer, (byte) 0x9);
        _bleComm.doOperation(_lock, op);

        // Update BLEFirmwareVersion
        LOG.info("runUtilities - Getting BLE firmware version.");
        // Uses BLEComm's firmware read instead of a lock command. The value comes back in
        // onOperationComplete as a non-lock operation.
        _bleComm.getFirmwareVersion(_lock, this);

        // Update Firmware Git Hash
        LOG.info("runUtilities - Getting Git hash of firmware.");
        op = newLockOp().init(AugustLockOperation.Command.GET_PARAM, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdGetStatus(op._buffer, (byte) 0x29);
        _bleComm.doOperation(_lock, op);
    }

    /**
     * Only online sessions push offline key changes. In offline mode the lists stay untouched
     * until a later online connection.
     */
    protected void runSecureUtilities() {
        if (_bOfflineMode == false) {
            handleNextOfflineKeyUpdate();
        }
    }

    /**
     * Loads the slot and key for an offline handshake. In online mode, or with no stored key, the
     * slot becomes 0 and the key a new 16-byte array. Otherwise the hex string is decoded as it
     * is, so its length sets the key length the AES ciphers receive.
     */
    protected void setOfflineKeyData(byte offset, String hexEncodedOfflineKey) {
        if (_bOfflineMode == false || hexEncodedOfflineKey == null) {
            _bOfflineOffset = 0;
            _cryptoKey = new byte[16];
        } else {
            _bOfflineOffset = offset;
            _cryptoKey = Data.hexToBytes(hexEncodedOfflineKey);
        }
    }

    /**
     * Queues a user-priority status query. Its status index is none of the special cases in
     * onOperationAsync, so the reply reaches handleGetLockStatusResponse through the default
     * branch.
     */
    protected BLEOperation requestLockStatusImpl() {
        LOG.info("Getting state of lock");
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.LOCK_STATUS, AugustLockComm.PRIORITY_USER_OPERATION, this);
        _proto.augLockCmdGetStatus(op._buffer, (byte) 0x02);
        _bleComm.doOperation(_lock, op);
        return op;
    }

    // Parameter setters

    public synchronized BLEOperation setOrientation(int orientation) {
        LOG.info("Setting orientation of lock to be {}", orientation);
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.SET_ORIENTATION, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdSetParameter(op._buffer, (byte) 0x20, orientation);
        _bleComm.doOperation(_lock, op);
        return op;
    }

    public synchronized BLEOperation setParameter(byte param, int value) {
        LOG.info("Setting parameter {}", param);
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.SET_PARAM, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdSetParameter(op._buffer, param, value);
        _bleComm.doOperation(_lock, op);
        return op;
    }

    /**
     * Sends the same request as setParameter but labels it SET_PARAM_TO_REPORT.
     * handleModifiedParameterResponse matches the reply to the server's map by parameter name.
     */
    protected synchronized BLEOperation setParameterToReport(byte param, int value) {
        LOG.info("Setting parameter {}", param);
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.SET_PARAM_TO_REPORT, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdSetParameter(op._buffer, param, value);
        _bleComm.doOperation(_lock, op);
        return op;
    }

    public synchronized BLEOperation setAutoLock(int time, boolean bForceLock) {
        LOG.info("Setting autounlock = {}, forceLock = {}", time, bForceLock);
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.SET_PARAM, AugustLockComm.PRIORITY_USER_OPERATION, this);
        // The duration is packed into both 16-bit halves. For example, time 30 gives (30 << 16) |
        // 30 = 0x001E001E, and the GetParameter reply handler keeps only value & 0xFFFF, so it
        // reads back 30.
        _proto.augLockCmdSetParameter(op._buffer,(byte)0x28,((time<<16) | time));
        _bleComm.doOperation(_lock, op);
        // _autoRelock is set before the lock confirms, so getAutoRelock reports the requested
        // value at once.
        _autoRelock = time;

        // When auto-lock is enabled and a lock is requested, lock right away
        if (time > 0 && bForceLock) {
            closeLock();
        }
        return op;
    }

    public synchronized BLEOperation setAudioEnabled(boolean bAudioEnabled) {
        LOG.info("Setting audioEnabled = {}", bAudioEnabled);
        // Like _autoRelock in setAutoLock, the cached flag changes before the lock replies.
        _bAudioEnabled = (bAudioEnabled ? BooleanParam.TRUE : BooleanParam.FALSE);
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.SET_PARAM, AugustLockComm.PRIORITY_USER_OPERATION, this);
        _proto.augLockCmdSetParameter(op._buffer, (byte)0x38, (bAudioEnabled ? 1 : 0));
        _bleComm.doOperation(_lock, op);
        return op;
    }

    public synchronized BLEOperation calibrateLock() {
        LOG.info("Starting Lock calibration");
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.CALIBRATE, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdCalibrateLock(op._buffer);
        _bleComm.doOperation(_lock, op);
        return op;
    }

    public synchronized BLEOperation getParameterValue(byte param) {
        LOG.info("Getting value of parameter {}", param);
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.GET_PARAM, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdGetParameter(op._buffer, param);
        _bleComm.doOperation(_lock, op);
        return op;
    }

    public synchronized BLEOperation getStatusValue(byte param) {
        LOG.info("Setting status parameter {}", param);
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.GET_STATUS, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        _proto.augLockCmdGetStatus(op._buffer, param);
        _bleComm.doOperation(_lock, op);
        return op;
    }

    // Add a given hex encoded crypto key to the slot corresponding to 'offset'.
    public synchronized BLEOperation updateOfflineKey(byte offset, String offlineKeyHex, boolean bDelete) {
        AugustLockOperation op;
        // In offline mode this throws IllegalStateException before any operation is queued.
        if (_bOfflineMode) {
            throw new IllegalStateException("An offline key cannot be set while in offline mode.");
        }
        // Adding a key takes three secure operations: lower bytes, upper bytes, then a commit that
        // carries the slot. Deleting takes one. Each gets nextTimeout 1000, and the returned
        // operation is the last one queued, either the commit or the delete.
        if (bDelete == false) {
            // The key goes into a 16-byte buffer. A shorter key leaves trailing zero bytes, and a
            // longer one makes put throw BufferOverflowException.
            ByteBuffer offlineKeyBytes = ByteBuffer.allocate(16);
            offlineKeyBytes.put(Data.hexToBytes(offlineKeyHex));
            op = newLockOp().initSecure(AugustLockOperation.Command.SET_LOW_KIV, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
            _proto.augLockCmdSecurityWriteLowerHandshakeKeyBytes(op._buffer, offlineKeyBytes);
            _bleComm.doOperation(_lock, op);
            op.nextTimeout = 1000;

            op = newLockOp().initSecure(AugustLockOperation.Command.SET_HIGH_KIV, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
            _proto.augLockCmdSecurityWriteUpperHandshakeKeyBytes(op._buffer, offlineKeyBytes);
            _bleComm.doOperation(_lock, op);
            op.nextTimeout = 1000;

            op = newLockOp().initSecure(AugustLockOperation.Command.COMMIT_KIV, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
            _proto.augLockCmdSecurityCommitHandshakeKey(op._buffer, offlineKeyBytes, offset);
            _bleComm.doOperation(_lock, op);
            op.nextTimeout = 1000;
        } else {
            op = newLockOp().initSecure(AugustLockOperation.Command.DELETE_KIV, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
            _proto.augLockCmdSecurityDeleteHandshakeKey(op._buffer, offset);
            _bleComm.doOperation(_lock, op);
            op.nextTimeout = 1000;
        }
        return op;
    }

    /**
     * Asks for one event. handleGetLockLogEventsCount calls this once per unread event, and the
     * sub-packets of each reply are gathered in _compositeResponse.
     */
    protected void requestLockEvent() {
        LOG.info("Getting lock events");
        AugustLockOperation op = newLockOp().init(AugustLockOperation.Command.GET_LOCK_EVENTS, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
        op.nextTimeout = LOCK_EVENT_TIMEOUT;
        _proto.augLockCmdGetLockEvent(op._buffer);
        _bleComm.doOperation(_lock, op);
    }

    protected synchronized void connect() {
        // Only starts work when no link exists or is forming, so repeated calls during a session
        // are harmless.
        if (!_lock.isConnected() && !_lock.isConnecting()) {
            Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION);
            Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_BLE_CONNECTION);
            // Queued operations from an earlier session are cancelled before reconnecting.
            // Commands queued after this point run on the new connection.
            _bleComm.cancelOperations(_lock);
            _bleComm.connectDevice(_lock);
            _commState = CommState.NOT_CONNECTED;
            _state = State.CONNECTING;
            _reconnectTimeout = 0;

            AugustLockSettings settings = _service.getLockManager().getLockSettings(getName());
            DebugSettings debugSettings = App.getSettings().loadDebugSettings();
            // Offline mode is forced by the debug flag. Otherwise it is chosen when a stored
            // offline key exists and no key changes are pending, because pushing changes needs the
            // online path. For example, a stored key plus one pending removal gives online mode.
            _bOfflineMode = debugSettings.forceOfflineMode ||
                    (settings != null &&
                     settings.offlineKey != null &&
                     (_offlineKeysToAdd == null || _offlineKeysToAdd.size() == 0) &&
                     (_offlineKeysToRemove == null || _offlineKeysToRemove.size() == 0));
            if (settings != null) {
                setOfflineKeyData(settings.offlineKeyOffset, settings.offlineKey);
            } else {
                setOfflineKeyData((byte) 0, null);
            }
            // Clears battery, audio and relock values so readings from a previous session are not
            // reported.
            resetValues();

            LOG.info("Connecting to lock {}", _lock.getUUID());
            // The old task is removed first, so re-arming never leaves two timeout tasks posted.
            resetTimeoutTask();
            this.runConnectTimeout = new Runnable() {
                public void run() {
                    onConnectionTimeout();
                }
            };
            this.handler.postDelayed(this.runConnectTimeout, AugustLockComm.OPERATION_TIMEOUT);
        }
    }

    void resetTimeoutTask() {
        if (this.runConnectTimeout != null) this.handler.removeCallbacks(this.runConnectTimeout);
        this.runConnectTimeout = null;
    }

    protected synchronized void disconnect() {
        LOG.info("Disconnecting from lock {}.  This will clear any pending commands", _lock.getUUID());
        resetTimeoutTask();

        // A secure session first queues a terminate command at priority 255. The BLE disconnect is
        // then posted to the main looper with delay 0, so it runs after the current message rather
        // than inside this call. Without a secure session the link drops at once.
        if (this.isConnectedSecurely()) {
            LOG.info("Disconnecting from lock {}.  This will clear any pending commands", _lock.getUUID());
            AugustLockOperation op = newLockOp().initSecure(AugustLockOperation.Command.DISCONNECT, 255, this);
            _disconnectOp = op;
            _proto.augLockCmdSecurityTerminate(op._buffer);
            _bleComm.doOperation(_lock, op);

            this.handler.postDelayed(new Runnable() {
                public void run() {
                    // The posted task takes the same monitor, so its body cannot run while another
                    // synchronized method of this instance holds it.
                    synchronized (AugustLockComm.this) {
                        LOG.info("Disconnect phone client from BLE");
                        _bleComm.disconnectDevice(_lock);
                        _state = State.DISCONNECTED;
                    }
                }
            }, 0);
        } else {
            _bleComm.disconnectDevice(_lock);
            _state = State.DISCONNECTED;
            LOG.debug("Disconnecting from lock :" + _lock.getUUID() + " and clearing pending commands.");
        }

        // resetValues runs at once in both branches, even though in the secure branch _state only
        // becomes DISCONNECTED later, in the posted task.
        resetValues();
    }

    /**
     * The plain and secure variants differ only in the cipher used. onOperationStart chooses
     * between them for sends, and onOperationAsync chooses by the characteristic the notification
     * came on.
     */
    protected void encrypt(AugustLockOperation op) {
        op.encrypt(_encryptor);
    }

    protected void encryptSecure(AugustLockOperation op) { op.encrypt(_encryptorSecure); }

    protected void decrypt(AugustLockResponse resp) {
        resp.decrypt(_decryptor);
    }

    protected void decryptSecure(AugustLockResponse resp) {
        resp.decrypt(_decryptorSecure);
    }

    // =========================================================================
    // =                            CALLBACK HANDLERS                          =
    // =========================================================================

    @KeepName public synchronized void _forceDisconnect() {
        // Reached through the _forceDisconnect Callback. It drops the link without the terminate
        // command or the state changes that disconnect makes; those fields change only when
        // onDisconnectDevice is reported.
        LOG.info("forceDisconnect");
        _bleComm.disconnectDevice(_lock);
    }

    // =========================================================================
    // =                             HELPER METHODS                            =
    // =========================================================================

    protected synchronized AugustLockOperation getLastOp() {
        // Prefers the operation BLEComm is running now and falls back to the last one started. Any
        // non-lock operation yields null, which callers check before use.
        BLEOperation op = _bleComm.getCurrentOperation(_lock);
        if (op == null) {
            op = _lastOp;
        }

        return (op instanceof AugustLockOperation) ? (AugustLockOperation) op : null;
    }

    protected ByteBuffer _prepareCommandBuffer() {
        return ByteBuffer.allocate(18);
    }

    protected AugustLockOperation newLockOp() {
        return new AugustLockOperation(this);
    }

    // =========================================================================
    // =                         BLE DEVICE EVENT HANDLERS                     =
    // =========================================================================

    @Override
    public void onConnectDevice(BLEDevice device) {
        // Cancels the connection timeout and starts the handshake only for this lock and only from
        // NOT_CONNECTED. A repeated connect report therefore does not generate new handshake keys
        // in the middle of an exchange.
        resetTimeoutTask();
        super.onConnectDevice(device);
        if (device == _lock && _commState == CommState.NOT_CONNECTED) {
            _commState = CommState.SEC_CONNECTED_INSECURE;
            _connectionErrors = 0;
            initSecureComm(true);
            Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_BLE_CONNECTION);
        }
    }

    /** A new device is found. */
    @Override
    public void onDeviceFound(BLEDevice device) {
        super.onDeviceFound(device);
        if (device == _lock) {
            Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_SCAN);
        }
    }

	/** Disconnected from device. */
	@Override
    synchronized public void onDisconnectDevice(BLEDevice device) {
        // Resetting _commState here forces the full handshake on the next connection, and queued
        // operations for this lock are cancelled.
        if (device == _lock) {
            _commState = CommState.NOT_CONNECTED;
            _state = State.DISCONNECTED;
            _autoRelock = -1;
            _bleComm.cancelOperations(_lock);
        }
	}

    /** An operation started. */
    @Override
    synchronized public void onOperationStart(BLEDevice device, BLEOperation op) {
        super.onOperationStart(device, op);

        if (op instanceof AugustLockOperation) {
            // Operations built without a target get the service and characteristic from the column
            // chosen in beginSecureConnection. Secure operations go to the secure write
            // characteristic.
            if (op.service == null) {
                op.service = BLE_COMMAND_SERVICE[_serviceCompatIndex];
            }

            if (op.uuid == null) {
                op.uuid = ((AugustLockOperation)op)._bSecure ? BLE_COMMAND_SECURE_WRITE_CHARACTERISTIC[_serviceCompatIndex] : BLE_COMMAND_WRITE_CHARACTERISTIC[_serviceCompatIndex];
            }

            _lastOp = (AugustLockOperation) op;

            LOG.info("Sending August BLE operation {}", ((AugustLockOperation) op)._command);

            AugustLockOperation augOp = (AugustLockOperation)op;

            // Nothing is encrypted here before SEC_CONNECTED_SECURE. The handshake operations were
            // already encrypted where they were built, in initSecureComm and initSecurityRequest,
            // or carry the server's packet as it was received.
            if (_commState == CommState.SEC_CONNECTED_SECURE) {
                if (op.uuid.equals(BLE_COMMAND_SECURE_WRITE_CHARACTERISTIC[_serviceCompatIndex])) {
                    encryptSecure(augOp);
                } else {
                    encrypt(augOp);
                }
            }

            // Timed connection analytic events
            switch (augOp._command) {
                // Lock and unlock sends become _lastFinalizingOp, so handleGetLockStatusResponse
                // can judge the outcome from the status that follows.
                case UNLOCK:
                case SECURE_UNLOCK_2:
                case LOCK: {
                    _lastFinalizingOp = augOp;
                    Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_OPERATE_COMM);
                    break;
                }
                case LOCK_STATUS: {
                    Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_STATE_COMM);
                    break;
                }
                default: {
                    break;
                }
            }
        }

    }

    /** An operation has completed. */
    @Override
    synchronized public void onOperationComplete(BLEDevice device, BLEOperation op, int status) {
        super.onOperationComplete(device, op, status);
        resetTimeoutTask();

        // Status 1 is treated as success. Any other status resends the same operation object.
        if (status == 1) {
            if (op instanceof AugustLockOperation && device == _lock) {
                AugustLockOperation augOp = (AugustLockOperation)op;
                // An operation is unstalled only after both its write has completed and its
                // notification has arrived. This path handles the case where the notification came
                // first; onOperationAsync handles the case where the write finished first.
                if (augOp._fullyComplete) {
                    _bleComm.unstall(_lock, augOp);
                }
                if (_otaProcess != null) {
                    _otaProcess.onOperationComplete(device, op, status);
                }
            } else {
                // A completed non-lock operation on this characteristic is the firmware read
                // queued by runUtilities. Its raw bytes are read as text and trimmed.
                if (op.uuid != null && op.uuid.equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                    _bleFirmwareVersion = new String(op.data).trim();
                    LOG.debug("_bleFirmwareVersion:{}", _bleFirmwareVersion);
                }
            }

            if (op instanceof AugustLockOperation) {
                LOG.debug("Completed lock operation {}", ((AugustLockOperation)op)._command);
                // Finishing the commit write of an offline key ends the session through
                // disconnect.
                if (((AugustLockOperation)op)._command == AugustLockOperation.Command.COMMIT_KIV) {
                    disconnect();
                }
            } else {
                LOG.debug("Completed lock operation {}", op.operation);
            }
        } else {
            if (op instanceof AugustLockOperation) {
                LOG.warn("Operation error, resending {}", ((AugustLockOperation)op)._command.name());
            } else {
                LOG.warn("Operation error, resending {}", op.operation);
            }

            // Resend with top priority once the secure connection is established.
            if (isConnectedSecurely()) {
                op.priority = 255;
            }

            _bleComm.doOperation(_lock, op);
        }
    }

    /** An error has occurred. */
    @Override
    public void onOperationError(BLEDevice device, BLEOperation op, Exception e) {
        // Only lock operations count toward _connectionErrors and the error analytics.
        super.onOperationError(device, op, e);

        if (op instanceof AugustLockOperation) {
            _connectionErrors++;
            Analytics.logEvent(Analytics.Action.COUNT_LOCK_CONNECTION_ERRORS);
        }
    }

    /** An unsolicited notification was received. */
    @Override
    synchronized public void onOperationAsync(BLEDevice device, String uuid, byte[] data) {
        // Notifications are ignored unless the lock is connected. Before dispatch, the current or
        // last lock operation is marked _fullyComplete, and it is unstalled if its write has
        // already completed.
        if (_lock.isConnected()) {
            AugustLockResponse resp = new AugustLockResponse(this).init(data);
            LOG.debug("Next BLE operation (pre): " + _bleComm.peekNextOperation(_lock));
            LOG.debug("Receiving August operation... ");

            AugustLockOperation op = getLastOp();
            if (op != null) {
                op._fullyComplete = true;
                if (op.complete) {
                    _bleComm.unstall(_lock, op);
                }
            }

            try {
                if (uuid.equals(BLE_COMMAND_READ_CHARACTERISTIC[_serviceCompatIndex])) {
                    decrypt(resp);

                    String command = AugustLockProtocol.whichCommand(resp._buffer);
                    int magic = AugustLockProtocol.getMagic(resp._buffer);

                    LOG.info("Got response for {} with magic byte = {}", command, magic);

                    // A missing command or a magic value of 0xAA skips all handling, and _state
                    // stays as it was.
                    if (command == null || magic == 0xAA) {
                        // error!
                    } else if (command.equals("AUG_CMD_GetStatus")){
                        // The status index in the reply picks the handler. Any index not listed is
                        // treated as a lock-status reply and also ends the status timers.
                        switch(AugustLockProtocol.getStatusIndex(resp._buffer)) {
                            case 0x0A: { // compute lock time offset
                                handleGetLockTime(op, resp);
                                break;
                            }
                            case 0x09: { // GET_LOCK_EVENT_COUNT
                                handleGetLockLogEventsCount(op, resp);
                                break;
                            }
                            case 0x03: {
                                handleGetLockCurrentAngle(op, resp);
                                break;
                            }
                            case 0x29: { // GET_LOCK_FIRMWARE_STRING
                                handleGetLockFirmwareString(op, resp);
                                break;
                            }
                            case 0x28: { // get battery level
                                handleGetLockBatteryLevel(op, resp);
                                break;
                            }
                            case 0x2C: { // GET_ARM_FIRMWARE_STRING
                                handleGetLockArmFirmwareString(op, resp);
                                break;
                            }
                            default: { // All other GetStatus calls call back here
                                Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_STATE_COMM);
                                Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_STATE);
                                handleGetLockStatusResponse(op, resp);
                                break;
                            }
                        }
                    } else if (command.equals("AUG_CMD_Unlock") || command.equals("AUG_CMD_Lock")) {
                        // Lock and unlock replies only set FINALIZING. The real state and the
                        // success flag come from the next status reply.
                        _state = State.FINALIZING;
                        Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_STATE);
                        Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_USER);
                        Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CLICK);
                        Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_OPERATE_COMM);
                        Analytics.endTimedEvent(Analytics.Action.TIME_OPERATE_USER);
                    } else if (command.equals("AUG_CMD_SetParameter")) {
                        if (op != null) {
                            // A reply to INIT_LOCK_2 marks the lock INITIALIZED. A reply for
                            // parameter index 0x78 goes to the OTA process, which must already
                            // exist at that point.
                            if (op._command == AugustLockOperation.Command.INIT_LOCK_2) {
                                _state = State.INITIALIZED;
                            } else if (AugustLockProtocol.getParamIndex(resp._buffer) == 0x78) {
                                _otaProcess.handleProgramUpdate(null);
                            }
                        }

                        // Every SetParameter reply is also checked against the server's pending
                        // parameter map, whatever it was sent for.
                        handleModifiedParameterResponse(op, resp);
                    } else if (command.equals("AUG_CMD_GetParameter")) {
                        if (op != null) {
                            // The value is stored on the operation, and the parameter index
                            // decides which cached field it updates.
                            op._value = AugustLockProtocol.getParamValue(resp._buffer);
                        }

                        switch (AugustLockProtocol.getParamIndex(resp._buffer)) {
                            case 0x28: { // relock duration
                                // Keeps only the low 16 bits, matching the packing in setAutoLock.
                                _autoRelock = (int)(op._value & 0xFFFF);
                                break;
                            }
                            case 0x38: { // get audio enabled mode
                                _bAudioEnabled = (op._value != 0) ? BooleanParam.TRUE : BooleanParam.FALSE;
                            }
                            default: {
                                LOG.warn("Unexpected response to GetParameter");
                                break;
                            }
                        }
                    } else if (command.equals("AUG_CMD_GetLockEvent")) {
                        // Index 0 starts a new event and clears earlier packets. When the protocol
                        // marks the last sub-event, the whole map is sent to the server. For
                        // example, packets 0, 1 and 2, with the last flag on 2, are uploaded
                        // together as LockEventPacket0 to LockEventPacket2.
                        Map dict = AugustLockProtocol.decodePacket(resp._buffer);
                        int index = AugustLockProtocol.getIndex(resp._buffer);
                        if (index == 0) _compositeResponse.clear();
                        _compositeResponse.put("LockEventPacket" + index, dict);
                        if (AugustLockProtocol.isLastLockSubEvent(resp._buffer)) {
                            App.getApi().addLockLogEvent(getName(), _compositeResponse);
                            LOG.debug("LockEventPacket0 opCode = " + _compositeResponse.get("LockEventPacket0").get("opCode"));
                            LOG.debug("LockEventPacket0 currentLockState = " + _compositeResponse.get("LockEventPacket0").get("currentLockState"));
                        }
                    } else if (_otaProcess != null){
                        _otaProcess.onLockResonse(resp);
                    }
                    LOG.debug("Lock " + _lock.getUUID() + " state: " + _state);
                } else if (uuid.equals(BLE_COMMAND_SECURE_READ_CHARACTERISTIC[_serviceCompatIndex])) {
                    // Secure-characteristic data is decrypted and its checksum checked in every
                    // case except the first reply of an online handshake. That reply is forwarded
                    // to the server as it was received.
                    if (_bOfflineMode || _commState != CommState.SEC_CONNECTED_INSECURE) {
                        decryptSecure(resp);
                        if (resp.validateSecurityChecksum() == false){
                            // remove the offline key if loaded.

                            if (_bOfflineMode) {
                                AugustLockSettings settings = _service.getLockManager().getLockSettings(getName());
                                settings.offlineKey = null;
                                settings.offlineKeyOffset = 0;
                                _service.getLockManager().commitLockSettings(getName());
                            }
                            LOG.debug("disconnecting from lock {} because of a security handshake failure", getName());
                            this.disconnect();
                            // The exception only carries a stage-specific message to the catch at
                            // the end of this method, which logs it. Teardown has already started
                            // through disconnect.
                            switch (_commState) {
                                case SEC_CONNECTED_INSECURE: {
                                    throw new Exception("Failed security checksum validation on SEC_LOCK_TO_MOBILE_KEY_EXCHANGE");
                                }
                                case SEC_CONNECTED_INSECURE_KEY: {
                                    throw new Exception("Failed security checksum validation on SEC_INITIALIZATION_RESPONSE");
                                }
                                default: {
                                    throw new Exception("Failed security checksum validation");
                                }
                            }
                        } else {
                            LOG.info("=============Passed security check validation. Counter:" + op.getCounter() + " Command:" + op._command.name());
                        }
                    }
                    // Handshake replies are read as little-endian from position 0.
                    // finalizeSecureComm relies on this when it reads the challenge ints through
                    // asIntBuffer.
                    resp._buffer.order(ByteOrder.LITTLE_ENDIAN);
                    resp._buffer.position(0);

                    switch(_commState) {
                        case SEC_CONNECTED_INSECURE: {
                            LOG.debug(" ..." + AugustLockOperation.Command.SEC_LOCK_TO_MOBILE_KEY_EXCHANGE);
                            _commState = CommState.SEC_CONNECTED_INSECURE_KEY;
                            finalizeSecureComm(resp._buffer);
                            break;
                        }
                        // The second reply completes the handshake. All four ciphers are rebuilt
                        // from the session key, and only now do pending offline key changes start.
                        case SEC_CONNECTED_INSECURE_KEY: {
                            LOG.debug(" ..." + AugustLockOperation.Command.SEC_INITIALIZATION_COMMAND);
                            _commState = CommState.SEC_CONNECTED_SECURE;
                            _encryptor = initEncryptCipher(_sessionKey, ZERO_BYTES);
                            _decryptor = initDecryptCipher(_sessionKey, ZERO_BYTES);
                            _encryptorSecure = initEncryptCipher(_sessionKey, ZERO_BYTES);
                            _decryptorSecure = initDecryptCipher(_sessionKey, ZERO_BYTES);

                            runSecureUtilities();

                            Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_COMM_2);
                            Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION);
                            Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_STATE);
                            break;
                        }
                        case SEC_CONNECTED_SECURE: {
                            String command = AugustLockProtocol.whichSecurityCommand(resp._buffer);

                            // In a secure session, the secure replies handled are the commit or
                            // blank responses of offline key changes. Each one advances the key
                            // queue.
                            if (command != null && (command.equals("AUG_CMD_SetKeyCommitBytes") || command.equals("AUG_CMD_SetKeyBlankBytes"))) {
                                handleOfflineKeyCommitResponse();
                            } else {
                                LOG.warn("unknown security command received!");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOG.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Clears the values the lock reports in each session. _currentAngle, _state and the firmware
     * strings are left as they are.
     */
    protected void resetValues() {
        _batteryLevel = 0;
        _bAudioEnabled = BooleanParam.UNINITIALIZED;
        _autoRelock = -1;
    }

    // =========================================================================
    // =                              COMMAND HANDLERS                         =
    // =========================================================================
    protected void handleGetLockStatusResponse(AugustLockOperation op, AugustLockResponse resp) {
        try {
            String status = AugustLockProtocol.getLockStatus(resp._buffer);
            if (status != null) {
                LOG.info("Lock status update: {}", status);

                // isFinalizing is captured before the mapping below overwrites _state.
                boolean isFinalizing = (_state == State.FINALIZING);

                if (status.equals("kAugLockState_Unlocked")) {
                    _state = State.OPENED;
                } else if (status.equals("kAugLockState_Unlocking")) {
                    _state = State.OPENING;
                } else if (status.equals("kAugLockState_Locked")) {
                    _state = State.CLOSED;
                } else if (status.equals("kAugLockState_Locking")) {
                    _state = State.CLOSING;
                } else if (!isFinalizing) {
                    _state = State.UNDETERMINED;
                }

                // For example, after a LOCK, a Locked reply gives CLOSED and reports lock/success,
                // and an Unlocked reply gives OPENED and reports lock/failure. A Locking reply
                // gives CLOSING and sends no report from this reply.
                if (op != null && isFinalizing && _lastFinalizingOp != null) {
                    boolean bSuccess = false;
                    String updateCommand = "";

                    switch (_lastFinalizingOp._command) {
                        case UNLOCK:
                        case SECURE_UNLOCK_2: {
                            bSuccess = (_state == State.OPENED || _state == State.OPENING);
                            updateCommand = "unlock";
                            break;
                        }
                        case LOCK: {
                            bSuccess = (_state == State.CLOSED || _state == State.CLOSING);
                            updateCommand = "lock";
                            break;
                        }
                        default: {
                            LOG.warn("Unhandled command {} inside handleGetLockStateResponse", _lastFinalizingOp._command);
                        }
                    }

                    if (_state == State.CLOSED || _state == State.OPENED) {
                        // The server event time is in seconds since the epoch.
                        long timestamp = System.currentTimeMillis() / 1000;
                        App.getApi().addLockStatusEvent(getName(), updateCommand, bSuccess, false, timestamp);
                    }
                }
            }

            // If the status operation has stall set, a queued LOCK or UNLOCK that would only
            // repeat the state just reported makes this call cancelOperations on the lock's queue.
            // An example is a LOCK queued while the state is CLOSED or CLOSING.
            if (op != null && op.stall) {
                BLEOperation nextOp = _bleComm.peekNextOperation(_lock);
                if (nextOp != null && nextOp instanceof AugustLockOperation) {
                    AugustLockOperation nextLockOp = (AugustLockOperation)nextOp;
                    switch (nextLockOp._command) {
                        case LOCK: {
                            if (_state == State.CLOSED || _state == State.CLOSING) {
                                _bleComm.cancelOperations(_lock);
                            }
                            break;
                        }
                        case UNLOCK: {
                            if (_state == State.OPENED || _state == State.OPENING) {
                                _bleComm.cancelOperations(_lock);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LOG.error("Failed to handle GetLockState response with exception {}", e);
        }
    }

    protected void handleGetLockLogEventsCount(AugustLockOperation op, AugustLockResponse resp) {
        // Counts at or below zero queue nothing. For example, 7 unread events queue 7 requests,
        // and 120 queue 50.
        long eventCount = Math.min(50, AugustLockProtocol.getStatusValue(resp._buffer)); // Cap the number of events requested.
        LOG.info("LockEvent count = {}", eventCount);

        while (eventCount-- > 0) {
            this.requestLockEvent();
        }
    }

    protected void handleGetLockTime(AugustLockOperation op, AugustLockResponse resp) {
        // Values below 1,000,000 are treated as an unset clock. Otherwise isTimeAccurate allows up
        // to MAX_TIME_TOLERANCE seconds either way. For example, a lock at 5,000,000 against a
        // phone at 5,000,090 is 90 s off and is reset, while 5,000,030 is kept.
        long lockTime = AugustLockProtocol.getStatusValue(resp._buffer);
        long secs = System.currentTimeMillis() / 1000;

        // Reset the lock clock when it looks unset or is off by too much.
        if (lockTime < 1000000 || !isTimeAccurate(lockTime, secs)) {
            // Set the lock time to the current time!
            AugustLockOperation operation = newLockOp().init(AugustLockOperation.Command.SET_TIME, AugustLockComm.PRIORITY_BACKGROUND_UTILITY_OPERATION, this);
            _proto.augLockCmdSetRTC(operation._buffer, secs);
            _bleComm.doOperation(_lock, operation);

            // The server receives both times: the phone time in milliseconds and the lock time in
            // seconds, as read. A failure is only logged, in onLockEventResult.
            App.getApi().updateLockTime(getName(), secs * 1000, lockTime, onLockEventResult).continueOnFailure = true;
        }
    }

    protected void handleGetLockBatteryLevel(AugustLockOperation op, AugustLockResponse resp) {
        // Stored as the raw status value, with no scaling.
        _batteryLevel = (int)AugustLockProtocol.getStatusValue(resp._buffer);
        LOG.info("Battery level = {}", _batteryLevel);
    }

    protected void handleGetLockCurrentAngle(AugustLockOperation op, AugustLockResponse resp) {
        _currentAngle = (int)AugustLockProtocol.getStatusValue(resp._buffer);
        LOG.info("Current angle of lock = {}", this._currentAngle);
    }

    protected void handleGetLockFirmwareString(AugustLockOperation op, AugustLockResponse resp) {
        // The raw value is shown as lowercase hex without leading zeros; for example, 0x0A1B
        // becomes "a1b".
        _firmwareString = Long.toHexString(AugustLockProtocol.getStatusValueAsPositive(resp._buffer));
        LOG.info("Lock firmware version = {}", _firmwareString);

        LOG.info("runUtilities -- Getting ARM firmware version.");
        // The ARM firmware request is queued from here, so handleGetLockArmFirmwareString already
        // has the main firmware string when it builds the update query.
        AugustLockOperation operation = newLockOp().init(AugustLockOperation.Command.GET_PARAM, AugustLockComm.PRIORITY_BACKGROUND_USER_OPERATION, this);
        _proto.augLockCmdGetStatus(operation._buffer, (byte)0x2C);
        _bleComm.doOperation(_lock, operation);

        _service.getLockManager().commitLockSettings(getName());
    }

    /**
     * The last step of the version chain started by runUtilities. It copies all three versions
     * into the lock settings and commits them. With no settings, nothing is stored and no update
     * check runs.
     */
    protected void handleGetLockArmFirmwareString(AugustLockOperation op, AugustLockResponse resp) {
        _armFirmwareVersion = AugustLockProtocol.getLockArmFirmwareString(resp._buffer);
        LOG.info("Lock arm firmware version = {}", _armFirmwareVersion);

        // Request a software update check from the server if it's been a while...
        AugustLockSettings settings = _service.getLockManager().getLockSettings(getName());
        if (settings != null) {
            settings.firmwareVersion = _firmwareString;
            settings.firmwareBLEVersion = _bleFirmwareVersion;
            settings.armFirmwareVerion = _armFirmwareVersion;
            long lastTime;
            try {
                // A missing or unparsable timestamp becomes 0, which forces a check.
                lastTime = Long.parseLong(settings.firmwareLastUpdate);
            } catch (NumberFormatException e) {
                lastTime = 0;
            }

            // Checks at most once an hour (1000 * 60 * 60 = 3,600,000 ms). The time is stored when
            // the request is sent, not when it succeeds.
            if ((System.currentTimeMillis() - lastTime) > 1000 * 60 * 60) {
                // The server receives the main, ARM and BLE versions in that order, joined with
                // hyphens.
                String allVersions = _firmwareString + "-" + _armFirmwareVersion + "-" + _bleFirmwareVersion;
                LOG.debug("Query server for software update. All versions: {}", allVersions);

                App.getApi().getLockUpdates(getName(), allVersions, onFirmwareUpdateCheck).continueOnFailure = true;
                settings.firmwareLastUpdate = String.valueOf(System.currentTimeMillis());
            }
            _service.getLockManager().commitLockSettings(getName());
        }
    }

    protected void handleModifiedParameterResponse(AugustLockOperation op, AugustLockResponse resp) {
        String paramName = AugustLockProtocol.getParamString((byte) AugustLockProtocol.getParamIndex(resp._buffer));
        // Replies for parameters not in the server map are ignored. When the last pending one is
        // confirmed, the collected map is sent once, with no callback. This relies on
        // runModifiedParameters having created _parametersModified.
        if (_parametersToSet != null && _parametersToSet.containsKey(paramName)) {
           int value = _parametersToSet.remove(paramName);
            LOG.debug("Server specified parameter {} was set to {}", paramName, value);
           _parametersModified.put(paramName, value);

            if (_parametersToSet.size() == 0) {
                LOG.debug("All server specified parameters were set.");
                App.getApi().updateModifiedLockParameters(getName(), _parametersModified, null).continueOnFailure = true;
            }
        }
    }

    /**
     * Sends the head of the removal list if there is one, otherwise the head of the addition list,
     * without removing it. The commit reply removes it and calls back here, so only one key change
     * is in progress at a time.
     */
    protected void handleNextOfflineKeyUpdate() {
        boolean bDelete = false;
        Map<String, ?> keyInfo = null;
        if (_offlineKeysToRemove != null && _offlineKeysToRemove.size() > 0) {
            keyInfo = _offlineKeysToRemove.get(0);
            bDelete = true;
        } else if (_offlineKeysToAdd != null && _offlineKeysToAdd.size() > 0) {
            keyInfo = _offlineKeysToAdd.get(0);
        }

        if (keyInfo != null) {
            // Expects slot as an Integer and key as a hex String. The key is passed for deletions
            // too, where updateOfflineKey does not use it.
            int index = (Integer)keyInfo.get("slot");
            String key = (String)keyInfo.get("key");

            updateOfflineKey((byte)index, key, bDelete);
        }
    }

    protected void handleOfflineKeyCommitResponse() {
        String opAction;
        Map<String, ?> toUpdate = null;

        opAction = null;
        // Uses the same list order as handleNextOfflineKeyUpdate, so the entry removed is the one
        // that was just sent.
        if (_offlineKeysToRemove != null && _offlineKeysToRemove.size() > 0) {
            toUpdate = _offlineKeysToRemove.remove(0);
            opAction = "deleted";
        } else if (_offlineKeysToAdd != null && _offlineKeysToAdd.size() > 0) {
            toUpdate = _offlineKeysToAdd.remove(0);
            opAction = "loaded";
        }

        if (toUpdate != null) {
            String userId = (String)toUpdate.get("UserID");
            String key = (String)toUpdate.get("key");
            Integer slot = (Integer)toUpdate.get("slot");

            // Save the new key in AugustLockSettings if it is for this user.
            if (userId != null && userId.equals(_service.getUserAccount().get("UserID"))) {
                AugustLockSettings settings = _service.getLockManager().getLockSettings(getName());
                settings.offlineKeyOffset = slot.byteValue();
                settings.offlineKey = key;
                _service.getLockManager().commitLockSettings(getName());
            }

            App.getApi().updateOfflineKeyStatus(getName(), opAction, toUpdate, this.onOfflineKeyStatusResult);
        }

        // Continue with the next offline key update, if any.
        handleNextOfflineKeyUpdate();
    }

    // =========================================================================
    // =                                 HELPERS                               =
    // =========================================================================
    protected boolean isTimeAccurate(long lockTime, long secs) {
        // Positive means the lock is ahead and negative means it is behind. The check is
        // symmetric, so 60 s either way passes.
        long errorSecs = lockTime - secs;
        LOG.info("Lock time is off by {}", errorSecs);
        return (Math.abs(errorSecs) <= MAX_TIME_TOLERANCE);
    }

    // =========================================================================
    // =                                 TIMER CALLBACKS                       =
    // =========================================================================

    @KeepName synchronized public void onConnectionTimeout() {
        // Only give up while the connection attempt is still in progress.
        if (this._lock.isConnecting()) {
            LOG.info("Connection timed out");
            this.disconnect();
        }
    }

    @KeepName synchronized public void onOperationTimeout(BLEOperation op) {
        // Returns at once for a completed operation, one no longer pending, or a disconnected
        // lock. Otherwise it only logs the id and operation.
        if ((op.isComplete()) || !(this._lock.isOperationPending(op)) || !(this._lock.isConnected())) return;
        if (op != null) {
            LOG.info("Operation timed out [id: " + op.id + ", op: " + op.operation + "]");
        }
    }

    // =========================================================================
    // =                               Cipher Creation                         =
    // =========================================================================

    @KeepName public synchronized void onOfflineKeyStatusResult(AugustApi.Response rsp) {
    }

    /**
     * Builds AES-CBC without padding, so data passed to it must be whole 16-byte blocks. On
     * failure it logs and returns null if getInstance failed, or a Cipher that was never
     * initialised if only init failed.
     */
    protected Cipher initEncryptCipher(byte[] key, byte[] ivBytes) {
        Cipher cc = null;
        try {
            cc = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            cc.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        } catch(Exception e) {
            LOG.warn("Operation error, encryption invalid", new Exception());
        }
        return cc;
    }

    protected Cipher initDecryptCipher(byte[] key, byte[] ivBytes) {
        Cipher cc = null;
        try {
            cc = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            cc.init(Cipher.DECRYPT_MODE, secretKey, iv);
        } catch(Exception e) {
            LOG.warn("Operation error, decryption invalid", new Exception());
        }
        return cc;
    }

    // =========================================================================
    // =                             ECDH/AES CONNECTION                       =
    // =========================================================================

    protected void initSecureComm(boolean bGenerateKeys) {
        if (bGenerateKeys) {
            Arrays.fill(_handshakeKeys, 0);
            generateHandshakeKeys();
        }
        // beginSecureConnection queues the handshake operations in a held state before either path
        // fills them.
        this.beginSecureConnection();

        if (_bOfflineMode == false) {
            // Online, only handshake keys 0 and 1 go to the server. Its reply packet fills
            // _handshakeOp in onBeginSecureConnectionResult.
            beginSecureConnectionResult = App.getApi().beginSecureConnection(_lock.getUUID(), _handshakeKeys[0], _handshakeKeys[1], onBeginSecureConnectionResult);
            Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_NETWORK_1);
            LOG.info("Sending key exchange request to server...");
        } else {
            // Offline, the app writes the mobile key and slot itself and encrypts them with
            // ciphers built from the stored key. A failed checksum ends the attempt with
            // disconnect.
            AugustLockOperation op = _handshakeOp;
            _proto.augLockCmdSecuritySendMobileKeyWithIndex(op._buffer, _handshakeKeys[0], _handshakeKeys[1], _bOfflineOffset);

            if (op.validateSecurityChecksum()) {
                _encryptorSecure = initEncryptCipher(_cryptoKey, ZERO_BYTES);
                _decryptorSecure = initDecryptCipher(_cryptoKey, ZERO_BYTES);
                encryptSecure(op);
                this._bleComm.continueOp(_lock, _handshakeOp);
            } else {
                LOG.warn("Operation error, encryption invalid", new Exception());
                this.disconnect();
            }
        }
    }

    protected void finalizeSecureComm(ByteBuffer lockResponse) {
        _commState = CommState.SEC_CONNECTED_INSECURE_KEY;
        if (_bOfflineMode) {
            // The challenge values are the second and third little-endian ints of the reply, bytes
            // 4–7 and 8–11.
            _challengeKeys[0] = lockResponse.asIntBuffer().get(1);
            _challengeKeys[1] = lockResponse.asIntBuffer().get(2);

            AugustLockOperation op = _initializeSecureOp;
            initializeSecureSession(op._buffer);
            // Only a passing check in initSecurityRequest releases the initialization operation.
            if (this.initSecurityRequest(op)) {
                op.priority = 255;
                this._bleComm.continueOp(_lock, op);
            }
        } else {
            // Forward the lock's response to the server.
            byte bytesToSend[] = new byte[lockResponse.capacity()];
            System.arraycopy(lockResponse.array(), lockResponse.arrayOffset(), bytesToSend, 0, lockResponse.capacity());

            App.getApi().finalizeSecureConnection(_lock.getUUID(), bytesToSend, onFinalizeSecureConnectionResult);

            Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_COMM_1);
            Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_NETWORK_2);
        }
    }

    // Lock Handshake Keys:
    AugustLockOperation _handshakeOp, _initializeSecureOp, _disconnectOp;

    protected void beginSecureConnection() {
        List<String> supportedServices = _lock.getServiceUUIDs();

        // Picks the first service in BLE_COMMAND_SERVICE that the lock advertises; for example, a
        // lock offering only the second one gets index 1. No match leaves -1, and the
        // IllegalStateException below then propagates out of initSecureComm.
        int index = -1;
        for (String serviceToFind : BLE_COMMAND_SERVICE) {
            index++;
            if (supportedServices.indexOf(serviceToFind) != -1) break;
        }
        if (supportedServices.indexOf(BLE_COMMAND_SERVICE[index]) == -1) index = -1;

        _serviceCompatIndex = index;

        if (_serviceCompatIndex >= BLE_COMMAND_SERVICE.length || _serviceCompatIndex < 0) {
            throw new IllegalStateException("No compatible service found!");
        }

        LOG.info("Beginning secure connection");

        // Set delay for secured connection before allowing the queue of BLE operations to continue.
        // Update notification flags.
        BLEOperation updateRead = _lock.setUpdateIndicationFlag(BLE_COMMAND_SERVICE[_serviceCompatIndex], BLE_COMMAND_READ_CHARACTERISTIC[_serviceCompatIndex], BLE_COMMAND_INDICATION_DESCRIPTOR, this);
        BLEOperation updateReadSecure = _lock.setUpdateIndicationFlag(BLE_COMMAND_SERVICE[_serviceCompatIndex], BLE_COMMAND_SECURE_READ_CHARACTERISTIC[_serviceCompatIndex], BLE_COMMAND_INDICATION_DESCRIPTOR, this);
        updateRead.nextTimeout = TIMEOUT_INITIAL_NEGOTIATION;
        updateReadSecure.nextTimeout = TIMEOUT_INITIAL_NEGOTIATION;

        // Initialize
        AugustLockOperation op = newLockOp().initSecure(AugustLockOperation.Command.SEC_LOCK_TO_MOBILE_KEY_EXCHANGE, 255, this);
        _handshakeOp = op;
        op.nextTimeout = TIMEOUT_INITIAL_NEGOTIATION;
        // Calling stopOp before doOperation keeps each handshake operation queued but held.
        // continueOp releases it once its buffer has been filled, either by the server reply or by
        // the offline code.
        _bleComm.stopOp(_lock, op);
        _bleComm.doOperation(_lock, op);

        AugustLockOperation op1 = newLockOp().initSecure(AugustLockOperation.Command.SEC_INITIALIZATION_COMMAND, 255, this);
        _initializeSecureOp = op1;
        op1.nextTimeout = TIMEOUT_INITIAL_NEGOTIATION;
        _bleComm.stopOp(_lock, op1);
        _bleComm.doOperation(_lock, op1);
    }

    @KeepName synchronized public void onBeginSecureConnectionResult(AugustApi.Response rsp) {
        Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_NETWORK_1);
        Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_COMM_1);
        // Responses left over from an earlier connection attempt fail this identity check and are
        // dropped.
        if (beginSecureConnectionResult.response == rsp) // make sure it's a response for our current server session transaction
        {
            Map json = AugustApi.getMapFromResponse(rsp);
            if (json != null && rsp.status == AugustApi.Status.SUCCESS) {
                LOG.info("Received key exchange request from server...");

                String hexPacket = (String)json.get("packet");
                byte[] data = Data.hexToBytes(hexPacket);

                //Now, take the key and write it to the lock:
                AugustLockOperation op = _handshakeOp;
                // The server packet is written at the buffer's current position, and the operation
                // is released with no local encryption added.
                op._buffer.put(data);
                _bleComm.continueOp(_lock, op);
            } else {
                boolean bTotalFailure = false;

                if (json != null) {
                    String scode = (String)json.get("code");
                    // NotAuthorized sets UNAUTHORIZED_ERROR, so isAuthorizedToConnect becomes
                    // false, and it is not counted as a connection error. Every failure path still
                    // disconnects.
                    if ("NotAuthorized".equals(scode)) {
                        _state = State.UNAUTHORIZED_ERROR;
                        LOG.warn("Could not create secure connection because server says that user is not authorized");
                    } else {
                        bTotalFailure = true;
                    }
                } else {
                    bTotalFailure = true;
                }

                if (bTotalFailure) {
                    LOG.warn("Operation error, begin secure connection result was invalid", new Exception());
                    Analytics.logEvent(Analytics.Action.COUNT_LOCK_CONNECTION_ERRORS);
                }
                disconnect();
            }
        }
    }

    /**
     * Rebuilds the secure cipher pair from _sessionKey, so initializeSecureSession must run first.
     * Offline, a failed checksum leaves the operation unencrypted and returns false. Online, the
     * checksum is not checked and the result is true.
     */
    public boolean initSecurityRequest(AugustLockOperation op) {
        op.priority = 255;
        _encryptorSecure = initEncryptCipher(_sessionKey, ZERO_BYTES);
        _decryptorSecure = initDecryptCipher(_sessionKey, ZERO_BYTES);

        boolean bSecure = true;

        if (_bOfflineMode) {
            if (op.validateSecurityChecksum() == false) {
                bSecure = false;
            }
        }

        if (bSecure) {
            encryptSecure(op);
        }

        return bSecure;
    }

    @KeepName public synchronized void onFinalizeSecureConnectionResult(AugustApi.Response rsp) {
        Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_NETWORK_2);
        Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_COMM_2);
        AugustLockOperation op = null;
        if (rsp.status == AugustApi.Status.SUCCESS) {
            JSONObject json = (JSONObject)rsp.payload;

            // If lRand1 or lRand2 is missing, the earlier challenge values stay in place and the
            // handshake continues with them.
            try {
                _challengeKeys[0] = json.getInt("lRand1");
                _challengeKeys[1] = json.getInt("lRand2");
            } catch (Exception e) {
                LOG.warn("Could not extract challenge keys");
            }

            op = _initializeSecureOp;
            initializeSecureSession(op._buffer);
            initSecurityRequest(op);

            this._bleComm.continueOp(_lock, op);
        } else {
            LOG.warn("Operation error, finalize secure connection result was invalid ", new Exception());
            try {
                // op is still null on this path, so the lock manager receives the error without an
                // operation.
                _service.getLockManager().onOperationError(_lock, op, new Exception("Server response failure"));
                Analytics.logEvent(Analytics.Action.COUNT_LOCK_CONNECTION_ERRORS);
                disconnect();
            } catch (Exception e) {
                LOG.warn("Failed to finalize secure connection", e);
            }
        }
    }

    @KeepName synchronized public void onLockEventResult(AugustApi.Response rsp) {
        if (rsp.status != AugustApi.Status.SUCCESS) {
            LOG.warn("Operation error", new Exception("Could not send lock event."));
        }
    }

    // Firmware updates:

    @KeepName synchronized public void onFirmwareUpdateCheck(AugustApi.Response rsp) {
        if (rsp.status == AugustApi.Status.SUCCESS) {
            JSONObject payload = (JSONObject)rsp.payload;
            JSONArray updateInfo = payload.optJSONArray("updateInfo");
            if (updateInfo != null && updateInfo.length() > 0) {
                // numUpdatesNeeded is set only when no batch is in progress, so checks made
                // between installs of one batch keep the original count.
                if (numUpdatesNeeded == 0) {
                    numUpdatesNeeded = updateInfo.length();
                    numUpdatesInstalled = 0;
                }

                // Only the first pending update is downloaded.
                JSONObject update = updateInfo.optJSONObject(0);
                if (update != null) {
                    _otaChip = update.optString("chip");
                    String version = update.optString("version");

                    if (_otaChip != null) {
                         App.getApi().downloadFirmware(getName(), _otaChip, version, onFirmwareDownload).continueOnFailure = true;
                    }
                }
                LOG.info("updateInfo.length {}", updateInfo.length());
            }
        }
    }

    @KeepName synchronized public void onFirmwareDownload(AugustApi.Response rsp) {
        File outputFile = getFirmwareFile();

        // Remove any previous firmware file.
        if (outputFile.exists()) {
            // The old file is deleted first. A failed or skipped download therefore leaves no
            // firmware file, and beginOtaUpdateIfAvailable starts nothing unless a downgrade is
            // due.
            outputFile.delete();
        }

        DebugSettings debugSettings = App.getSettings().loadDebugSettings();
        // The stream is saved only on success, with an InputStream payload and the downgrade flag
        // off. In downgrade mode the firmware named by the OTA_DOWNGRADE_FIRMWARE resource is used
        // instead.
        if (rsp.status == AugustApi.Status.SUCCESS && !debugSettings.downgradeFirmware && rsp.payload instanceof InputStream) {
            InputStream input = (InputStream)rsp.payload;
            FileOutputStream fis = null;
            try {
                outputFile.createNewFile();
                fis = new FileOutputStream(outputFile);

                Data.copyStreams(input, fis);

                fis.flush();
                fis.close();
            } catch (IOException e) {
                LOG.warn("Operation error", new Exception("Could not read or save firmware file."));
            } finally {
                Data.closeQuietly(fis);
                Data.closeQuietly(input);
            }
        }

        beginOtaUpdateIfAvailable();
    }

    /**
     * For example, with a batch of 2, the first finish makes the count 1 and the second makes it
     * 2, which matches and resets both counters to 0 for the next check.
     */
    @KeepName synchronized public void onOtaFinish() {
        numUpdatesInstalled++;
        if (numUpdatesInstalled == numUpdatesNeeded) {
            numUpdatesInstalled = 0;
            numUpdatesNeeded = 0;
        }
    }

    protected void beginOtaUpdateIfAvailable() {
        try {
            // A downgrade is done when requested in the debug settings and the lock
            // is not already running the downgrade firmware.
            DebugSettings debugSettings = App.getSettings().loadDebugSettings();

            File outputFile = getFirmwareFile();

            // A downgrade applies only when the debug flag is set and _firmwareString differs from
            // the OTA_DOWNGRADE_FIRMWARE_STRING resource, so a lock already on that firmware is
            // left alone.
            boolean bShouldDowngrade = (debugSettings.downgradeFirmware && !_service.getString(R.string.OTA_DOWNGRADE_FIRMWARE_STRING).equals(_firmwareString));

            // A running OTA that is not finalizing is ended and replaced. A finalizing one is left
            // to finish, and no new one starts.
            if (_otaProcess != null && _otaProcess.isOTAFinalizing() == false) {
                this._otaProcess.endOTA();
            }

            if (_otaProcess == null || !_otaProcess.isOTAFinalizing()) {
                boolean bFileNotExist = !outputFile.exists() || outputFile.length() <= 0;
                if (bFileNotExist == false || bShouldDowngrade) {
                    if (bShouldDowngrade) {
                        _otaProcess = new AugustLockOta(_service, this, _service.getString(R.string.OTA_DOWNGRADE_FIRMWARE), true, _otaChip, onOtaFinish);
                    } else {
                        _otaProcess = new AugustLockOta(_service, this, outputFile.getAbsolutePath(), false, _otaChip, onOtaFinish);
                    }

                    _otaProcess.beginOTA();
                }
            }
        } catch (Throwable e) {
            LOG.warn("Could not initialize OTA.", e);
        }
    }

    protected File getFirmwareFile() {
        // One cache file per lock, named by its UUID, so downloads for different locks do not
        // overwrite each other.
        return new File(_service.getCacheDir(), "august_firmware__" + getName());
    }

    /**
     * Draws four new ints from the service for each new handshake. initSecureComm clears the array
     * first.
     */
    protected void generateHandshakeKeys() {
        this._handshakeKeys[0] = _service.generateInt();
        this._handshakeKeys[1] = _service.generateInt();
        this._handshakeKeys[2] = _service.generateInt();
        this._handshakeKeys[3] = _service.generateInt();
    }

    /**
     * The session key is 16 bytes made of four little-endian ints in a fixed order; for example,
     * handshakeKeys[0] = 0x01020304 supplies key bytes 04 03 02 01. The buffer is only scratch for
     * this step. It is rewound and overwritten with the initialization command, which carries
     * handshake keys 2 and 3 and the offline slot.
     */
    protected void initializeSecureSession(ByteBuffer b) {
        // The session key is built from the first two handshake keys and the two challenge keys.
        b.position(0);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(this._handshakeKeys[0]); b.putInt(this._handshakeKeys[1]); b.putInt(this._challengeKeys[0]); b.putInt(this._challengeKeys[1]);
        b.position(0); _sessionKey = new byte[16]; b.get(_sessionKey, 0, 16);

        b.position(0);

        _proto.augLockCmdSecurityInitializationCommandWithIndex(b, this._handshakeKeys[2], this._handshakeKeys[3], _bOfflineOffset);
    }
}

/*
 * Tracks the locks found by BLE scans, the callers that want each lock kept connected, and
 * per-lock settings stored in a keystore. The constructor registers this object as the BLEComm
 * callback, so device events such as found, connected, disconnected and operation finished arrive
 * here. Each event is mapped to an AugustLockComm by getLockComm and passed on to every Connection
 * registered under that lock's name. connect and disconnect add or remove a caller's Connection
 * and give a per-lock watchdog the strategy to use; the watchdog does the actual connecting. The
 * lock, connection and watchdog maps are shared state, guarded by synchronized blocks on a map or
 * on the lock object.
 */
package com.bradalia.lock;

import android.content.Intent;

import com.bradalia.app.App;
import com.bradalia.app.BaseActivity;
import com.bradalia.app.BluetoothActivity;
import com.bradalia.app.ServiceActivity;
import com.bradalia.ble.BLEAdapterException;
import com.bradalia.ble.BLEComm;
import com.bradalia.ble.BLECommCallback;
import com.bradalia.ble.BLEConnectionException;
import com.bradalia.ble.BLEDevice;
import com.bradalia.ble.BLEOperation;
import com.bradalia.ble.BLEScanOptions;
import com.bradalia.service.AugustService;
import com.bradalia.util.Analytics;
import com.bradalia.util.AugustFactory;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AugustLockManager extends BLECommCallback implements AugustLockCallback {

    private static final LogUtil LOG = LogUtil.getLogger(AugustLockManager.class);
    /**
     * Pairs one caller's callback with the strategy it asked for; each lock name maps to a list of
     * these in _connections.
     */
    public class Connection {
        public AugustLockComm.ConnectionStrategy strategy;
        public AugustLockCallback callback;
    }

    /**
     * Matches callbacks by reference identity, not equals, and returns the first position or -1
     * when there is no match.
     */
    protected int findConnectionIndexWithcallback(List<Connection> conns, AugustLockCallback callback) {
        int index = 0;
        for (Connection c: conns) {
            if (c.callback == callback) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Returns the list stored in the map, not a copy, or null when nothing was ever registered for
     * the lock's name.
     */
    protected List<Connection> findConnection(AugustLockComm lock) {
        synchronized (_connections) {
            return _connections.get(lock.getName());
        }
    }

    /**
     * Scan duration in milliseconds, copied into the scan options on every scan.
     */
    public static final long SCAN_TIMEOUT = 5000L;
    /**
     * Minimum gap of 10000 ms between two launches of the Bluetooth error screen in
     * showBluetoothError.
     */
    static final long SHOW_BLUETOOTH_ERROR_TIMEOUT = 10 * 1000L;
    public ServiceActivity _context;
    public AugustService _service;
    public BLEComm _bleComm;
    public Map<String, AugustLockComm> _locks;
    public Map<String, AugustLockSettings> _lockSettings;
    /**
     * Keyed by lock name (getName), while _locks is keyed by device UUID, so the two maps may use
     * different keys for the same lock.
     */
    public Map<String, List<Connection>> _connections;
    /**
     * Overwritten with the device UUID on every successful connect.
     */
    public static String sMostRecentLockId = null;
    /**
     * One watchdog per lock name, created on first connect and emptied by clear.
     */
    public Map<String, AugustLockConnectionWatchdog> _watchers;
    /**
     * Receives found-device and scan-timeout events; stopScan sets it to null so later results are
     * only logged.
     */
    AugustLockCallback scanCallback;

    /**
     * Starts at 0, so the first Bluetooth error after startup always passes the 10 s gap check.
     */
    long _lastBluetoothErrorTimeout = 0;
    public static final String LOCK_SETTINGS_KEYSTORE = "LockSettingsPreferences";
    /**
     * Prefix of each stored key; the settings for a uuid live under LOCK_SETTINGS + uuid.
     */
    static final String LOCK_SETTINGS = "LockSettings_";
    /**
     * Serializes keystore reads and writes so that persistLockData's write-then-read-back check is
     * not interleaved with another thread's write.
     */
    Object _persistLock = new Object();
    static final long RECONNECT_TIMEOUT = 5000L;

    public AugustLockManager(AugustService service) {
        _locks = new HashMap<>();
        _lockSettings = new HashMap<>();
        _connections = new HashMap<>();
        _watchers = new HashMap<>();
        _service = service;
        _bleComm = AugustFactory.getFactory().getBLEComm();

        _bleComm.registerCallback(this);
    }

    public void setContext(ServiceActivity context) {
        _context = context;
        _bleComm.initContext(context);
    }

    public BaseActivity getContext() { return _context; }

    /**
     * A null lockUUID means discover every lock and forget those already found; otherwise the UUID
     * goes into options.lockId. Known locks are reset to UNINITIALIZED and the callback is
     * replaced even when a scan is already running, in which case the new options are not applied.
     */
    public void scan(AugustLockCallback scanCallback, String lockUUID) {
        if (lockUUID == null) {
            LOG.error("Discovering all Locks");
            _locks.clear();
        }
        /* scan filtered by the lock command service */
        BLEScanOptions options = new BLEScanOptions();
        options.serviceUUID = AugustLockComm.BLE_COMMAND_SERVICE;
        options.scanTimeout = SCAN_TIMEOUT;
        options.scanner = "com.bradalia.ble.august.AugustBLEScanCallback";
        options.lockId = lockUUID;

        for(AugustLockComm l : getLocksFound()) {
            l.setState(AugustLockComm.State.UNINITIALIZED);
        }
        this.scanCallback = scanCallback;

        if (!isScanning()) {
            _bleComm.initScanOptions(options);
            // The begin-scan event is logged only when the adapter reports that scanning started.
            boolean scanResult = _bleComm.enableBLEScan(true);
            if(scanResult == true) {
                Analytics.logEvent(Analytics.Action.BLE_BEGIN_SCAN);
            }
        }
    }

    public void stopScan() {
        scanCallback = null;
        LOG.debug("=============== Stop scanning ===========");
        _bleComm.stopScan();
        Analytics.logEvent(Analytics.Action.BLE_END_SCAN);
    }

    public boolean isScanning() {
        return _bleComm.isScanning();
    }

    /**
     * Returns the map's live values view; getLocksFound copies it before handing it out.
     */
    protected Collection<AugustLockComm> getLocks() {
        synchronized (_locks) {
            return _locks.values();
        }
    }

    /**
     * Registers callback once per lock name; a null callback is only logged. The strategy actually
     * used is never below the watchdog's current one: null becomes CONNECTION_SIMPLE, and a lower
     * ordinal is raised. Example: the watchdog is at ordinal 2 and the caller asks for ordinal 1,
     * so ordinal 2 is passed to watcher.connect with RECONNECT_TIMEOUT.
     */
    public void connect(AugustLockComm comm, AugustLockCallback callback, AugustLockComm.ConnectionStrategy strategy) {
        boolean bConnect = false;
        AugustLockConnectionWatchdog watcher = null;

        synchronized (_connections) {
            List<Connection> conns = _connections.get(comm.getName());

            if (conns == null) {
                conns = new ArrayList<Connection>();
                _connections.put(comm.getName(), conns);
            }
            if (findConnectionIndexWithcallback(conns, callback) == -1 && callback != null) {
                Connection c = new Connection();
                c.callback = callback;
                c.strategy = strategy;
                conns.add(c);
            }
            else if (callback == null) {
                LOG.warn("Could not connect to lock {}, the callback parameter cannot be null", comm.getName());
            }

            watcher = _watchers.get(comm.getName());
            if (watcher == null) {
                watcher = new AugustLockConnectionWatchdog(_service.getHandler(), comm, this);
                _watchers.put(comm.getName(), watcher);
            }

            // Counts every registered connection, not just this caller's, so a duplicate or
            // null-callback call still triggers a connect when others are registered.
            if (conns.size() > 0) {
                bConnect = true;
            }
        }

        synchronized (comm) {
            if (strategy != watcher.getConnectionStrategy()) {
                if (strategy == null) { strategy = AugustLockComm.ConnectionStrategy.CONNECTION_SIMPLE; }
                else {
                    if (strategy.ordinal() < watcher.getConnectionStrategy().ordinal()) {
                        strategy = watcher.getConnectionStrategy();
                    }
                }
            }
        }

        if (bConnect) { watcher.connect(strategy, RECONNECT_TIMEOUT, false); }
    }

    /**
     * Returns the caller's Connection for this lock, or null when the name or the callback is not
     * registered.
     */
    public AugustLockManager.Connection findConnection(AugustLockComm comm, AugustLockCallback callback) {
        AugustLockManager.Connection connection = null;
        synchronized (_connections) {
            List<Connection> conns = _connections.get(comm.getName());
            if (conns != null) {
                int index = findConnectionIndexWithcallback(conns, callback);
                if (index != -1) {
                    connection = conns.get(index);
                }
            }
        }
        return connection;
    }

    /**
     * Removes the caller's Connection, then takes the highest strategy ordinal among the remaining
     * ones, skipping nulls and never going below CONNECTION_SIMPLE, and stores it as the
     * watchdog's reconnect strategy. Example: remaining strategies with ordinals 0 and 2 give 2.
     * The watchdog disconnects only when the list becomes empty.
     */
    public void disconnect(AugustLockComm comm, AugustLockCallback callback) {
        List<Connection> conns = null;
        boolean bDisconnect = false;
        Connection conn = null;

        AugustLockComm.ConnectionStrategy maxStrategy = AugustLockComm.ConnectionStrategy.CONNECTION_SIMPLE;

        synchronized (_connections) {
            conns = _connections.get(comm.getName());
            if (conns != null) {
                int index = findConnectionIndexWithcallback(conns, callback);
                if (index != -1 && callback != null) {
                    conn = conns.remove(index);
                }
                else if (callback == null) {
                    LOG.warn("Could not disconnect to lock {}, the callback parameter cannot be null", comm.getName());
                }

                for (Connection c: conns) {
                    if (c.strategy != null && c.strategy.ordinal() > maxStrategy.ordinal()) {
                        maxStrategy = c.strategy;
                    }
                }
            }
        }

        AugustLockConnectionWatchdog watcher;
        synchronized (comm) {
            watcher = _watchers.get(comm.getName());
            if (watcher != null) {
                watcher._autoReconnect = maxStrategy;
            }

            if (conns != null && conns.size() == 0) {
                bDisconnect = true;
            }
        }

        if (bDisconnect && watcher != null) {
            watcher.disconnect();
        }

        // The removed caller gets one last status update, after the watchdog has been told to
        // disconnect.
        if (conn != null) {
            conn.callback.onUpdateLockStatus(comm);
        }
    }

    /**
     * Disconnects each watchdog before dropping it; _connections is not emptied, so registered
     * callbacks stay in place.
     */
    public void clear() {
        synchronized (_locks) {
            for (AugustLockConnectionWatchdog watcher : _watchers.values()) {
                watcher.disconnect();
            }
            _locks.clear();
            _watchers.clear();
            _lockSettings.clear();
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate it while the map changes.
     */
    public List<AugustLockComm> getLocksFound() {
        synchronized (_locks) {
            return new ArrayList<AugustLockComm>(getLocks());
        }
    }

    /**
     * Uses the cached lock when there is one; otherwise it reads the stored MAC address from the
     * lock's settings and resolves the device through BLEComm. getLockSettings creates an empty
     * cache entry as a side effect.
     */
    public AugustLockComm getLockById(String lockID) {
        AugustLockComm lock = null;
        synchronized (_locks) {
            lock = _locks.get(lockID);
            if (lock == null) {
                AugustLockSettings settings = getLockSettings(lockID);
                if (settings != null) {
                    String address = settings.macAddress;
                    if (address != null) {
                        lock = findLockByAddress(lockID, address);
                    }
                }
            }
        }
        return lock;
    }

    /**
     * Returns null when BLEComm cannot resolve the address; otherwise it creates or reuses the
     * comm under uuid and reports it through onDeviceFound, so an active scan callback hears about
     * it too.
     */
    public AugustLockComm findLockByAddress(String uuid, String address) {
        AugustLockComm comm;
        LOG.debug("Finding lock {} by hardware address - {}", uuid, address);
        BLEDevice device = _bleComm.findDeviceByAddress(address);
        if (device == null) {
            LOG.error("===LOCK was not found by addres:"+address+" and UUID:"+uuid, new Exception("BLEDevice not found"));
            return null;
        }

        comm = getLockComm(uuid,device);

        onDeviceFound(device);
        return comm;
    }

    /**
     * Collects each lock's _data map itself, not a copy, in the collection's iteration order.
     */
    public static List<Map<String, String>> getLockData(Collection<AugustLockComm> data) {
        List<Map<String, String>> list = new LinkedList<Map<String, String>>();
        for (AugustLockComm l : data) {
            list.add(l._data);
        }
        return list;
    }

    /**
     * Adapter errors go to the rate-limited Bluetooth screen and other errors to an alert titled
     * with the class name; with no context set, nothing is shown.
     */
    public void onError(Exception e) {

        if (_context != null) {
            if (e instanceof BLEAdapterException) {
                showBluetoothError();
            }
            else {
                _context.showAlertDialog(getClass().getName(), e.getMessage());
            }
        }
    }

    /**
     * Looks the lock up by the device's UUID. On a miss, a non-null uuid is first written into the
     * device, then the new comm is stored under the device UUID, or under uuid if that is null. A
     * null device is logged and returns null; callers passing null uuid rely on the device already
     * carrying one.
     */
    protected AugustLockComm getLockComm(String uuid, BLEDevice device) {
        synchronized (_locks) {
            AugustLockComm lock = null;
            if (device != null) {
                lock = _locks.get(device.getUUID());
                if (lock == null) {
                    if (uuid != null) {
                        device.setUUID(uuid);
                    }
                    lock = new AugustLockComm(_service, _bleComm, device);
                    _locks.put(device.getUUID() != null ? device.getUUID()  : uuid, lock);
                }
            } else {
                LOG.error("===getLockComm request with NULL device", new Exception("BLEDevice is null"));
            }
            return lock;
        }
    }

    /**
     * Called for scan results and by findLockByAddress; a lock found outside a scan is only
     * logged.
     */
    public void onDeviceFound(BLEDevice device) {
        AugustLockComm lock = getLockComm(null, device);
        if (scanCallback != null) {
            scanCallback.onUpdateLockStatus(lock);
        } else {
            LOG.error("============DEVICE FOUND AND NO CALLBACK");
        }
    }

    /**
     * Lets the comm take over the connected device and subscribes it to asynchronous notifications
     * before telling the listeners.
     */
    public void onConnectDevice(BLEDevice device) {
        LOG.info("Connected to lock '{}'", device.getUUID());
        sMostRecentLockId = device.getUUID();
        AugustLockComm lock = getLockComm(null, device);
        lock.onConnectDevice(device);
        device.subscribeAsync(lock);
        onUpdateLockStatus(lock);
    }

    public void onDisconnectDevice(BLEDevice device) {
        super.onDisconnectDevice(device);
        AugustLockComm lock = getLockComm(null, device);
        List<Connection> connections = findConnection(lock);
        AugustLockComm.State lockState = lock.getState();
        // Counts a reconnection attempt only when some caller still holds a connection and the
        // lock is not in a CLOSED, CLOSING, OPENED or OPENING state.
        if(connections != null && connections.size() > 0 && (lockState != AugustLockComm.State.CLOSED && lockState != AugustLockComm.State.CLOSING && lockState != AugustLockComm.State.OPENED && lockState != AugustLockComm.State.OPENING)) {
            Analytics.logEvent(Analytics.Action.COUNT_LOCK_RECONNECTION_ATTEMPTS);
        }
        lock.onDisconnectDevice(device);
        device.unsubscribeAsync(lock);
        onUpdateLockStatus(lock);
    }

    /**
     * Only connection exceptions raise the Bluetooth screen; other device errors are ignored here.
     */
    public void onDeviceError(BLEDevice device, Exception e) {
        if(_context == null) {
            return;
        }
        if (e instanceof BLEConnectionException) {
            showBluetoothError();
        }
    }

    /**
     * Each operation event runs the base handling first and then notifies every connection for the
     * lock.
     */
    public void onOperationComplete(BLEDevice device, BLEOperation op, int status) {
        super.onOperationComplete(device, op, status);
        AugustLockComm lock = getLockComm(null, device);
        onUpdateLockStatus(lock);
    }

    public void onOperationAsync(BLEDevice device, String characteristic, byte[] value) {
        super.onOperationAsync(device, characteristic, value);
        AugustLockComm lock = getLockComm(null, device);
        onUpdateLockStatus(lock);
    }

    public void onOperationError(BLEDevice device, BLEOperation op, Exception e) {
        super.onOperationError(device, op, e);
        LOG.debug(e.toString());
        AugustLockComm lock = getLockComm(null, device);
        onUpdateLockStatus(lock);
    }

    public void onUpdateLocks() {

    }

    /**
     * Forwards onUpdateLocks and then onScanTimeout to the scan callback; the callback stays
     * registered until stopScan.
     */
    public void onScanTimeout() {
        LOG.debug("AugustLockManager.onScanTimeout...");
        if (scanCallback != null) {
            scanCallback.onUpdateLocks();
        }

        if (scanCallback != null) {
            scanCallback.onScanTimeout();
        }
        LOG.debug("AugustLockManager.onScanTimeout callbacks complete");
    }

    @Override
    public void onConnectTimeout(AugustLockComm lock) {
        LOG.debug("AugustLockManager.onConnectTimeout...");
        // Calls onConnectTimeout on every callback registered for the lock, in registration order.
        List<Connection> connections = findConnection(lock);
        if (connections != null) {
            for (int i = 0; i < connections.size(); i++) {
                connections.get(i).callback.onConnectTimeout(lock);
            }
        }
        LOG.debug("AugustLockManager.onConnectTimeout callbacks complete");
    }

    public void onUpdateLockStatus(AugustLockComm lock) {
        LOG.debug("AugustLockManager.updateLockStatus...");
        List<Connection> connections = null;
        // Only the list lookup is under the lock; the callbacks run after it is released.
        synchronized (_connections) {
            connections = _connections.get(lock.getName());
        }
        if (connections != null) {
            for (int i = 0; i < connections.size(); i++) {
                connections.get(i).callback.onUpdateLockStatus(lock);
            }
        }
        LOG.debug("AugustLockManager.updateLockStatus callbacks complete");
    }

    /**
     * Never returns null: a missing cache entry is created empty, and on every call a non-empty
     * stored string is deserialized into the cached object.
     */
    public AugustLockSettings getLockSettings(String uuid) {
        AugustLockSettings settings = _lockSettings.get(uuid);
        if (settings == null) {
            settings = new AugustLockSettings();
            _lockSettings.put(uuid, settings);
        }
        String value = getPersistLockData(uuid);
        if (value != null && !value.isEmpty()) {
            settings.deserialize(value);
        }
        return settings;
    }

    String getPersistLockData(String uuid) {
        synchronized (_persistLock) {
            // Reads the value under LOCK_SETTINGS + uuid in the LOCK_SETTINGS_KEYSTORE store;
            // returns whatever the settings store yields.
            return App.getSettings().getStoredStringValueFromKeystore(LOCK_SETTINGS_KEYSTORE, LOCK_SETTINGS + uuid);
        }
    }

    /**
     * Makes up to three attempts. One counts as successful only when the write returns true and
     * reading the key back yields the same value, or null when deleting; otherwise it logs and
     * returns false. The nested read takes _persistLock again, which Java's reentrant monitors
     * allow.
     */
    boolean persistLockData(String data, String uuid) {
        synchronized (_persistLock) {
            for (int i = 0; i < 3; i++ ) {
                if (App.getSettings().setStoredStringValueFromKeystore(LOCK_SETTINGS_KEYSTORE, LOCK_SETTINGS + uuid, data)) {
                    if (data == null) {
                        if (getPersistLockData(uuid) == null) {
                            return true;
                        }
                    }
                    else {
                        if (data.equals(getPersistLockData(uuid))) {
                            return true;
                        }
                    }
                }
            }
            LOG.debug("Failed to persist Lock:{} Serialize string {}", uuid, data);
            return false;
        }
    }

    /**
     * Returns false when no settings are cached for uuid, so getLockSettings must have run first.
     */
    public boolean commitLockSettings(String uuid) {
        AugustLockSettings settings = _lockSettings.get(uuid);
        boolean success = false;
        if (settings != null) {
            String data = settings.serialize();
            success =  persistLockData(data, uuid);
        }
        return success;
    }

    /**
     * Drops the cached entry and stores null so the read-back check confirms the key is gone.
     */
    public boolean deleteLockSettings(String uuid) {
        _lockSettings.remove(uuid);
        return persistLockData(null, uuid);
    }

    /**
     * Launches the Bluetooth screen unless one was launched within the last 10 s or it is already
     * showing. Example: launched at t, an error at t+5000 is skipped and one at t+12000 opens it
     * again.
     */
    protected void showBluetoothError() {
        long now = System.currentTimeMillis();
        if (now - _lastBluetoothErrorTimeout > SHOW_BLUETOOTH_ERROR_TIMEOUT && !BluetoothActivity.isShown()) {
            Intent i = new Intent(_context, BluetoothActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _context.startActivity(i);
            _lastBluetoothErrorTimeout = System.currentTimeMillis();
        }
    }

    public BLEComm get_bleComm() {
        return _bleComm;
    }
}

/*
 * Scans for Bluetooth LE devices on Android, turns the adapter on and off, and connects to devices
 * to run GATT reads and writes one at a time. Each AndroidBLEDevice is its own GATT callback and
 * keeps a priority-ordered queue of operations. performNextOperation moves the head into
 * _lastOperation and issues the GATT call. The matching completion handler, handed off through the
 * CallbackHandler, reports the result and calls triggerNextOperation to schedule the next one. A
 * device's state, queue and in-flight operation are guarded by its _operations list monitor, while
 * the outer _state, kept current by an intent receiver that watches adapter on/off and UUID
 * broadcasts, decides whether scan, connect and disconnect may proceed.
 */
package com.bradalia.ble.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.bradalia.app.App;
import com.bradalia.app.CallbackHandler;
import com.bradalia.app.ServiceActivity;
import com.bradalia.ble.BLEAdapterException;
import com.bradalia.ble.BLECharacteristicFilter;
import com.bradalia.ble.BLEComm;
import com.bradalia.ble.BLECommCallback;
import com.bradalia.ble.BLEConnectionException;
import com.bradalia.ble.BLEDevice;
import com.bradalia.ble.BLEOperation;
import com.bradalia.ble.BLEScanOptions;
import com.bradalia.lock.AugustLockSettings;
import com.bradalia.util.Analytics;
import com.bradalia.util.Callback;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import proguard.annotation.KeepName;

/**
 * Android implementation of BLEComm: scans for BLE devices, connects to them
 * and runs queued GATT operations on them.
 */
public class BLECommImpl extends BLEComm {
  /**
   * Within this class it only sets the starting capacity of each device's queue; the ArrayList
   * still grows past it, so it does not cap how many operations can be queued.
   */
  public static final int               MAX_OPERATIONS             = 100;
  static        final long              BLE_SCAN_TRANSITION_TIMEOUT = 500;
  /**
   * Timeout given to the scheduler for the first queued operation after finalizeConnection marks a
   * device CONNECTED, so queued work does not start the moment discovery ends.
   */
  static final long BLE_FIRST_COMMAND_DELAY     = 250;
  /**
   * Interval between checks in the restartAdapter / onRestartAdapter polling loop.
   */
  static final long RESTART_TIMEOUT             = 5000;
  private static final LogUtil        LOG                     = LogUtil.getLogger(BLECommImpl.class);
  /**
   * Created once, on the first initContext, and registered as a comm callback, so it hears the
   * same events as other listeners.
   */
  BLERecovery           _recovery;
  ServiceActivity       _context;
  CallbackHandler       _handler                = CallbackHandler.getInstance();
  /**
   * Chosen in initScanOptions and passed to both startLeScan and stopLeScan; the same instance
   * must be used for both so that stopping really stops the scan that was started.
   */
  BLEScanCallback       _scanner                = null;
  BLEIntentReceiver     _receiver               = new BLEIntentReceiver();
  Callback              onBLEScanTimeout        = new Callback(this, "onBLEScanTimeout");
  Callback              onRestartAdapter        = new Callback(this, "onRestartAdapter", BLEAdapterCallback.class);
  List<BLECommCallback> _scanners               = new ArrayList<BLECommCallback>();
  /**
   * Bound to the main looper; it carries only the repeating scanTimeout runnable. The first
   * timeout is set through _handler in initScanOptions instead.
   */
  Handler               handler = new Handler(Looper.getMainLooper());
  Runnable              scanTimeout = new Runnable() {
    @Override
    public void run() {
      onBLEScanTimeout();
    }
  };

  /**
   * Runs when the collector reclaims this object: it disconnects every device still connected and
   * stops scanning so no GATT client or scan stays open.
   */
  @Override
  protected void finalize() throws Throwable {
    Collection<BLEDevice> devices = getDevices();
    for (BLEDevice d : devices) {
      if (d.isConnected()) {
        ((AndroidBLEDevice) d).disconnect();
      }
    }
    enableBLEScan(false);
  }

  @Override
  synchronized public void initContext(ServiceActivity context) {
    // Unregisters the receiver registered by an earlier call before registering it again, so one
    // receiver is never registered twice on the application.
    if (_context != null) {
      App.getApp().unregisterReceiver(_receiver);
    }
    
    _context = context;
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_UUID);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    App.getApp().registerReceiver(_receiver, filter);

    // The recovery helper is bound to the first context's service only; later calls keep it and do
    // not register it a second time.
    if(_recovery == null) {
      _recovery = new BLERecovery(context.getService());
      registerCallback(_recovery);
    }
  }

  /**
   * Builds a new wrapper on each call and does not look up or store it; findBLEDevice is the
   * lookup path that reuses known devices.
   */
  @Override
  synchronized public BLEDevice createBLEDevice(BluetoothDevice device) {
    BLEDevice newDevice = new AndroidBLEDevice(device);

    return newDevice;
  }

  /**
   * The device's MAC address is the key used for lookup, passed together with the platform device.
   */
  @Override
  synchronized public BLEDevice findBLEDevice(BluetoothDevice device) {
    return findBLEDeviceByName(device.getAddress(), device);
  }

  @Override
  synchronized public void initScanOptions(BLEScanOptions options) {
    // Arms the first scan timeout through the CallbackHandler. Later timeouts are re-armed by
    // onBLEScanTimeout through the main-looper Handler.
    if(null != options && options.scanTimeout > 0) {
      _handler.runLaterOnce(onBLEScanTimeout, options.scanTimeout);
    }

    _bleScanOptions = options;

    // A scanner class named in the options is built reflectively with its no-argument constructor.
    // If that fails, the error is logged and an existing or default scanner is used instead.
    if(_bleScanOptions.scanner != null) {
      try {
        _scanner = (BLEScanCallback)Class.forName(_bleScanOptions.scanner).newInstance();
      } catch (Exception e) {
        LOG.error("Could not find scanner class: " + _bleScanOptions.scanner, e);
      }
    }

    // When no class is named, a scanner from an earlier call is kept; a default one is built only
    // the first time.
    if(_scanner==null) {
      _scanner = new BLEScanCallback();
    }

    // init runs on every call, including when the scanner instance was kept from an earlier call.
    _scanner.init(this);
  }
  
  @Override
  synchronized public BLEDevice findDeviceByAddress(String address) {
    // Refreshes _state first, since the adapter may have been switched on since the last check.
    initBLE();
    BLEDevice device;
    if (getBLEAdapter().isEnabled() && _state==State.ENABLED) {
      // getRemoteDevice accepts only upper-case hex MAC addresses, so a lower-case address such as
      // "aa:bb:cc:dd:ee:ff" is converted before the lookup.
      BluetoothDevice bld = getBLEAdapter().getRemoteDevice(address.toUpperCase());
      device = findBLEDevice(bld);
    } else {
      LOG.warn("BLE adapter was not enabled.");
      device = null;
    }

    return device;
  }
  
  @Override
  synchronized public boolean stopScan() {
    // The return value is normally false. It stays true when the stop fails: for example, the
    // state check in enableBLEScan throws, the exception is caught, and _isScanning is never
    // cleared.
    enableBLEScan(false);
    return _isScanning;
  }
  
  @Override
  @KeepName synchronized public void connectDevice(BLEDevice device) {
    // While the adapter is not ENABLED, the device is left alone and every comm callback receives
    // an adapter error instead.
    if (_state==State.ENABLED) {
      AndroidBLEDevice d = (AndroidBLEDevice) device;
      LOG.info("connectDevice: device = {}, state = {}", d.getUUID(), _state);
      // Runs connectImpl synchronously on the calling thread, including its retry sleeps.
      d.connect();
    } else {
      LOG.warn("connectDevice not possible because device is in state = {}", _state);

      Exception e = new BLEAdapterException("BLEAdapter not enabled");
      for (BLECommCallback callback : _bleCallback) {
        callback.onError(e);
      }
    }
  }
  
  @Override
  synchronized public void disconnectDevice(BLEDevice device) {
    // Same gate as connectDevice: outside ENABLED, every comm callback gets an adapter error and
    // the device is left as it is.
    if (_state==State.ENABLED) {
      AndroidBLEDevice d = (AndroidBLEDevice) device;
      LOG.info("disconnectDevice: device = {}, state = {}", d.getUUID(), _state);
      d.disconnect();
    } else {
      LOG.warn("disconnectDevice not possible because device is in state = {}", _state);

      Exception e = new BLEAdapterException("BLEAdapter not enabled");
      for (BLECommCallback callback : _bleCallback) {
        callback.onError(e);
      }
    }
  }
  
  @Override
  synchronized public int doOperationImpl(BLEDevice device, BLEOperation op) {
    AndroidBLEDevice d = (AndroidBLEDevice) device;
    // Always returns 1, even for an unrecognized operation that is only logged; any result arrives
    // later through the operation's callbacks.
    int status = 1;
  
    switch (op.operation) {
      case BLEOperation.READ:
      case BLEOperation.WRITE:
      case BLEOperation.WRITE_READ:
      case BLEOperation.WRITE_DESCRIPTOR:
      case BLEOperation.WRITE_INDICATION:
      case BLEOperation.WRITE_NOTIFICATION:
        // Queues the operation on the device. It runs later, or right away when the queue was
        // empty and idle.
        d.doOperation(op);
        break;
      default:
        LOG.warn("Unrecognized operation {} inside doOperationImpl", op.operation);
        break;
    }
  
    return status;
  }
  
  BluetoothAdapter getBLEAdapter() {
    // The adapter is looked up again on every call rather than cached.
    BluetoothManager bluetoothManager = (BluetoothManager) App.getApp().getSystemService(Context.BLUETOOTH_SERVICE);
    return bluetoothManager.getAdapter();
  }

  @Override
  synchronized public void onEnabled() {
    enableBLEScan(true);
  }
  
  @Override
  public void restartAdapter(BLEAdapterCallback c) {
    // Turns the adapter off directly, then polls every RESTART_TIMEOUT. For example, at 0 the
    // state becomes DISABLED; at 5000 it is still DISABLED, so enable is requested and the check
    // is rescheduled; at 10000, once the receiver has seen STATE_ON and set ENABLED,
    // c.execute(ENABLED) runs.
    enableBLE(false, true);
    _handler.runLaterOnce(onRestartAdapter, RESTART_TIMEOUT, c);
  }

  @KeepName
  public void onRestartAdapter(BLEAdapterCallback c) {
    // The loop keeps re-enabling and rescheduling for as long as the state stays DISABLED. Any
    // other state ends it and is handed to the caller.
    if (_state==State.DISABLED) {
      enableBLE(true, true);
      _handler.runLaterOnce(onRestartAdapter, RESTART_TIMEOUT, c);
    } else {
      c.execute(_state);
    }
  }
  
  @Override
  public synchronized boolean initBLE() {
    BluetoothAdapter bleAdapter = getBLEAdapter();
    boolean bResult = false;
    
    // Only ever promotes _state to ENABLED; a disabled adapter leaves _state as it was.
    if (bleAdapter.isEnabled()) {
      bResult = true;
      _state = State.ENABLED;
    }
    
    return bResult;
  }
  
  boolean enableBLE(boolean bEnable, boolean bDirect) {
    // On Android this still needs to be called from an activity.
    BluetoothAdapter bleAdapter = getBLEAdapter();

    if (bEnable) {
      if (!bleAdapter.isEnabled()) {
        LOG.info("Enabling Bluetooth");
        // Built on every enable path but used only for the user-facing request when bDirect is
        // false.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (bDirect) {
          // Turns the adapter on without asking the user. Every comm callback is told when the
          // platform refuses at once.
          if (false==bleAdapter.enable()) {
            for (BLECommCallback c : _bleCallback) {
              c.onError(new Exception("Could not enable bluetooth adapter"));
            }
          }
        } else {
          // Asks the user through the context's activity; the result comes back to that activity
          // under REQUEST_ENABLE_BT.
          _context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
      }
      // Adapter enabling is asynchronous, so right after a request this check is usually false and
      // only logs a warning. The receiver's STATE_ON handling moves _state on later.
      if (!initBLE()) {
        LOG.warn("Failed to enable Bluetooth");
      }
    } else {
      LOG.info("Disabling Bluetooth");
      // DISABLED is set before the adapter call, so code that reads _state sees the adapter as off
      // straight away.
      _state = State.DISABLED;
      bleAdapter.disable();
    }
    
    // Reports the adapter's state at this moment, which may still be off after a request to
    // enable.
    return bleAdapter.isEnabled();
  }
  
  @Override
  synchronized public boolean enableBLEScan(boolean bEnable) {
    boolean bResult = true;  // returning an exception would be more descriptive
    
    // A start request while already scanning does nothing and returns true; a stop request always
    // goes through.
    if ((false==bEnable) || (false==isScanning())) {
      try {
        // Any other state throws, and the catch below turns that into a false result.
        if ((_state==State.ENABLED) || (_state==State.DISABLED) || (_state==State.ENABLING_WITH_SCAN)) {
          if (bEnable) {
            LOG.info("Starting/enabling a Bluetooth LE scan for locks");

            // The "directBLE" metadata value decides whether the adapter is switched on directly
            // or through the user prompt; when it is missing, the prompt is used.
            Boolean bDirect = (Boolean) _context.getMetaDataValue("directBLE");
            enableBLE(true, (null!=bDirect ? bDirect : false));

            if (getBLEAdapter().isEnabled()) {
              for (BLECommCallback callback : _bleCallback) {
                callback.onScanStarting();
              }
              int state = getBLEAdapter().getState();
              LOG.info("BLEAdapter state is:" + _state + " Is ON? :" +(state == BluetoothAdapter.STATE_ON));
              // Any running discovery or earlier LE scan is stopped before a new LE scan starts.
              cancelDiscovery();
              LOG.debug("Starting BLE scan");
              initScanning();
            } else {
              // The adapter is not on yet. The receiver sees this state at STATE_ON and calls
              // enableBLEScan(true) again to start the scan.
              _state = State.ENABLING_WITH_SCAN;
            }
  
            // Runs whether or not the scan has started, so idle devices are marked SCANNING either
            // way.
            rescanDevices();
            bResult = _isScanning;
          } else {
            LOG.debug("Stopping BLE scan");
            cancelDiscovery();
            // The flag is cleared only after cancelDiscovery returns; if it throws, the flag stays
            // set and false is returned.
            _isScanning = false;
          }
        } else {
          throw new IllegalStateException("The device was not in the enabled/disabled state: state = " + _state);
        }
      } catch (Exception e) {
        LOG.warn("Failed to enable/disable Bluetooth scan", e);
        bResult = false;
      }
    }
    
    return bResult;
  }
  
  @Override
  protected void initScanning() {
      // _isScanning is set only when the platform accepts the scan; on refusal the flag is left as
      // it was and every comm callback gets an error.
      if (getBLEAdapter().startLeScan(_scanner)) {
        _isScanning = true;
      } else {
        onStartScanFailed();
      }
  }
  
  @Override
  protected void cancelDiscovery() {
    // When the adapter is off, nothing is stopped here, because neither discovery nor an LE scan
    // can be running.
    if (getBLEAdapter().isEnabled()) {
      if (getBLEAdapter().isDiscovering()) {
        LOG.info("========= CAncelling Bluetooth discovery");
        getBLEAdapter().cancelDiscovery();
      }
      getBLEAdapter().stopLeScan(_scanner);
    }
  }
  
  @Override
  public void onStartScanFailed() {
    Exception e = new BLEAdapterException("Could not start BLE scan");
    LOG.warn("Starting BLE scan failed", e);
    for (BLECommCallback callback : _bleCallback) {
      callback.onError(e);
    }
  }
  
  void rescanDevices() {
    Collection<BLEDevice> devices = getDevices();
    for (BLEDevice d : devices) {
      AndroidBLEDevice device = (AndroidBLEDevice) d;
      // Connected and connecting devices keep their scan state. Every other device is set to
      // SCANNING so the next timeout can tell which ones have not been seen.
      if (!device.isConnected() && !device.isConnecting()) {
        device._scanState = BLEDevice.BLEDeviceScanState.SCANNING;
      }
    }
  }
  
  @KeepName
  public void onBLEScanTimeout() {
    LOG.info("BLE scan timed out");
    Collection<BLEDevice> devices = getDevices();
    for (BLEDevice d : devices) {
      AndroidBLEDevice device = (AndroidBLEDevice)d;
      // Devices still in SCANNING at timeout become UNAVAILABLE, and isAvailable then returns
      // false for them.
      if (device._scanState == BLEDevice.BLEDeviceScanState.SCANNING) {
        device._scanState = BLEDevice.BLEDeviceScanState.UNAVAILABLE;
      }
    }
    // When no scan is running, the timeout only updates scan states: it does not restart, re-arm
    // or notify.
    if (isScanning()) {
      // Stopping before starting matters here, because enableBLEScan(true) does nothing while a
      // scan is already running.
      enableBLEScan(false);
      enableBLEScan(true);
      if(null != _bleScanOptions){
        if(_bleScanOptions.scanTimeout>0) {
          // Removes any pending scanTimeout before posting it again, so only one repeat is queued
          // at a time.
          resetTimeout();
          handler.postDelayed(scanTimeout, _bleScanOptions.scanTimeout);
        }
      }
      
      for (BLECommCallback c : _bleCallback) {
        c.onScanTimeout();
      }
    }
  }
  
  void resetTimeout() {
    handler.removeCallbacks(scanTimeout);
  }
  
  /**
   * Returns true when any scan-option service UUID appears in the device's list. The comparison is
   * exact string matching, so the case must match: lists built from cached services are lower
   * case. For example, options ["x","y"] and device ["y"] give true.
   */
  boolean findScanService(BLEDevice d) {
    boolean bFound = false;
    List<String> uuids = d.getServiceUUIDs();
    for (String suuid: _bleScanOptions.serviceUUID) {
      if (uuids.indexOf(suuid) != -1) {
        bFound = true;
        break;
      }
    }
    return bFound;
  }

  @Override
  synchronized public void unstall(BLEDevice device, BLEOperation op) {
    ((AndroidBLEDevice)device).unstall(op);
  }
  
  @Override
  synchronized public void stall(BLEDevice device, BLEOperation op) {
    ((AndroidBLEDevice)device).stall(op);
  }

  @Override
  synchronized public void continueOp(BLEDevice device, BLEOperation op) {
    ((AndroidBLEDevice) device).continueOp(op);
  }

  @Override
  synchronized public void stopOp(BLEDevice device, BLEOperation op) {
    ((AndroidBLEDevice) device).stopOp(op);
  }

  @Override
  synchronized public BLEOperation getCurrentOperation(BLEDevice device) {
    return ((AndroidBLEDevice)device).getCurrentOperation();
  }

  @Override
  synchronized public BLEOperation peekNextOperation(BLEDevice device) {
    return ((AndroidBLEDevice)device).peekNextOperation();
  }
  
  @Override
  synchronized public void cancelOperations(BLEDevice device) {
    ((AndroidBLEDevice)device).cancelOperations();
  }

  /**
   * Exposes the scanner chosen in initScanOptions, or null before that has run.
   */
  public BLEScanCallback get_scanner() {
    return _scanner;
  }

  /**
   * Each device is its own GATT client callback and, as an inner class, reaches the comm's
   * _bleCallback listeners and findBLEDevice. Its connection state, scan state, queue and
   * in-flight operation are read and written under the _operations monitor.
   */
  public class AndroidBLEDevice extends BluetoothGattCallback implements BLEDevice {
    /**
     * Set by connectGatt and cleared by close; isConnected also needs this to be non-null.
     */
    BluetoothGatt _connection;
    String        _msid;
    /**
     * Filled from UUID broadcasts before connection; getServiceUUIDs uses it only while no
     * services are cached.
     */
    ArrayList<String> _serviceUUIDs;
    /**
     * Maps a lower-case service UUID to a map of lower-case characteristic UUID to characteristic.
     * It is created on the first cacheCharacteristics and guarded by its own monitor.
     */
    Map<String, Map<String, BluetoothGattCharacteristic>> _services;
    /**
     * Per-device listeners for notifications and indications; subscribeAsync keeps duplicates out.
     */
    ArrayList<BLECommCallback> _callbacks = new ArrayList<BLECommCallback>();
    BLEDeviceState               _state                     = BLEDeviceState.DISCONNECTED;
    Callback performNextOperation    = new Callback(this, "performNextOperation");
    Callback connect                 = new Callback(this, "connectImpl");
    Callback finalizeConnection      = new Callback(this, "finalizeConnection");
    Callback disconnect              = new Callback(this, "disconnectImpl");
    Callback disconnectWithCallbacks = new Callback(this, "disconnectWithCallbacks", CallbackType.class);
    Callback onDescriptorWrite       = new Callback(this, "onDescriptorWriteImpl",       BluetoothGatt.class, BluetoothGattDescriptor.class, int.class);
    Callback onCharacteristicChanged = new Callback(this, "onCharacteristicChangedImpl", BluetoothGatt.class, BluetoothGattCharacteristic.class, byte[].class);
    Callback onCharacteristicWrite   = new Callback(this, "onCharacteristicWriteImpl",   BluetoothGatt.class, BluetoothGattCharacteristic.class, int.class);
    Callback onCharacteristicRead    = new Callback(this, "onCharacteristicReadImpl",    BluetoothGatt.class, BluetoothGattCharacteristic.class, int.class);
    /**
     * Kept in descending priority order, with the head run next. It also serves as the lock for
     * this device's state.
     */
    List<BLEOperation>       _operations                = new ArrayList<BLEOperation>(MAX_OPERATIONS);
    /**
     * The operation that has been issued and is waiting for its GATT completion. null means
     * nothing is in flight, which lets doOperation start processing itself.
     */
    BLEOperation                 _lastOperation             = null;
    BluetoothDevice              _device;
    BLEDeviceScanState           _scanState;
    
    AndroidBLEDevice(BluetoothDevice device) {
      _device     = device;
      _scanState  = BLEDeviceScanState.SCANNING;
    }

    @Override
    public void subscribeAsync(BLECommCallback cb) {
      // Duplicates are detected with indexOf, so equals decides whether a listener is already
      // present.
      if (-1==_callbacks.indexOf(cb)) {
        _callbacks.add(cb);
      }
    }

    @Override
    public void unsubscribeAsync(BLECommCallback cb) {
      _callbacks.remove(cb);
    }
    
    @Override
    public BLEDeviceState getState() {
      synchronized (_operations) {
        return _state;
      }
    }
    
    @Override
    public BLEDeviceState setState(BLEDeviceState state) {
      synchronized (_operations) {
        if (state != _state) {
          LOG.debug("Device {} was in state {}, is now in state {}", getUUID(), _state, state);
        }
        _state = state;
        return _state;
      }
    }
    
    @Override
    public BLEDeviceScanState getScanState() {
      synchronized (_operations) {
        return _scanState;
      }
    }
    
    @Override
    public BLEDeviceScanState setScanState(BLEDeviceScanState state) {
      synchronized (_operations) {
        if (state != _scanState) {
          LOG.debug("Device {} was in scan state {}, is now in scan state {}", getUUID(), _scanState, state);
        }
        _scanState = state;
        return _scanState;
      }
    }

    @Override
    public String getName() {
      return _device.getName();
    }
    
    @Override
    public void setUUID(String n) {
      _msid = n;
    }
    
    @Override
    public String getUUID() {
      return _msid;
    }

    @Override
    public String getAddress() {
      return _device.getAddress();
    }
    
    /**
     * peekNextOperation returns non-null only for a non-empty queue, so the result is true exactly
     * when operations are queued. An in-flight _lastOperation alone does not count as pending.
     */
    @Override
    public boolean pending() {
      synchronized (_operations) {
        BLEOperation op = peekNextOperation();
        return ((null != op && op.stall) || (_operations.size() > 0));
      }
    }
    
    @Override
    public List<String> getServiceUUIDs() {
      List<String> uuids;
      
      // After discovery, returns a fixed-size snapshot of the cached lower-case service keys.
      // Before that, returns the broadcast list itself, which is null if no UUID broadcast has
      // arrived.
      if (_services != null) {
        synchronized (_services) {
          uuids = Arrays.asList(_services.keySet().toArray(new String[0]));
        }
      } else {
        uuids = _serviceUUIDs;
      }
      
      return uuids;
    }
    
    @Override
    public BLEOperation setUpdateIndicationFlag(String serviceUUID, String charUUID, String descriptorUUID, BLECommCallback callback) {
      // Builds an operation with code 5 that writes the standard enable-indication descriptor
      // value. Priority 255 places it ahead of every queued operation with a lower priority.
      BLEOperation op = new BLEOperation().init(5, serviceUUID, charUUID, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE.length, callback);
      op.descriptor = descriptorUUID;
      op.priority = 255;
      doOperation(op);
    
      return op;
    }
    
    @Override
    public BLEOperation setUpdateNotificationFlag(String serviceUUID, String charUUID, String descriptorUUID, BLECommCallback callback) {
      // Same as the indication variant, with code 6 and the standard enable-notification value.
      BLEOperation op = new BLEOperation().init(6, serviceUUID, charUUID, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.length, callback);
      op.descriptor = descriptorUUID;
      op.priority = 255;
      doOperation(op);

      return op;
    }
    
    @Override
    public String[] getCharacteristics(BLECharacteristicFilter filter) {
      return null;
    }

    public void addServiceUUIDs(ParcelUuid uuid) {
      // UUID.toString yields lower-case hex, so the strings stored here match the form used by the
      // cached service keys.
      if (_serviceUUIDs==null) {
        _serviceUUIDs = new ArrayList<String>();
      }
      String struuid = uuid.getUuid().toString();
      if (_serviceUUIDs.indexOf(struuid)==-1) {
        _serviceUUIDs.add(struuid);
      }
    }

    public Map<String, BluetoothGattCharacteristic> getServiceCharacteristicsMap(String uuid) {
      Map<String, BluetoothGattCharacteristic> map;

      // The key must be lower case to match. The returned map is the cached map itself, not a
      // copy.
      if (_services==null) {
        map = null;
      } else {
        synchronized(_services) {
          map = _services.get(uuid);
        }
      }

      return map;
    }

    public void cacheCharacteristics(BluetoothGattService service) {
      if (_services==null) {
        _services = new HashMap<String, Map<String, BluetoothGattCharacteristic>>();
      }
      synchronized(_services) {
        Map<String, BluetoothGattCharacteristic> serviceMap = new HashMap<String, BluetoothGattCharacteristic>();
        // Caching a service a second time replaces its earlier characteristic map.
        _services.put(service.getUuid().toString().toLowerCase(), serviceMap);

        for (BluetoothGattCharacteristic chr : service.getCharacteristics()) {
          serviceMap.put(chr.getUuid().toString().toLowerCase(), chr);
        }
      }
    }

    public BluetoothGattCharacteristic getCharacteristic(String serviceUuid, String uuid) {
      BluetoothGattCharacteristic characteristic = null;
      if (_services!=null) {
        synchronized (_services) {
          // Only the characteristic UUID is lower-cased here, so callers must already pass the
          // service UUID in lower case; an upper-case service UUID finds nothing and returns null.
          Map<String,BluetoothGattCharacteristic> serviceMap = _services.get(serviceUuid);
          if (serviceMap!=null) {
            characteristic = serviceMap.get(uuid.toLowerCase());
          }
        }
      }
      return characteristic;
    }

    public BluetoothGattDescriptor getDescriptor(String suuid, String uuid, String descuuid) {
      BluetoothGattDescriptor desc;

      BluetoothGattCharacteristic chr = getCharacteristic(suuid, uuid);

      if (chr == null) {
        desc = null;
      } else {
        // UUID.fromString throws IllegalArgumentException for a malformed descriptor UUID string.
        desc = chr.getDescriptor(UUID.fromString(descuuid));

        if (desc == null) {
          // When the characteristic does not list the descriptor, a readable and writable one is
          // created and attached locally, so a descriptor write still has an object to send.
          desc = new BluetoothGattDescriptor(UUID.fromString(descuuid), BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
          chr.addDescriptor(desc);
        }
      }

      return desc;
    }
    
    /**
     * Checks the stop flag of the queue head, not of the in-flight operation. A stopped head keeps
     * triggerNextOperationImpl from scheduling anything.
     */
    private boolean isStopped() {
      synchronized(_operations) {
        BLEOperation op = peekNextOperation();
        return (op != null) && op.stop;
      }
    }

    public void stall(BLEOperation op) {
      synchronized(_operations) {
        LOG.debug("BLECommImpl.stopOperations() - isStopped = " + isStopped());
        if (op != null) {
          // The stall flag is read only by pending(); it does not block scheduling by itself.
          op.stall = true;
        }
      }
    }
  
    public void unstall(BLEOperation op) {
      // Read before taking the lock. The flag cleared below belongs to the in-flight operation,
      // whichever it is.
      boolean isStopped = isStopped();
      
      synchronized(_operations) {
        LOG.debug("BLECommImpl.continueOperations() - isStopped = " + isStopped);
        
        if (_lastOperation != null) {
          _lastOperation.stall = false;
        }
      }
      
      if (isStopped) {
        // The trigger receives the head's stop state as it is now, so it schedules only if that
        // head is no longer stopped.
        triggerNextOperationImpl(isStopped(), ((_lastOperation!=null) ? _lastOperation.nextTimeout : 0));
      }
    }
    
    public void stopOp(BLEOperation op) {
      synchronized(_operations) {
        LOG.debug("BLECommImpl.continueOp() - isStalled = " + isStopped());
      
        if (op!=null) {
          // Once this operation reaches the head of the queue, it holds up everything behind it
          // until continueOp clears the flag.
          op.stop = true;
        }
      }
    }
  
    public void continueOp(BLEOperation op) {
      synchronized(_operations)
      {
        LOG.debug("BLECommImpl.continueOp() - isStalled = " + isStopped());
      
        if (op != null) {
          // If op is the head, isStopped() is now false, so the next operation is scheduled after
          // op.nextTimeout. If op is further back, clearing the flag is enough, and it will run
          // when it reaches the head.
          op.stop = false;
          BLEOperation nextOp = peekNextOperation();
          if (op == nextOp) {
            triggerNextOperationImpl(isStopped(), nextOp.nextTimeout);
          }
        }
      }
    }
    
    public void cancelOperations() {
      synchronized (_operations) {
        LOG.info("Cancelling operations");
        // Clearing the in-flight marker means a late completion for a cancelled operation finds no
        // operation, skips its callbacks and only triggers the next one.
        _lastOperation = null;
        _operations.clear();
      }
    }

    public void doOperation(BLEOperation op) {
      boolean bTriggerNext = false;

      synchronized (_operations) {
        // operation is added to operations in order of priority, where the highest priority is executed first.
        int index = -1;
        int i = 0;
        // The new operation goes before the first queued one with a strictly lower priority, so
        // equal priorities keep arrival order. For example, with [255,10,10], a 10 is appended at
        // the end, while a 50 is placed at index 1.
        for (BLEOperation iter : _operations) {
          if (op.priority > iter.priority) {
            index = i;
            break;
          }
          i++;
        }

        if (index != -1) {
          _operations.add(index, op);
        } else {
          _operations.add(op);
        }

        // Processing starts here only when the insert went into an empty queue and no operation
        // is in flight. Otherwise the completion handler of the previous operation starts the
        // next one through triggerNextOperation.
        if ((_operations.size() == 1) && (_lastOperation == null)) {
          bTriggerNext = true;
        }
      }

      if (bTriggerNext) {
        triggerNextOperation(null);
      }
    }
      
    public void triggerNextOperation(BLEOperation lastOp) {
      synchronized (_operations) {
        // Clears the marker only when it still names lastOp, so a completion for an older
        // operation cannot clear a newer one that is in flight.
        if ((lastOp != null) && (_lastOperation == lastOp)) {
          _lastOperation = null;
        }
      }
      // A null lastOp, used when doOperation kicks off processing, schedules with no extra delay.
      triggerNextOperationImpl(isStopped(), ((lastOp!=null) ? lastOp.nextTimeout :0));
    }
      
    protected void triggerNextOperationImpl(boolean bStall, long timeout) {
      boolean bContext = isConnected();
      // Nothing runs until the device is CONNECTED with a live GATT client. Queued work waits, and
      // finalizeConnection triggers it.
      if(bContext) {
        boolean bHasMore;
        synchronized (_operations) {
          bHasMore = (_operations.size() > 0);
        }

        if(bHasMore) {
          // A stopped head blocks scheduling. continueOp or unstall triggers again after the flag
          // is cleared.
          if (!bStall) {
            LOG.debug("triggerNextOperationImpl: operations = {}, bStall = {}, timeout = {}", _operations.size(), bStall, timeout);
            _handler.runLaterOnce(performNextOperation, timeout);
          }
        }
      } else {
        LOG.debug("triggerNextOperationImpl: skipping because the device was not connected. operations = {}, bStall = {}, timeout = {}", _operations.size(), bStall, timeout);
      }
    }
    
    public BLEOperation peekNextOperation() {
      synchronized (_operations) {
        return (_operations.size() > 0) ? _operations.get(0) : null;
      }
    }

    public BLEOperation getCurrentOperation() {
      synchronized (_operations) {
        return _lastOperation;
      }
    }

    @KeepName
    public void performNextOperation() {
      BLEOperation op = null;
      boolean bRetval = false;
    
      synchronized(_operations) {
        if (_operations.size()>0) {
          // The head leaves the queue and becomes the in-flight operation before any GATT call is
          // made.
          op = _operations.remove(0);
          _lastOperation = op;
    
          LOG.debug("{} with bytes: {}", op.operation, ((op.data != null) ? Data.printBytes(op.data, op.offset, op.length) : null));
        }
      }
    
      if (null != op) {
        // op.cb is called without a null check, so every queued operation needs a callback.
        op.cb.onOperationStart(this, op);
        
        for (BLECommCallback c : _bleCallback) {
          c.onOperationStart(this, op);
        }

        synchronized (_operations) {
          // Connection is checked again under the lock, since the device may have dropped after
          // the operation was scheduled. If it has, no call is made, bRetval stays false, and the
          // error path below runs.
          if (isConnected()) {
            switch (op.operation) {
              case BLEOperation.READ: {
                bRetval = _readCharacteristic(op.service, op.uuid, op.cb);
                break;
              }
              case BLEOperation.WRITE: {
                // Only the slice data[offset, offset+length) is sent. For example, offset 2 and
                // length 3 on a 6-byte array send bytes 2..4; a slice out of range throws from
                // arraycopy.
                byte[] datain = new byte[op.length];
                System.arraycopy(op.data, op.offset, datain, 0, datain.length);

                bRetval = _writeCharacteristic(op.service, op.uuid, datain, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, op.cb);
                if (bRetval) {
                  // A write without response gets no write callback, so complete it here.
                  BluetoothGattCharacteristic chr = getCharacteristic(op.service, op.uuid);
                  // Status 0 equals GATT_SUCCESS, so this write without response is reported as
                  // successful once the stack accepts it, and the queue moves on through
                  // onCharacteristicWriteImpl.
                  onCharacteristicWrite(_connection, chr, 0);
                }
                break;
              }
              case BLEOperation.WRITE_READ: {
                byte[] datain = new byte[op.length];
                System.arraycopy(op.data, op.offset, datain, 0, datain.length);

                // A write with response: completion and the next operation wait for the stack's
                // write callback.
                bRetval = _writeCharacteristic(op.service, op.uuid, datain, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, op.cb);
                break;
              }
              case BLEOperation.WRITE_DESCRIPTOR:
              case BLEOperation.WRITE_INDICATION:
              case BLEOperation.WRITE_NOTIFICATION: {
                byte[] datain = new byte[op.length];
                System.arraycopy(op.data, op.offset, datain, 0, datain.length);

                // For indication and notification, local delivery is switched on first. If the
                // characteristic is not cached, bRetval stays false and no descriptor write is
                // attempted.
                if ((op.operation == BLEOperation.WRITE_INDICATION) || (op.operation == BLEOperation.WRITE_NOTIFICATION)) {
                  BluetoothGattCharacteristic chr = getCharacteristic(op.service, op.uuid);
                  if (chr != null) {
                    _connection.setCharacteristicNotification(chr, true);
                    bRetval = true;
                  }
                }
                if (bRetval || (op.operation == BLEOperation.WRITE_DESCRIPTOR)) {
                  bRetval = _writeDescriptor(op.service, op.uuid, op.descriptor, datain, op.cb);
                }
                break;
              }
            }

            // A failed issue leaves nothing in flight, so a completion callback cannot be matched
            // to this operation.
            if (bRetval==false) {
              _lastOperation = null;
            }
          }
        }

        // On failure, the operation's callback gets an error and then a completion with result 0,
        // and every comm listener gets the completion. The queue then moves on after
        // op.nextTimeout.
        if (bRetval==false) {
          LOG.warn("Failed Operation {}", op);
          op.cb.onOperationError(this, op, new Exception("Operation failed " + op));
          op.cb.onOperationComplete(this, op, 0);
          for (BLECommCallback c : _bleCallback) {
            c.onOperationComplete(this, op, 0);
          }
          triggerNextOperation(op);
        }
      }
    }
    
    boolean _readCharacteristic(String suuid, String uuid, BLECommCallback readCB) {
      boolean bRetval = false;
    
      BluetoothGattCharacteristic chr = getCharacteristic(suuid, uuid);
      if (chr != null) {
        // False when the characteristic is not cached or the stack refuses to start the read.
        bRetval = _connection.readCharacteristic(chr);
      }
      
      return bRetval;
    }
    
    boolean _writeCharacteristic(String suuid, String uuid, byte[] data, int writeType, BLECommCallback readCB) {
      boolean bRetval = false;

      BluetoothGattCharacteristic chr = getCharacteristic(suuid, uuid);
      LOG.debug("writeCharacteristic: device = " + _connection.getDevice().getName() + ", characteristic = " + (chr != null ? chr.getUuid() : null));
      if (chr != null) {
        // Value and write type are set on the shared characteristic object right before the write,
        // because the stack sends whatever the object holds.
        chr.setValue(data);
        chr.setWriteType(writeType);
        bRetval = _connection.writeCharacteristic(chr);
      }

      return bRetval;
    }

    boolean _writeDescriptor(String suuid, String uuid, String descuuid, byte[] data, BLECommCallback readCB) {
      boolean bRetval = false;

      BluetoothGattDescriptor d = getDescriptor(suuid, uuid, descuuid);
      if (d != null) {
        d.setValue(data);
        // False when the descriptor cannot be found or created, or the stack refuses the write.
        bRetval = _connection.writeDescriptor(d);
      }

      return bRetval;
    }
    
    /**
     * Does nothing while already CONNECTING or CONNECTED, so a repeated connect request does not open a second
     * GATT client. connectGatt is asked not to auto-connect.
     */
    @KeepName
    public void connectImpl() {
      synchronized(_operations) {
        // Takes the _operations monitor for the whole attempt, including the retry sleeps below.
        if ((_state != BLEDeviceState.CONNECTING) && (_state != BLEDeviceState.CONNECTED)) {
          LOG.debug("Connecting to GATT server, device: " + getUUID());
          BLEDeviceState oldState = getState();
          setState(BLEDeviceState.CONNECTING);

          try {
            // The device itself is registered as the GATT callback for this client.
            _connection = _device.connectGatt(App.getApp(), false, this);
          } catch (Throwable ex) {
            LOG.error("FAILED TO CONNECT TO GATT server", ex);
          }

          if (_connection != null) {
            LOG.info("Connect to Bluetooth");
            boolean isSuccess = false;

            // Up to three connect() calls, with a 100-ms sleep after each failure, so three
            // failures block the caller for about 300 ms. An interrupt during a sleep ends the
            // retries early.
            for (int i=0; i<3; i++) {
              isSuccess = _connection.connect();
              if (isSuccess) {
                break;
              } else {
                LOG.info("COnnect to Bluetooth failed. Attempt #" + i);

                try {
                  Thread.sleep(100); //wait 100 ms
                } catch (Throwable e) {
                  break;
                }
              }
            }

            if (!isSuccess) {
              // close() drops the client and sets DISCONNECTED, and then the state held before the
              // attempt is put back.
              close();
              setState(oldState);
              Exception e = new BLEConnectionException("Bluetooth rejected to connectL");
              LOG.warn("Connecting to GATT server failed", e);
              for (BLECommCallback c : _bleCallback) {
                c.onDeviceError(this, e);
              }
            }
          } else {
            // connectGatt returned null or threw, so the state goes back and every comm listener
            // gets a device error.
            setState(oldState);

            Exception e = new BLEConnectionException("Connection was NULL");
            LOG.warn("Connecting to GATT server", e);
            for (BLECommCallback c : _bleCallback) {
              c.onDeviceError(this, e);
            }
          }
        }
      }
    }
    
    public void connect() {
        // Runs synchronously on whatever thread calls it, unlike disconnect.
        connectImpl();
    }
    
    public void disconnect() {
      // Tears down directly on the main thread; from any other thread, it hands disconnectImpl to
      // the CallbackHandler.
      if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        disconnectImpl();
      } else {
        CallbackHandler.getInstance().run(disconnect);
      }
    }
    
    public void connectInternal() {
      if (null != _connection) {
        LOG.info("Connected to GATT server, device: " + _connection.getDevice().getName());
        List<BluetoothGattService> services = _connection.getServices();
        // When the stack already holds services for this client, they are treated as discovered
        // with status 0, the success value, and no new discovery runs.
        if ((null != services) && (0 != services.size())) {
          Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_DISCOVER_SERVICES);
          onServicesDiscovered(_connection, 0);
          Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_DISCOVER_SERVICES);
        } else {
          Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_DISCOVER_SERVICES);
          // The timed event started here is ended in onServicesDiscovered when discovery
          // completes.
          _connection.discoverServices();
        }
      } else {
        LOG.info("===Failed Connect to GATT server, device. Connection is null");
      }
    }
    
    @KeepName
    public void disconnectWithCallbacks(CallbackType type) {
      disconnect();
    
      switch (type) {
        case DISCONNECT: {
          for (BLECommCallback c : _bleCallback) {
            // Listeners receive the device found through findBLEDevice, not necessarily this
            // object.
            c.onDisconnectDevice(findBLEDevice(_device));
          }
          break;
        }
          
        case DEVICE_ERROR: {
          for (BLECommCallback c : _bleCallback) {
            c.onDeviceError(findBLEDevice(_device), new Exception("Failure to discover services on device"));
          }
          break;
        }
      }
    }
    
    @KeepName
    public void disconnectImpl() {
      synchronized(_operations) {
        // The queue is dropped only when a client exists, but the state always ends as
        // DISCONNECTED.
        if (_connection != null) {
          cancelOperations();
          disconnectInternal();
        }
        
        LOG.info("============ DISCONNECTED disconnectImpl");
        setState(BLEDeviceState.DISCONNECTED);
      }
    }
    
    void disconnectInternal() {
      synchronized(_operations) {
        // Errors from the stack's disconnect are ignored, so close() and the reset below always
        // run.
        try {
          _connection.disconnect();
        } catch (Throwable e) {}
        // DISCONNECTING is visible only for a moment, because close() below sets DISCONNECTED.
        setState(BLEDeviceState.DISCONNECTING);

        close();

        _lastOperation = null;
      }
    }

    void close() {
      try {
        synchronized (_operations) {
          // Safe to call twice: a second call finds no client, logs, and sets DISCONNECTED again.
          if (_connection != null) {
            _connection.close();
            LOG.info("Closed GATT connection");
          }
          _connection = null;

          LOG.info("============ DISCONNECTED DISCONNECTED");
          setState(BLEDeviceState.DISCONNECTED);
        }
      }
      catch(Throwable e) {
        LOG.warn("There was an unknown exception during BLECommImpl.close(): {}", e.getMessage());
      }
    }
    
    @Override
    public boolean isConnected() {
      synchronized (_operations) {
        // Requires both a live client and CONNECTED, so a device that is still discovering
        // services does not count as connected.
        return ((_connection != null) && (_state == BLEDeviceState.CONNECTED));
      }
    }
    
    @Override
    public boolean isConnecting() {
      synchronized (_operations) {
        return ((_connection != null) && (_state == BLEDeviceState.CONNECTING));
      }
    }
    
    @Override
    public boolean isAvailable() {
      synchronized (_operations) {
        // True in every scan state except UNAVAILABLE, which only the scan timeout sets in this
        // class.
        return (_scanState != BLEDeviceScanState.UNAVAILABLE);
      }
    }
    
    @Override
    public boolean isInUse() {
      synchronized (_operations) {
        return (_scanState == BLEDeviceScanState.IN_USE);
      }
    }
    
    @Override
    public boolean isOperationPending(BLEOperation op) {
      synchronized (_operations) {
        // The in-flight check compares identity, while the queue check relies on equals.
        return ((_lastOperation == op) || (_operations.contains(op)));
      }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // The status argument is ignored; only the new profile state decides what happens.
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        LOG.info("==========onConnectionStateChange  NEW STATE BluetoothProfile.STATE_CONNECTED");
        connectInternal();
      } else if ((newState == BluetoothProfile.STATE_DISCONNECTED)&&(_state!=BLEDeviceState.DISCONNECTED)) {
        LOG.info("==========DISCONNECTED onConnectionStateChange");
        setState(BLEDeviceState.DISCONNECTED);
        disconnectWithCallbacks(CallbackType.DISCONNECT);
        
        LOG.debug("Disconnected from GATT server, device: " + gatt.getDevice().getName());
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_DISCOVER_SERVICES);
      Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_DISCOVER_CHARACTERISTICS);
      // Every service is cached before finalizeConnection is handed off, so queued operations find
      // their characteristics.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        LOG.debug("Discovering GATT services: " + gatt);
        
        List<BluetoothGattService> services = gatt.getServices();
        
        for (BluetoothGattService s : services) {
          cacheCharacteristics(s);
        }

        Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CONNECTION_DISCOVER_CHARACTERISTICS);
        
        _handler.run(finalizeConnection);
      } else if (_state != BLEDeviceState.DISCONNECTED) {
        LOG.warn("GATT service discovery failure: " + gatt);
        disconnectWithCallbacks(CallbackType.DEVICE_ERROR);
      }
    }

    @KeepName
    public void finalizeConnection() {
      if (_connection != null) {
        LOG.debug("Finalizing GATT connection: " + _connection);
        
        // Repeated calls on an already CONNECTED device do nothing, so listeners hear of the
        // connection only once.
        if (_state != BLEDeviceState.CONNECTED) {
          LOG.debug("Device {} is connected. Passing this along to {} higher level callbacks", getUUID(), _bleCallback.size());
          setState(BLEDeviceState.CONNECTED);
          
          for (BLECommCallback c : _bleCallback) {
            c.onConnectDevice(findBLEDevice(_connection.getDevice()));
          }
  
          // Operations queued before the connection start after BLE_FIRST_COMMAND_DELAY, unless
          // the queue head is stopped.
          triggerNextOperationImpl(isStopped(), BLE_FIRST_COMMAND_DELAY);
        }
      }
    }

    /**
     * Callback to a completed read operation.
     *
     * Note: THIS IS EXECUTED ON THE BLUETOOTH THREAD. PROCESS QUICKLY.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // Only hands the call to the CallbackHandler. The queue and listeners are touched in
      // onCharacteristicReadImpl.
      _handler.run(onCharacteristicRead, gatt, characteristic, status);
    }
      
    public void onCharacteristicReadImpl(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      BLEDevice device = findBLEDevice(gatt.getDevice());
      BLEOperation op;

      synchronized (_operations) {
        // The completion is matched to whatever is in flight, not to the characteristic. A
        // mismatch is only logged.
        op = _lastOperation;
      }

      if (op != null) {
        if (op.operation != BLEOperation.READ) {
          LOG.warn("Out of order exception... read/writes were not executed in order");
        }

        // The read value replaces the operation's data, with offset 0 and length set to the
        // value's size, or 0 when it is null.
        op.data = characteristic.getValue();
        op.offset = 0;
        op.length = ((op.data != null) ? op.data.length : 0);

        // Exceptions from listeners are logged and swallowed so the queue still moves on below.
        try {
          op.cb.onOperationComplete(device, op, ((status == BluetoothGatt.GATT_SUCCESS) ? 1 : 0));
          for (BLECommCallback c : _bleCallback) {
            c.onOperationComplete(device, op, ((status == BluetoothGatt.GATT_SUCCESS) ? 1 : 0));
          }
        } catch (Throwable e) {
          LOG.warn("Exception in onOperationComplete callbacks: ", e);
        }
      }

      triggerNextOperation(op);
    }

    /**
     * Callback to a completed write operation.
     *
     * Note: THIS IS EXECUTED ON THE BLUETOOTH THREAD. PROCESS QUICKLY.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      _handler.run(onCharacteristicWrite, gatt, characteristic, status);
    }

    public void onCharacteristicWriteImpl(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      LOG.debug("onCharacteristicWrite: " + gatt.getDevice().getName() + ", characteristic = " + characteristic.getUuid());

      AndroidBLEDevice device = (AndroidBLEDevice) findBLEDevice(gatt.getDevice());
      BLEOperation op;

      synchronized (_operations) {
        op = _lastOperation;
      }

      if (op != null) {
        if ((op.operation != BLEOperation.WRITE) && (op.operation != BLEOperation.WRITE_READ)) {
          LOG.warn("Out of order exception... read/writes were not executed in order");
        }

        int result = ((status == BluetoothGatt.GATT_SUCCESS) ? 1 : 0);
        try {
          // complete is true only when the stack reports GATT_SUCCESS, which the result maps to 1,
          // and 0 otherwise.
          op.complete = (result == 1);

          op.cb.onOperationComplete(device, op, result);
          for (BLECommCallback c : BLECommImpl.this._bleCallback) {
            c.onOperationComplete(device, op, result);
          }
        } catch (Throwable e) {
          LOG.warn("Exception in onOperationComplete callbacks: ", e);
        }
      }

      // Runs even when nothing was in flight; a null operation then schedules with no delay.
      triggerNextOperation(op);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      LOG.debug("onCharacteristicChanged: " + gatt.getDevice().getName() + ", characteristic = " + characteristic.getUuid());
      
      // Called on the stack's thread. Lookup uses the lower-case service UUID, matching the cache
      // keys.
      String suuid = characteristic.getService().getUuid().toString().toLowerCase();
      Map<String, BluetoothGattCharacteristic> map = getServiceCharacteristicsMap(suuid);

      // Only characteristics cached for this device are forwarded.
      if ((map != null) && (map.containsValue(characteristic))) {
        LOG.debug("Characteristic changed  = " + characteristic);
        byte bytes[] = characteristic.getValue();
        LOG.debug("Bytes read (sync): " + Data.printBytes(bytes));
        // The value is copied here, before the hand-off, because the characteristic object is
        // shared and a later update could change its bytes before the handler runs.
        bytes = Arrays.copyOf(bytes, bytes.length);

        _handler.run(onCharacteristicChanged, gatt, characteristic, bytes);
      }
    }

    public void onCharacteristicChangedImpl(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] bytes) {
      LOG.debug("Bytes read: " + Data.printBytes(bytes));

      AndroidBLEDevice device = (AndroidBLEDevice)findBLEDevice(gatt.getDevice());
      
      // Per-device subscribers are told first, then the comm listeners. Both get the
      // characteristic UUID in upper case.
      for (BLECommCallback c : _callbacks) {
        c.onOperationAsync(device, characteristic.getUuid().toString().toUpperCase(), bytes);
      }
      
      for (BLECommCallback c : BLECommImpl.this._bleCallback) {
        c.onOperationAsync(device, characteristic.getUuid().toString().toUpperCase(), bytes);
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      _handler.run(onDescriptorWrite, gatt, descriptor, status);
    }
      
    public void onDescriptorWriteImpl(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      LOG.debug("Characteristic descriptor write  = " + descriptor.getUuid() + " status = " + status);

      AndroidBLEDevice device = (AndroidBLEDevice) findBLEDevice(gatt.getDevice());
      BLEOperation op;

      synchronized (_operations) {
        op = _lastOperation;
      }

      if (op != null) {
        if ((op.operation != BLEOperation.WRITE_DESCRIPTOR) && (op.operation != BLEOperation.WRITE_NOTIFICATION) && (op.operation != BLEOperation.WRITE_INDICATION)) {
          LOG.warn("Out of order exception... read/writes were not executed in order");
        } else {
          // An error is raised only for descriptor-type operations with a failing status.
          // Completion is still reported for every operation that was in flight.
          if (status != BluetoothGatt.GATT_SUCCESS) {
            op.cb.onOperationError(this, op, new Exception("Descriptor error status = " + status));
          }
        }

        try {
          op.cb.onOperationComplete(device, op, ((status == BluetoothGatt.GATT_SUCCESS) ? 1 : 0));
          for (BLECommCallback c : BLECommImpl.this._bleCallback) {
            c.onOperationComplete(device, op, ((status == BluetoothGatt.GATT_SUCCESS) ? 1 : 0));
          }
        } catch (Throwable e) {
          LOG.warn("Exception in onOperationComplete callbacks: ", e);
        }
      }

      triggerNextOperation(op);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      // Only logged: no queued operation reads descriptors, so the queue is not moved on here.
      LOG.debug("Characteristic descriptor read  = " + descriptor + " status = " + status);
    }
  }
  
  class BLEIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts that arrive before initContext has set a context are ignored.
      if ((_context != null) && (intent != null)) {
        try {
          String action = intent.getAction();
          if (action != null) {
            if (BluetoothDevice.ACTION_UUID.equals(action)) {
              BluetoothDevice device = (BluetoothDevice) intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
              Object uuids = intent.getExtras().get(BluetoothDevice.EXTRA_UUID);
              ParcelUuid uuid = null;
              // When the extra is an array, only its first entry is kept. An empty array throws,
              // and the catch below logs it.
              if(uuids instanceof Parcelable[]) {
                uuid = (ParcelUuid) ((Parcelable[]) uuids)[0];
              } else if(uuids instanceof ParcelUuid) {
                uuid = (ParcelUuid) uuids;
              }
              LOG.info("Found Bluetooth device with UUID = {}  MAC = {}", uuid, device.getAddress());
              AndroidBLEDevice bleDevice = (AndroidBLEDevice) findBLEDevice(device);
              // Only devices already known to the comm get the UUID; unknown addresses are logged
              // and dropped.
              if((null != uuid) && (null != bleDevice)) {
                bleDevice.addServiceUUIDs(uuid);
              }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
              switch((Integer) intent.getExtras().get(BluetoothAdapter.EXTRA_STATE)) {
                case BluetoothAdapter.STATE_OFF: {
                  LOG.info("Bluetooth adapter turned OFF");
                  // DISABLED is a state enableBLEScan accepts, so the stop goes through. With the
                  // adapter off, cancelDiscovery has nothing to stop and only the scanning flag is
                  // cleared.
                  _state = State.DISABLED;
                  enableBLEScan(false);
                  break;
                }
                case BluetoothAdapter.STATE_ON: {
                  // A scan that was requested while the adapter was off starts now. That call
                  // passes the state check because ENABLING_WITH_SCAN is allowed, and then ENABLED
                  // is set either way.
                  if (_state==State.ENABLING_WITH_SCAN) {
                    LOG.info("Bluetooth adapter turned ON");
                    enableBLEScan(true);
                  }
                  _state = State.ENABLED;
                  break;
                }
                // Transition states such as turning on or turning off are ignored.
                default: {
                  break;
                }
              }
            }
          }
        } catch(Exception e) {
          LOG.warn("BLEIntentReceiver exception", e);
        }
      }
    }
  }

  public static class BLEConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        if (null != intent) {
          String action = intent.getAction();
          if ((action != null) && (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))) {
            BluetoothDevice device = (BluetoothDevice) intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
            // Reaches the comm through the application's service and lock manager, and stops
            // quietly if any link in that chain is null.
            if (App.getApp()!=null && App.getApp().getService()!=null && App.getApp().getService().getLockManager()!=null && App.getApp().getService().getLockManager()._bleComm!=null) {
              AndroidBLEDevice bleDevice = (AndroidBLEDevice) (((BLECommImpl) App.getApp().getService().getLockManager()._bleComm).findBLEDevice(device));

              if (null!=bleDevice) {
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                  if (bleDevice.getUUID()!=null && device.getAddress()!=null) {
                    String uuid = bleDevice.getUUID().toString();
                    String mac = device.getAddress().toUpperCase();
                    LOG.info("ACL_CONNECTED: Bluetooth device connected: {} MAC: {}", uuid, mac);

                    // When the ACL link's MAC differs from the stored one, the upper-case MAC is
                    // saved in the lock settings under the device id and committed. If settings is
                    // null, the exception is caught below.
                    AugustLockSettings settings = App.getApp().getService().getLockManager().getLockSettings(uuid);
                    if (!device.getAddress().toUpperCase().equals(settings.macAddress)) {
                      settings.macAddress = device.getAddress().toUpperCase();
                      App.getApp().getService().getLockManager().commitLockSettings(uuid);
                    }
                  }
                } else {
                  LOG.info("ACL_DISCONNECTED: Bluetooth device disconnected: {}", bleDevice.getUUID());
                }

                // Only logs when a link comes up while the device is regarded as disconnected or
                // disconnecting; the device state is left as it is.
                if ((bleDevice._state==BLEDevice.BLEDeviceState.DISCONNECTED) || (bleDevice._state==BLEDevice.BLEDeviceState.DISCONNECTING)) {
                  if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    LOG.warn("August device is connecting when it should be disconnected!!!");
                  }
                }
              }
            }
          }
        }
      } catch(Throwable e) {
        LOG.warn("BLEIntentReceiver exception", e);
      }
    }
  }
  
  /**
   * Picks which listener notice disconnectWithCallbacks sends after tearing down: a plain
   * disconnect, or a device error for failed service discovery.
   */
  enum CallbackType {
    DISCONNECT, 
    DEVICE_ERROR
  }
}

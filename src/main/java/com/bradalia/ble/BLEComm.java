/*
 * Abstract base for a Bluetooth Low Energy link that owns the device registry, the callback list
 * and operation dispatch, leaving platform work to subclasses. Devices live in _bleDevices keyed
 * by address, are created on first lookup and are cleared by disconnectAll. The readData,
 * writeData and getFirmwareVersion helpers build a BLEOperation and pass it to doOperation.
 * doOperation checks the opcode, hands the operation to doOperationImpl and reports
 * unknown-operation or unknown-UUID results to every registered callback. Scanning, connecting,
 * queue control and adapter restart are left to subclasses.
 */
package com.bradalia.ble;

import android.bluetooth.BluetoothDevice;

import com.bradalia.app.ServiceActivity;
import com.bradalia.util.Callback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth Low Energy comm class for locks
 */
public abstract class BLEComm {
	public final static UUID[] BLE_SERVICE_ARRAY = {
		UUID.fromString("bd4ac610-0b45-11e3-8ffd-0800200c9a66")
	};

	protected BLEScanOptions _bleScanOptions;

	/**
	 * List of callback handlers
	 */
	protected List<BLECommCallback> _bleCallback = new LinkedList<BLECommCallback>();

	/**
	 * List of devices currently managed by this comm
	 */
	protected HashMap<String, BLEDevice> _bleDevices = new HashMap<String, BLEDevice>();

	/**
	 * List of currently pending operations
	 */
	protected List<BLEOperation> _operations = new LinkedList<BLEOperation>();

	/**
	 * Whether we are currently scanning for devices.
	 */
	protected boolean _isScanning;

	public BLEScanOptions getScanOptions() {
		return _bleScanOptions;
	}

	public List<BLECommCallback> getCallbacks() {
		return _bleCallback;
	}

	abstract public void initContext(ServiceActivity serviceActivity);
	abstract public void initScanOptions(BLEScanOptions bleScanOptions);

	abstract public boolean initBLE();
	abstract public boolean enableBLEScan(boolean enabled);

	public synchronized boolean isScanning() {
		return _isScanning;
	}

	abstract public boolean stopScan();

	/**
	 * The devices are copied and the map is cleared under the _bleDevices lock, and the
	 * disconnects then run outside that lock. The copy is needed because getDevices returns a live
	 * view that clear() would empty.
	 */
	public void disconnectAll() {
		Collection<BLEDevice> devices;

		synchronized (_bleDevices) {
			devices = new LinkedList<BLEDevice>(getDevices());
			_bleDevices.clear();
		}
		for (BLEDevice e : devices) {
			disconnectDevice(e);

		}
	}

	abstract public void onEnabled();

	/**
	 * Returns the map's live values view, not a copy. The lock covers only fetching it, so a
	 * caller iterating the view is not protected from concurrent changes.
	 */
	public Collection<BLEDevice> getDevices() {
		synchronized (_bleDevices) {
			return _bleDevices.values();
		}
	}

	/**
	 * Synchronizes on this, the same monitor doOperation holds while it iterates _bleCallback. A
	 * callback that is already present by equals is skipped, so each callback is notified once per
	 * event.
	 */
	public synchronized void registerCallback(BLECommCallback cb) {
		if (_bleCallback.indexOf(cb) == -1) {
			_bleCallback.add(cb);
		}
	}

	public synchronized void unregisterCallback(BLECommCallback cb) {
		_bleCallback.remove(cb);
	}

	abstract public void connectDevice(BLEDevice ble);
	abstract public void disconnectDevice(BLEDevice device);

	abstract public BLEOperation getCurrentOperation(BLEDevice ble);
	abstract public BLEOperation peekNextOperation(BLEDevice ble);

	/**
	 * Returns the queued operation, or null when doOperation returns false.
	 */
	public BLEOperation readData(BLEDevice device, String service,
			String characteristic, BLECommCallback cb) {
		BLEOperation op = new BLEOperation().init(BLEOperation.READ,
				service, characteristic, null, 0, 0, cb);
		return doOperation(device, op) ? op : null;
	}

	/**
	 * Same as readData, but uses the WRITE_READ opcode and carries data, offset and length.
	 */
	public BLEOperation writeData(BLEDevice device, String service,
			String characteristic, byte[] data, int offset, int length,
			BLECommCallback cb) {
		BLEOperation op = new BLEOperation().init(BLEOperation.WRITE_READ,
				service, characteristic, data, offset, length, cb);
		return doOperation(device, op) ? op : null;
	}

	/**
	 * Differs from writeData only in using the WRITE opcode.
	 */
	public BLEOperation writeDataWithoutResponse(BLEDevice device, String service,
			String characteristic, byte[] data, int offset, int length,
			BLECommCallback cb) {
		BLEOperation op = new BLEOperation().init(BLEOperation.WRITE,
				service, characteristic, data, offset, length, cb);
		return doOperation(device, op) ? op : null;
	}

	/**
	 * Perform an operation on the BLE Device.
	 */
	synchronized public boolean doOperation(BLEDevice ble, BLEOperation op) {
		int opret;
		// Only the six opcodes listed here reach doOperationImpl. Any other value, such as 0,
		// becomes ERROR_UNKNOWN_OPERATION without touching the device.
		switch (op.operation) {
		default:
			opret = BLECommCallback.ERROR_UNKNOWN_OPERATION;
			break;
		case BLEOperation.READ:
		case BLEOperation.WRITE_DESCRIPTOR:
		case BLEOperation.WRITE:
		case BLEOperation.WRITE_READ:
		case BLEOperation.WRITE_INDICATION:
		case BLEOperation.WRITE_NOTIFICATION:
			opret = doOperationImpl(ble, op);
			break;
		}

		// These two codes are broadcast to all registered callbacks, not only to op.cb. Other
		// codes produce no notification here.
		switch (opret) {
		case BLECommCallback.ERROR_UNKNOWN_OPERATION:
			for (BLECommCallback cb : _bleCallback) {
				cb.onOperationError(ble, op, new Exception("Invalid operation " + op.operation));
			}
			break;
		case BLECommCallback.ERROR_UNKNOWN_UUID:
			for (BLECommCallback cb : _bleCallback) {
				cb.onOperationError(ble, op, new Exception("Unknown characteristic/descriptor " + op.uuid));
			}
			break;
		default:
			break;
		}

		return opret != 1;
	}


	/**
	 * Continue with the next operation on the device queue.
	 */
	abstract public void continueOp(BLEDevice device, BLEOperation op);

	/**
	 * Abort the current operation.
	 */
	abstract public void stopOp(BLEDevice ble, BLEOperation op);

	/**
	 * Stall / Unstall the current operation.
	 */
	abstract public void stall(BLEDevice ble, BLEOperation op);
	abstract public void unstall(BLEDevice ble, BLEOperation op);

	abstract public void onStartScanFailed();

	abstract public int doOperationImpl(BLEDevice ble, BLEOperation op);

	abstract protected void initScanning();
	abstract protected void cancelDiscovery();

	/**
	 * This will restart the bluetooth adapter.
	 */
	abstract public void restartAdapter(BLEAdapterCallback cb);

	abstract public void cancelOperations(BLEDevice ble);

	abstract protected BLEDevice findBLEDevice(BluetoothDevice opaque);
	/**
	 * Get-or-create keyed by address. Holding the lock across both the lookup and the insert makes
	 * concurrent calls for one address yield the same BLEDevice.
	 */
	protected BLEDevice findBLEDeviceByName(String address, BluetoothDevice opaque) {
		synchronized (_bleDevices) {
			BLEDevice bleDevice = _bleDevices.get(address);
			if (bleDevice == null) {
				bleDevice = createBLEDevice(opaque);
				_bleDevices.put(address, bleDevice);
			}
			return bleDevice;
		}
	}
	abstract protected BLEDevice createBLEDevice(BluetoothDevice opaque);
	abstract public BLEDevice findDeviceByAddress(String address);

	public enum State {
		DISABLED,
		DISABLING,
		ENABLED,
		ENABLING,
		ENABLING_WITH_SCAN
	};

	/**
	 * Adapter state, initially DISABLED.
	 */
	protected State _state = State.DISABLED;

	/**
	 * See if we have a device whose UUID matches the given lockId.
	 */
	public BLEDevice findBLEDDeviceByLockId(String lockId) {
		// Linear scan that returns the first device whose getUUID equals lockId. HashMap order is
		// unspecified, so when UUIDs are duplicated the match is arbitrary. A null lockId throws
		// NullPointerException once there is at least one device, and an empty map returns null.
		synchronized (_bleDevices) {
			for (String key : _bleDevices.keySet()) {
				BLEDevice ble = _bleDevices.get(key);
				if (lockId.equals(ble.getUUID())) {
					return ble;
				}
			}
		}
		return null;
	}

	/**
	 * Callback for restartAdapter, bound to a named method on delegate with a single State
	 * argument type.
	 */
	public static class BLEAdapterCallback extends Callback {

		public BLEAdapterCallback(Object delegate, String method) {
			super(delegate, method, State.class);
		}
	}

	/**
	 * Bluetooth Device Information service and its Firmware Revision String characteristic,
	 * written in 128-bit base-UUID form.
	 */
	public static final String BLE_FIRMWARE_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
	public static final String BLE_FIRMWARE_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb";

	/**
	 * Unlike readData, this returns the operation whatever doOperation reports.
	 */
	public BLEOperation getFirmwareVersion(BLEDevice device, BLECommCallback cb) {
		BLEOperation op = new BLEOperation();
		op.init(BLEOperation.READ, BLE_FIRMWARE_SERVICE, BLE_FIRMWARE_CHARACTERISTIC, null, 0, 0, cb);
		doOperation(device, op);
		return op;
	}

	public static final int REQUEST_ENABLE_BT = 1001;
}

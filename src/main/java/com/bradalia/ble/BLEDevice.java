package com.bradalia.ble;

import java.util.List;

/**
 * This interface describes the Bluetooth Low Energy Device and is implemented
 * internally with the appropriate BLE protocol operations
 */
public interface BLEDevice {

	/**
	 * Scan availability is tracked apart from connection state, so a device has one value of each.
	 */
	public enum BLEDeviceScanState {
		SCANNING,
		AVAILABLE,
		UNAVAILABLE,
		IN_USE
	};

	public enum BLEDeviceState {
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		DISCONNECTED
	};


	// Get and set the scanning state of the device
	public BLEDeviceScanState getScanState();
	public BLEDeviceScanState setScanState(BLEDeviceScanState scanState);

	// Get and set the state of the connection of the device
	public BLEDeviceState getState();
	public BLEDeviceState setState(BLEDeviceState state);

	// Service operation
	public void subscribeAsync(BLECommCallback cb);
	public void unsubscribeAsync(BLECommCallback cb);

	// Characteristic operations
	public String[] getCharacteristics(BLECharacteristicFilter filter);

	/**
	 * The setup is queued as an operation, and the returned op lets callers track its completion.
	 */
	public BLEOperation setUpdateNotificationFlag(String serviceUUID,
			String uuid, String descriptor, BLECommCallback cb);

	public BLEOperation setUpdateIndicationFlag(String serviceUUID,
			String uuid, String descriptor, BLECommCallback cb);

	public String getName();
	public String getAddress();
	/**
	 * findBLEDDeviceByLockId compares a lock id against this value.
	 */
	public String getUUID();
	public void setUUID(String lockId);

	public boolean isConnected();
	public boolean isConnecting();

	public List<String> getServiceUUIDs();

	public boolean pending();
	public boolean isOperationPending(BLEOperation op);
	public boolean isAvailable();
	public boolean isInUse();
}

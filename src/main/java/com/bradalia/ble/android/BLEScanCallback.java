/*
 * Handles legacy LE scan results. It looks up the device wrapper, judges from scan record bytes 36
 * to 51 whether the device is in use, and updates its scan state. For devices that are available,
 * in use, connected or connecting, it notifies every registered callback when the device matches
 * the scan options by name or by service UUID. init must run before any result arrives.
 */
package com.bradalia.ble.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.bradalia.ble.BLECommCallback;
import com.bradalia.ble.BLEDevice;
import com.bradalia.ble.BLEScanOptions;

/*
 * Base Scan Callback, create the subclasses for the appropriate LockId->UUID Lock mapping
 */
public class BLEScanCallback implements BluetoothAdapter.LeScanCallback {

	/**
	 * Set by init; onLeScan dereferences it with no null check.
	 */
	protected BLECommImpl _impl;

	public void init(BLECommImpl impl) {
		_impl = impl;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		BLEDevice bleDevice=_impl.findBLEDevice(device);
        BLEScanOptions opts=_impl.getScanOptions();

        // are we in use by someone else though ??
        int i=36;
        boolean bInUse=true;
        // bInUse starts true, so records shorter than 52 bytes count as in use. Longer records
        // count as in use only when all 16 bytes 36..51 are zero; a 1 at byte 40 makes it false.
        if(scanRecord.length>=52) {
            while(i<52) {
                bInUse &= scanRecord[i]==(byte)0;
                i++;
            }
        }
        // A connected device is never marked IN_USE. A device in SCANNING or IN_USE that no longer
        // qualifies becomes AVAILABLE.
        if (bInUse && !bleDevice.isConnected()) {
            bleDevice.setScanState(BLEDevice.BLEDeviceScanState.IN_USE);
        } else if(bleDevice.getScanState()==BLEDevice.BLEDeviceScanState.SCANNING ||
                bleDevice.getScanState()==BLEDevice.BLEDeviceScanState.IN_USE) {
            bleDevice.setScanState(BLEDevice.BLEDeviceScanState.AVAILABLE);
        }

        if(bleDevice.getScanState() == BLEDevice.BLEDeviceScanState.AVAILABLE ||
                bleDevice.getScanState() == BLEDevice.BLEDeviceScanState.IN_USE ||
                bleDevice.getState()==BLEDevice.BLEDeviceState.CONNECTED ||
                bleDevice.getState()==BLEDevice.BLEDeviceState.CONNECTING) {

            // deviceName wins over serviceUUID and is compared against getUUID(), not the device
            // name.
            if (opts.deviceName != null) {
                String name = bleDevice.getUUID();
                if (name != null && name.equals(opts.deviceName)) {
                    for (BLECommCallback callback : _impl.getCallbacks()) {
                        callback.onDeviceFound(bleDevice);
                    }
                }
            } else if (opts.serviceUUID != null) {
                // With no UUIDs known yet, an SDP fetch is requested and no callback fires; a
                // later scan result can then match.
                if(bleDevice.getServiceUUIDs()==null || bleDevice.getServiceUUIDs().size()==0) {
                    // not clear UUIDS may be fetched...so we fetch
                    device.fetchUuidsWithSdp();
                } else if (_impl.findScanService(bleDevice)) {
                    for (BLECommCallback callback : _impl.getCallbacks()) {
                        callback.onDeviceFound(bleDevice);
                    }
                }
            }
        }
	}



}

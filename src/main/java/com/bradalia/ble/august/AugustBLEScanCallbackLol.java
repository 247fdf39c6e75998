/*
 * Adapts Lollipop ScanCallback results to the legacy onLeScan(device, rssi, bytes) path. Single
 * and batched results are forwarded to the scanner returned by bleCommImpl.get_scanner(), and a
 * failed start is reported back to bleCommImpl. Forwarding happens only once setPrevCallback has
 * set a non-null value, even though results go to get_scanner() and not to prevCallback.
 */
package com.bradalia.ble.august;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.bradalia.ble.BLEAdapterException;
import com.bradalia.ble.android.BLECommImpl;
import com.bradalia.ble.android.BLEScanCallback;
import com.bradalia.util.LogUtil;

import java.util.List;

@SuppressWarnings("deprecation")
@TargetApi(value=Build.VERSION_CODES.LOLLIPOP)
public class AugustBLEScanCallbackLol extends ScanCallback {
	private static final LogUtil LOG=LogUtil.getLogger(AugustBLEScanCallbackLol.class);
	BLEScanCallback prevCallback;

	public AugustBLEScanCallbackLol(BLECommImpl bleCommImpl) {
		this.bleCommImpl = bleCommImpl;
	}

	BLECommImpl bleCommImpl;

	public BLEScanCallback getPrevCallback() {
		return prevCallback;
	}

	public void setPrevCallback(BLEScanCallback prevCallback) {
		this.prevCallback = prevCallback;
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		// While prevCallback is null, results are dropped without any log.
		if(prevCallback!=null) {
			bleCommImpl.get_scanner().onLeScan(
				result.getDevice(),
				result.getRssi(),
				result.getScanRecord().getBytes()
			);
		}
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		if(prevCallback!=null) {
			for(ScanResult result : results) {
				bleCommImpl.get_scanner().onLeScan(
					result.getDevice(),
					result.getRssi(),
					result.getScanRecord().getBytes()
				);
			}
		}
	}

	@Override
	public void onScanFailed(int errorCode) {
		LOG.error("!!!!Failed to start scan. Error code {}", errorCode);
		Exception e = new BLEAdapterException("Lol. Could not start BLE scan");
		LOG.warn("Lol. Starting BLE scan failed", e);
		// The errorCode is only logged; bleCommImpl is told the start failed.
		bleCommImpl.onStartScanFailed();
	}
}

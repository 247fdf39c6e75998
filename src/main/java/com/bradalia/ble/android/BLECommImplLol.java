/*
 * Runs BLE scanning through the Lollipop scanner API. initScanOptions builds a ScanCallback
 * wrapper and links it to the scanner that the superclass sets up; initScanning and
 * cancelDiscovery then start and stop the platform scan with that same wrapper.
 */
package com.bradalia.ble.android;

import android.annotation.TargetApi;
import android.os.Build;

import com.bradalia.ble.BLEScanOptions;
import com.bradalia.ble.august.AugustBLEScanCallback;
import com.bradalia.ble.august.AugustBLEScanCallbackLol;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
public class BLECommImplLol extends BLECommImpl {

	private static final LogUtil LOG = LogUtil.getLogger(BLECommImplLol.class);

	AugustBLEScanCallbackLol lolScanner=null;
	List<AugustBLEScanCallback> lolScanners = new ArrayList<>();

	public synchronized void initScanOptions(BLEScanOptions options) {
		lolScanner = new AugustBLEScanCallbackLol(this);
		super.initScanOptions(options);
		// _scanner is read only after super.initScanOptions has run, so the wrapper links to
		// whatever scanner that call leaves in place.
		lolScanner.setPrevCallback(_scanner);
	}

	@Override
	protected void initScanning() {
        LOG.debug("Lol.Starting BLE scan");
		getBLEAdapter().getBluetoothLeScanner().startScan(lolScanner);
		_isScanning=true;
	}

	@Override
	protected void cancelDiscovery() {
		if(getBLEAdapter().isEnabled()) {
			if (getBLEAdapter().isDiscovering()) {
				LOG.info("========= CAncelling Bluetooth discovery");
				getBLEAdapter().cancelDiscovery();
			}
			// stopScan is reached only while the adapter is enabled, even if no classic discovery
			// was running.
			getBLEAdapter().getBluetoothLeScanner().stopScan(lolScanner);
		}
	}
}

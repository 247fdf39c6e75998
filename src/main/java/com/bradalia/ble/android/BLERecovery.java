/*
 * Runs at most one Bluetooth classic discovery cycle per week when a scan starts. onScanStarting
 * checks the stored last-recovery time. If that time is more than a week old, it starts discovery
 * and schedules endRecovery ten seconds later. endRecovery cancels discovery and stores the time,
 * or reschedules itself while discovery has not begun. isDiscoveringAttempts is shared between
 * beginRecovery and endRecovery.
 */
package com.bradalia.ble.android;

import android.bluetooth.BluetoothAdapter;

import com.bradalia.app.App;
import com.bradalia.ble.BLECommCallback;
import com.bradalia.service.AugustService;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import proguard.annotation.KeepName;

public class BLERecovery extends BLECommCallback {
	private static final LogUtil LOG=LogUtil.getLogger(BLERecovery.class);
	// recovery is attempted at most once per week
	static final long RECOVERY_PERIOD=1000*60*60*24*7; //ms .. 1-week minimum between attempts
	final static long MAX_RECOVERY_ATTEMPTS=3; 
	final static long RECOVERY_TIMEOUT=1000*10;
	final static String LAST_RECOVERY_TIME=BLERecovery.class.getName()+".LASTTIME";
	/**
	 * Counts endRecovery reschedules; it is reset to 0 only when startDiscovery succeeds.
	 */
	int isDiscoveringAttempts;
	Callback endRecovery=new Callback(this, "endRecovery");
	AugustService _service;
	
	public BLERecovery(AugustService service) {
		_service = service;
	} 

	public void onScanStarting() {
		super.onScanTimeout();
		long lastTime=0;
		try {
			// A missing or unparsable stored value leaves lastTime at 0, so recovery always runs
			// in that case.
			lastTime=Long.parseLong(App.getSettings().getStoredStringValue(LAST_RECOVERY_TIME));
		} catch(Exception e) {
			LOG.info("Last recovery time was not parseable");
		}
		// For example, a stored time eight days old gives a difference above 604,800,000 ms, so
		// recovery begins.
		if(System.currentTimeMillis()-lastTime > RECOVERY_PERIOD) {
			// begin recovery; check it out in 10 seconds
			beginRecovery();
			_service.getHandler().runLaterOnce(endRecovery, RECOVERY_TIMEOUT);
		}
	}

	public void beginRecovery() {
		BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
		if(!adapter.isDiscovering()) {
			LOG.debug("BLERecovery: Recovery attempt started");
			if(!adapter.startDiscovery()) {
				LOG.warn("BLERecovery: Can't start discovery.  Is bluetooth turned on?");
			} else {
				isDiscoveringAttempts=0;
				LOG.debug("BLERecovery: Recovery started");
			}
		} else {
			LOG.warn("BLERecovery: Already discovering.  Recovery attempt abandoned.");
		}
	}
	
	/**
	 * The name must stay as is, because the endRecovery Callback field refers to this method by
	 * the string "endRecovery".
	 */
	@KeepName
	public void endRecovery() {
		BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
		LOG.debug("BLERecovery: Cancelling attempt started");
		if(adapter.isDiscovering()) {
			LOG.debug("BLERecovery: Cancelling discovery");
			// The time is stored only after a cancel, so attempts where discovery never started
			// are retried on the next scan start.
			adapter.cancelDiscovery();
			// update last recovery time .. after we have successful cancelled discovery
			App.getSettings().setStoredStringValue(LAST_RECOVERY_TIME, String.valueOf(System.currentTimeMillis()));
		} else if(isDiscoveringAttempts<MAX_RECOVERY_ATTEMPTS) {
			LOG.debug("BLERecovery: Waiting for discovering to begin");
			// With MAX_RECOVERY_ATTEMPTS at 3, the checks run at 10, 20, 30 and 40 s; the check at
			// 40 s gives up.
			isDiscoveringAttempts++;
			// start another recovery timing
			_service.getHandler().runLaterOnce(endRecovery, RECOVERY_TIMEOUT);
		} else {
			LOG.debug("BLERecovery: could not start discovery");
		}
	}

}

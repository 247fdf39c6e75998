/*
 * Event sink for BLEComm whose default handlers are either empty or only log, so a subclass
 * overrides just the events it needs. The error codes 4097–4099 are kept apart from SUCCESS (1)
 * and FAILURE (0).
 */
package com.bradalia.ble;

import com.bradalia.util.LogUtil;

/**
 * This callback is invoked by the BLEComm component to notify the calling
 * component of various events.
 */
public class BLECommCallback {

	private static final LogUtil LOG = LogUtil.getLogger(BLECommCallback.class);

	public static final int ERROR_UNKNOWN_OPERATION = 4097;
	public static final int ERROR_UNKNOWN_UUID = 4098;
	public static final int ERROR_UNKNOWN_DESCRIPTOR = 4099;

	public static final int SUCCESS = 1;
	public static final int FAILURE = 0;

	public void onScanStarting() {

	}

	public void onScanTimeout() {

	}

	public void onDeviceFound(BLEDevice device) {

	}

	public void onConnectDevice(BLEDevice device) {
		LOG.debug("Connected to device {}", device);

	}

	public void onDisconnectDevice(BLEDevice device) {
		LOG.debug("Disconnected from device {}", device);

	}

	public void onDeviceError(BLEDevice device, Exception ex) {
		LOG.warn("onDeviceError", ex);
	}

	/**
	 * Formats op through its toString, which prints its id, timing, state flags, priority and
	 * counter.
	 */
	public void onOperationError(BLEDevice device, BLEOperation op,	Exception ex) {
		LOG.warn(String.format("onOperationError with op = %s", op), ex);
	}

	public void onOperationStart(BLEDevice device, BLEOperation op) {

	}

	public void onOperationComplete(BLEDevice device, BLEOperation op,
			int status) {

	}

	public void onOperationAsync(BLEDevice device, String characteristic,
			byte[] data) {

	}

	/**
	 * A null ex throws NullPointerException at toString.
	 */
	public void onError(Exception ex) {
		LOG.warn(ex.toString(), ex);    
	}

}

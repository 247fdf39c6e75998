/*
 * Unchecked exception for BLE connection state errors, carrying only a message.
 */
package com.bradalia.ble;

@SuppressWarnings("serial")
public class BLEConnectionException extends IllegalStateException {

	public BLEConnectionException(String m) {
		super(m);
	}

}

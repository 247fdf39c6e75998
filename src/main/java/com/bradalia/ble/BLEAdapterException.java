/*
 * Unchecked exception for Bluetooth adapter state errors, carrying only a message.
 */
package com.bradalia.ble;

@SuppressWarnings("serial")
public class BLEAdapterException extends IllegalStateException {

	public BLEAdapterException(String message) {
		super(message);
	}
}

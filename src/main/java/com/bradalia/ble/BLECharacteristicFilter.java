package com.bradalia.ble;

/**
 * This class is used to filter characteristics based on UUIDs.
 */
public class BLECharacteristicFilter {

	/**
	 * Passed to BLEDevice.getCharacteristics; this public field holds the UUID to match.
	 */
	public String _UUID;
}

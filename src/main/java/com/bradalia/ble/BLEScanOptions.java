/*
 * Plain holder for scan settings, with no defaults beyond Java's zero and null.
 */
package com.bradalia.ble;

public class BLEScanOptions {

	public long scanTimeout;
	public String[] serviceUUID;
	public String deviceName;
	public String scanner;
	public String lockId;

}

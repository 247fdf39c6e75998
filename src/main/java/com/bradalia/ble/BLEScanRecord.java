/*
 * Splits raw advertising bytes into length-type-value records, mapped by type.
 */
package com.bradalia.ble;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BLEScanRecord {

	int type;

	int length;
	byte[] data;

	public BLEScanRecord(int length, int type, byte[] data) {
		this.type = type;
		this.length = length;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public static Map<Integer, BLEScanRecord> parseScanRecord(byte[] data) {
		int pos = 0;

		Map<Integer,BLEScanRecord> map = new HashMap<Integer,BLEScanRecord>();

		// Each record is a length byte, a type byte and (length - 1) bytes of data
		while (pos < data.length) {
			int length = data[pos++] & 0xFF;
			if (length == 0) break;
			if (pos + length > data.length) break;

			// The type byte is not masked, so types above 0x7F become negative keys, and a
			// repeated type replaces the earlier record.
			int type = data[pos++];
			if (type == 0) break;

			// Length counts the type byte, so the value holds length-1 bytes. For example, 02 01
			// 06 gives type 1, value {06}, and pos ends at 3.
			byte[] value = Arrays.copyOfRange(data, pos, pos+length-1);
			map.put(type, new BLEScanRecord(length, type, value));
			pos += length - 1;
		}

		return map;
	}
}

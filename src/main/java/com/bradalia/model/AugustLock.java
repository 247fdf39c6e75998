/*
 * Wraps one lock's data in the key-value store inherited from AugustBaseModel, with typed readers
 * for its id, name, user and rule entries and its nested bridge map. A static id-keyed cache lets
 * callers register instances with save and fetch them with find.
 */
package com.bradalia.model;

import java.util.HashMap;
import java.util.Map;

public class AugustLock extends AugustBaseModel {
	
	/**
	 * Shared by every caller: save overwrites any earlier lock under the same id, and empty drops
	 * all entries.
	 */
	static Map<String, AugustLock> _cache = new HashMap<String, AugustLock>();
	
	public AugustLock(Map<String, Object>data){
		super(data);
	}
	public static AugustLock find(String id) {
		return _cache.get(id);
	}
	
	public static AugustLock save(String id, AugustLock lock) {
		_cache.put(id,  lock);
		return lock;
	}
	
	public static void empty() {
		_cache.clear();
	}
	
	/**
	 * Returns null when the "users" map is absent or has no entry for id; a non-Map entry throws
	 * ClassCastException.
	 */
	public Map getUserDataById(String id) {
		Map data = (Map)get("users");
		return data!=null ? (Map)data.get(id) : null;
	}
	
	public Map getRuleById(String id) {
		Map data = (Map)get("ruleHash");
		return data!=null ? (Map)data.get(id) : null;
	}
	
	public static final String LOCKID = "LockID";
	public String getId() {
		return (String)get(LOCKID);
	}

	public String getName() {
		return (String)get("LockName");
	}
	
	public void setName(String newName) {
		this.put("LockName", newName);
	}

	public static final String BRIDGE = "Bridge";
	/**
	 * Yields null rather than throwing when "Bridge" is missing or not a Map, so each bridge
	 * getter below only needs a null check.
	 */
	Map getBridge() {
		return get(BRIDGE) instanceof Map ? (Map)get(BRIDGE) : null;
	}
	
	public static final String SERIAL_NUMBER = "SerialNumber";
	
	public String bridgeId() {
		Map bridge = getBridge();
		return bridge == null ? null : (String)bridge.get("_id");
	}
	
	public String bridgeDeviceModel() {
		Map bridge = getBridge();
		// The instanceof check turns non-string values into null, while bridgeId casts directly
		// and throws for them.
		Object value = bridge == null ? null : bridge.get("deviceModel");
		return value instanceof String ? (String)value : null;
	}
	
	public String bridgeDeviceFirmware() {
		Map bridge = getBridge();
		Object value = bridge == null ? null : bridge.get("firmwareVersion");
		return value instanceof String ? (String)value : null;
	}
	
	public String bridgeSerial() {
		Map bridge = getBridge();
		Object value = bridge == null ? null : bridge.get("mfgBridgeID");
		return value instanceof String ? (String)value : null;
	}
}

/*
 * Mutable record of one queued read or write, holding its target, payload slice, callback and the
 * queue's state flags. init stamps a sequence id and creation time and fills in the target fields,
 * returning this so that calls can chain.
 */
package com.bradalia.ble;

public class BLEOperation {
	public final static int PRIORITY_NONE = 0;
	public final static int PRIORITY_FIRST = 255;

	/**
	 * Opcodes 1–6 are exactly the values that BLEComm.doOperation forwards to doOperationImpl.
	 */
	public final static int READ = 1;
	public final static int WRITE = 2;
	public final static int WRITE_READ = 3;
	public final static int WRITE_DESCRIPTOR = 4;
	public final static int WRITE_INDICATION = 5;
	public final static int WRITE_NOTIFICATION = 6;

	public int id;
	public long time;
	public int operation;
	public String service;
	public String uuid;
	public String descriptor;
	public byte[] data;
	public int offset;
	public int length;
	public BLECommCallback cb;
	public boolean stall;
	public boolean stop;
	public boolean complete;
	public long nextTimeout;
	public int priority;

	public boolean isComplete() {
		return complete;
	}

	public Long getValue() {
		return null;
	};

	/**
	 * Shared by all instances, starting at 0 and rising by one on each init call.
	 */
	static int g_operationID;

	/**
	 * init leaves descriptor, priority, counter and the stall, stop and complete flags untouched,
	 * so an instance that is reinitialised keeps their old values.
	 */
	public BLEOperation init(int _operation, String _service, String _uuid,
			byte[] _data, int _offset, int _length, BLECommCallback _cb) {
		id = g_operationID++;
		time = System.currentTimeMillis();
		uuid = _uuid;
		service = _service;
		operation = _operation;
		data = _data;
		offset = _offset;
		length = _length;
		cb = _cb;
		return this;
	}

	int counter = 0;

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public void incCounter() {
		counter++;
	}

	@Override
	public String toString() {
		return String
				.format("{ id: %d, time: %d, operation: %d, stall: %b, stop: %b, complete: %b, nextTimeout: %d, priority: %d  counter: %d}",id, time, operation, stall, stop, complete, nextTimeout, priority, counter );
	}
}

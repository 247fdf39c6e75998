/*
 * Lazily created singleton that picks a BLEComm implementation by Android API level, returning a
 * new instance on each getBLEComm call.
 */
package com.bradalia.util;

import android.os.Build;

import com.bradalia.ble.BLEComm;
import com.bradalia.ble.android.BLECommImpl;
import com.bradalia.ble.android.BLECommImplLol;

public class AugustFactory {
	static private AugustFactory me;
	
	public static final AugustFactory getFactory() {
		if (me == null) { me = new AugustFactory(); }
		return me;
	}
	
	public BLEComm getBLEComm() {
		// Devices on API 21 (Lollipop) or newer get BLECommImplLol; older devices get BLECommImpl.
		if (isLollipop()) {
			return new BLECommImplLol();
		} else {
			return new BLECommImpl();
		}
	}
	
	public static boolean isLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}

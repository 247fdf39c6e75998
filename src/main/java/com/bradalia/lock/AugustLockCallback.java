/*
 * Callbacks for scan and connect timeouts and for lock list or status updates.
 */
package com.bradalia.lock;

public interface AugustLockCallback {
    public void onScanTimeout();
    public void onUpdateLocks();
    public void onUpdateLockStatus(AugustLockComm lock);
    public void onConnectTimeout(AugustLockComm lock);

}

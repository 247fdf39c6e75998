/*
 * Looks up a lock by id and reports it to a ScanListener. If the manager already holds a connected
 * lock with that id, the result is sent at once; otherwise the manager scans with this object as
 * its callback. A status update whose lock name equals the id records that lock and ends the scan,
 * while a scan timeout or stopScan ends it with whatever was recorded, possibly null. The listener
 * always gets onScanResult followed by onScanTimeout, and the scanning flag is guarded by the
 * instance lock.
 */
package com.bradalia.lock;

import com.bradalia.app.CallbackHandler;
import com.bradalia.util.Callback;
import com.google.android.gms.common.annotation.KeepName;

public class AugustLockScanner  implements AugustLockCallback  {
    ScanListener _listener = null;
    boolean _bScanning;
    AugustLockComm _found = null;

    AugustLockManager _manager = null;

    String _uuid;

    public interface ScanListener {
        public void onScanResult(AugustLockComm lock);
        public void onScanTimeout();
    }

    public AugustLockScanner(String uuid, AugustLockManager manager, ScanListener result)  {
        _manager = manager;
        _listener = result;
        _uuid = uuid;

        if (uuid == null || manager == null || result == null) throw new IllegalArgumentException("One of the arguments provided was null.");
    }

    /**
     * A connected lock skips scanning, and its result is posted through the CallbackHandler rather
     * than called directly.
     */
    public void startScan(String assumeSerialForUnknownDevices) {
        AugustLockComm comm = _manager.getLockById(_uuid);

        if (comm != null && comm.isConnected()) {
            _found = comm;
            CallbackHandler.getInstance().run(onReturnResult);
        } else {
            _manager.scan(this, assumeSerialForUnknownDevices);
            synchronized (this) {
                _bScanning = true;
            }
        }
    }

    public void stopScan() {
        _manager.stopScan();
        // Reports only while a scan is still marked active, so stopping again after the flag is
        // cleared does not notify the listener a second time.
        if (isScanning()) onScanTimeout();
    }

    @Override
    public void onConnectTimeout(AugustLockComm lock) {

    }

    @Override
    public void onScanTimeout() {
        _manager.stopScan();
        synchronized (this) {
            _bScanning = false;
        }
        onReturnResult();

    }

    @Override
    public void onUpdateLocks() {

    }

    @Override
    public void onUpdateLockStatus(AugustLockComm lock) {
        // The lock name is compared with the id given to the constructor; other locks seen during
        // the scan are ignored.
        if (lock != null && lock.getName().equals(_uuid)) {
            if (lock != null) {
                lock.resetTimeoutTask();
            }
            _found = lock;
            stopScan();
        }
    }

    public synchronized boolean isScanning() {
        return _bScanning;
    }

    /**
     * Sends _found, which is null when nothing matched, and then onScanTimeout to the listener.
     */
    @KeepName
    public void onReturnResult() {
        if (_listener != null) {
            _listener.onScanResult(_found);
            _listener.onScanTimeout();
        }
    }

    Callback onReturnResult = new Callback(this, "onReturnResult");
}

// Stand-in for the lock device, for tests and the start: the hook that hands each characteristic write
// the app makes to the stand-in lock (StandInLock), which answers before the write completes.
// Register it with @Config(shadows = ShadowLockGatt.class).
package stubs.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {
    @RealObject BluetoothGatt gatt;
    StandInLock lock;

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic chr) {
        if (lock != null && isConnected()) lock.onWrite(gatt, chr, chr.getValue().clone());
        return super.writeCharacteristic(chr);
    }
}

/*
 * Queues a copy of each legacy scan result and drains the queue on one background thread, so
 * parsing stays off the callback thread. Each record yields a service UUID, taken from bytes 5 to
 * 20 in reverse, and an MSID, taken from the manufacturer data. When the MSID is nonzero and
 * passes the lockId filter, both are attached to the device and the record goes to the base class
 * matching. The queue and the thread field are shared; this instance's monitor guards replacing
 * the thread.
 */
package com.bradalia.ble.august;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.bradalia.ble.BLEDevice;
import com.bradalia.ble.BLEScanOptions;
import com.bradalia.ble.BLEScanRecord;
import com.bradalia.ble.android.BLECommImpl;
import com.bradalia.ble.android.BLEScanCallback;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * Scan callback for August locks: scan records are queued and processed on a worker thread,
 * the service UUID is taken from the advertisement and the lock MSID from the manufacturer data.
 */
@SuppressWarnings("deprecation")
public class AugustBLEScanCallback extends BLEScanCallback {
    private static final LogUtil LOG=LogUtil.getLogger(BLEScanCallback.class);
    /**
     * Lookup key for the manufacturer-data entry in the map returned by
     * BLEScanRecord.parseScanRecord.
     */
    public static int KEY_MANUFACTURING_DATA = 0xffffffff;
    /**
     * Offsets count hex characters, not bytes: 8 characters skip 4 bytes, and 32 characters cover
     * a 16-byte MSID.
     */
    public static int OFFSET_MSID=8;
    public static int LENGTH_MSID=32;

    static int counter = 0;

    /**
     * Created unstarted; onLeScan starts it when a record arrives and it is not alive.
     */
    Thread thread = new Thread(new ScanRecordProcessor());
    Collection<ScanRecord> records = new ConcurrentLinkedQueue<>();


    class ScanRecord {
        BluetoothDevice device;
        int rssi;
        byte[] record;

        public ScanRecord(BluetoothDevice rdevice, int rrssi, byte[] rrecord) {
            device = rdevice;
            rssi = rrssi;
            // Copied so the queued record does not share the caller's array.
            record = new byte[rrecord.length];
            System.arraycopy(rrecord, 0, record, 0, rrecord.length);
        }
    }

    public void reset() {
        records.clear();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Adding before the locked check closes the gap. If the worker has already seen an empty
        // queue, it has swapped in an unstarted thread, so isAlive is false and a new worker
        // starts.
        records.add(new ScanRecord(device, rssi, scanRecord));
        synchronized (this) {
            if(!thread.isAlive()){
                thread = new Thread(new ScanRecordProcessor());
                thread.start();
            }
        }
    }

    public void onLeScan(ScanRecord sr) {
        BluetoothDevice device = sr.device;
        int rssi = sr.rssi;
        byte[] scanRecord = sr.record;

        byte[] newRecord = new byte[16];//16
        // Records shorter than 21 bytes are skipped entirely.
        if(scanRecord.length>=21) {
            // bytes 5..20 hold the service UUID in reverse order
            int i=5 ; int j=0;
            while(i<21) {
                // i=5 writes index 15 and i=20 writes index 0, so newRecord holds bytes 5..20
                // reversed.
                newRecord[21-i-1]=scanRecord[i];
                i++; j++;
            }
            // The 32 hex characters are then split 8-4-4-4-12 into standard UUID form.
            String uuid=Data.bytesToHex(newRecord);
            // put this into the UUIDFormat pl0x
            uuid=uuid.substring(0,8)+"-"+uuid.substring(8,12)+"-"+uuid.substring(12,16)+
                "-"+uuid.substring(16,20)+"-"+uuid.substring(20,32);
            Map<Integer,BLEScanRecord> recs = BLEScanRecord.parseScanRecord(scanRecord);
            BLEScanRecord rec = recs.get(KEY_MANUFACTURING_DATA);
            if(rec!=null) {
                String data=Data.bytesToHex(rec.getData());
                String msid=null;
                // Shorter manufacturer data leaves msid null, so the loop below does nothing.
                if(data.length()>=(OFFSET_MSID+LENGTH_MSID)) {
                    msid = data.substring(OFFSET_MSID, OFFSET_MSID + LENGTH_MSID);
                }
                BLEScanOptions opts=_impl.getScanOptions();

                // an all-zero MSID is ignored
                i=0;
                // Looks for the first non-'0' character; an all-zero MSID falls through without
                // any effect.
                while (msid!=null && i < msid.length()) {
                    char c = msid.charAt(i);
                    if (c != '0') {
                        // is it the right MSID
                        if (opts.lockId != null) {
                            // A mismatching lock drops this record.
                            if (!opts.lockId.equals(msid)) {
                                return;
                            }
                        }
                        BLEDevice bleDevice = _impl.findBLEDevice(device);
                        ((BLECommImpl.AndroidBLEDevice)bleDevice).addServiceUUIDs(ParcelUuid.fromString(uuid));
                        bleDevice.setUUID(msid);
                        LOG.info("========onDeviceScanned Name:{} UUID:'{}' ", bleDevice.getName(), msid);
                        // The base class applies in-use state and notifies callbacks.
                        super.onLeScan(device, rssi, scanRecord);
                        if (opts.lockId!=null) {
                            // the wanted lock was found, drop the queued records
                            reset();
                        }
                        return;
                    }
                    i++;
                }
            }
        }
    }

    class ScanRecordProcessor implements Runnable {

        @Override
        public void run() {
            ScanRecord scanRecord;
            Iterator<ScanRecord> iter = records.iterator();
            while(true) {
                while(iter.hasNext()) {
                    ScanRecord sr = iter.next();
                    scanRecord = sr;
                    onLeScan(scanRecord);
                    // Removed only after processing, through the queue's concurrent iterator.
                    iter.remove();
                }
                synchronized (AugustBLEScanCallback.this) {
                    if (records.isEmpty()) {
                        // Done under the same lock onLeScan uses, so any record added afterwards
                        // starts a fresh worker.
                        thread = new Thread(new ScanRecordProcessor());
                        return;
                    }
                }
                // New records arrived during the drain, so iterate again.
                iter = records.iterator();
            }
        }
    }
}

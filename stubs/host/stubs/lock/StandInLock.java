// Stand-in for the lock device (the smart lock on Bluetooth LE), for tests and the start.
// On Robolectric's Bluetooth shadows it advertises its lock id, serves the lock's GATT services, keeps
// the four AES-CBC streams and answers each write (ShadowLockGatt hands them over), firmware updates
// over the air included (a chip that takes an image runs it: the lock restarts and reports its version);
// it is also the stand-in server's handshake hook, since the two share each lock's key (slot 0).
package stubs.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.StandInServer;

public class StandInLock implements StandInServer.Handshake {
    static final String BASE = "-69d0-11e4-b116-123b93f75cba";
    static final UUID SERVICE = UUID.fromString("e295c550" + BASE), WRITE = UUID.fromString("e295c551" + BASE),
            NOTIFY = UUID.fromString("e295c552" + BASE), SECURE_WRITE = UUID.fromString("e295c553" + BASE),
            SECURE_NOTIFY = UUID.fromString("e295c554" + BASE), CCCD = sig(0x2902), INFO = sig(0x180a),
            FIRMWARE = sig(0x2a26);
    static final byte MAGIC = (byte) 0xEE;
    static final int LOCKED = 5, UNLOCKED = 3;

    public final String id, address;
    /** Key slots: 0 is the key the lock shares with the server, the others are offline keys. */
    public final byte[][] keys = new byte[256][];
    /** What the lock reports: state (kAugLockState_*), battery, parameters by index. */
    public int state = LOCKED, battery = 87;
    /** The bolt's angle (centidegrees, status 0x03) when locked and when unlocked. */
    public int lockedAngle = 9000, unlockedAngle = 0;
    public final Map<Integer, Integer> params = new HashMap<>();
    /** Firmware programmed over the air, by chip ("ARM", "TI"); a chip with none runs its factory firmware. */
    public final Map<String, byte[]> firmware = new HashMap<>();
    /** The factory firmware's version per chip: major, minor, patch. An image carries its own in bytes 0..2. */
    static final Map<String, byte[]> FACTORY = Map.of("ARM", new byte[]{1, 2, 3}, "TI", new byte[]{1, 4, 2});
    /** The OTA asset store: the image being written (null: none), its CRC, the slivers held per slice. */
    byte[] asset;
    int assetCrc, cluster;
    long[] slivers;
    /** The lock's clock in seconds from the host's; null until SetRTC (the clock reads 0). */
    public Long clockOffset;
    /** Unread events, oldest first: {epoch seconds, opCode, lock state}. */
    public final List<int[]> events = new ArrayList<>();
    /** Commands received on the normal channel, in order. */
    public final List<Integer> commands = new ArrayList<>();

    final SecureRandom random = new SecureRandom();
    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothGatt gatt;
    BluetoothGattCharacteristic notify, secureNotify;
    Cipher tx, rx, secureTx, secureRx;
    byte[] session, newKey = new byte[16];
    int phase; // 0 waits for handshake 1, 1 for handshake 2, 2 secure

    StandInLock(String id) {
        this.id = id;
        address = ("C0" + id.substring(22)).replaceAll("(..)(?!$)", "$1:");
        params.put(0x28, 30 << 16 | 30);
        params.put(0x38, 1);
    }

    /** Brings the lock up in range: the adapter on, its advertisement out, the server's hook set. */
    public static StandInLock start(StandInServer server, String lockId) {
        StandInLock lock = new StandInLock(lockId);
        lock.keys[0] = server.lockKey(lockId);
        server.setHandshake(lock);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(lock.address);
        shadowOf(device).setName("August " + lockId.substring(28));
        shadowOf(device).setGattConnectionInterceptor(lock::attach);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(lock.advertisement()), -60, 0));
        return lock;
    }

    /** Flags, the command service (LE byte order), then 4 bytes and the 16-byte lock id as maker data. */
    byte[] advertisement() {
        ByteBuffer b = ByteBuffer.allocate(62).put(new byte[]{2, 1, 6, 17, 7});
        b.order(ByteOrder.LITTLE_ENDIAN).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        b.put(new byte[]{21, (byte) 0xFF, 0x00, 0x00, 0x01, 0x00});
        for (int i = 0; i < 32; i += 2) b.put((byte) Integer.parseInt(id.substring(i, i + 2), 16));
        return b.array();
    }

    /** Someone turns the lock by hand: a new state and an unread event. */
    public void turnByHand(boolean locked) {
        state = locked ? LOCKED : UNLOCKED;
        events.add(new int[]{(int) now(), 1, state});
    }

    /** A new GATT client: the services are offered and the session starts over. */
    void attach(BluetoothGatt g) {
        gatt = g;
        phase = 0;
        tx = rx = secureTx = secureRx = null;
        ShadowLockGatt shadow = Shadow.extract(g);
        shadow.lock = this;
        BluetoothGattService lock = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE, indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
        lock.addCharacteristic(chr(WRITE, write | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        lock.addCharacteristic(notify = chr(NOTIFY, indicate | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        lock.addCharacteristic(chr(SECURE_WRITE, write));
        lock.addCharacteristic(secureNotify = chr(SECURE_NOTIFY, indicate));
        BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic firmware = chr(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ);
        byte[] ti = version("TI");
        firmware.setValue(String.format("%d.%d.%d", ti[0] & 0xFF, ti[1] & 0xFF, ti[2] & 0xFF));
        info.addCharacteristic(firmware);
        shadow.addDiscoverableService(lock);
        shadow.addDiscoverableService(info);
    }

    static BluetoothGattCharacteristic chr(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    void onWrite(BluetoothGatt g, BluetoothGattCharacteristic chr, byte[] p) {
        if (g != gatt || p.length != 18) return;
        if (chr.getUuid().equals(WRITE)) command(crypt(rx, p));
        else if (chr.getUuid().equals(SECURE_WRITE)) secure(p);
    }

    // ---- normal channel: [0] magic, [1] command, [2] index, [3] checksum, [4] param, [8..11] value

    void command(byte[] p) {
        int sum = 0;
        for (int i = 0; i < 16; i++) sum += p[i];
        if (p[0] != MAGIC || (byte) sum != 0) return;
        int cmd = p[1], index = p[4], value = le(p).getInt(8);
        commands.add(cmd);
        switch (cmd) {
            case 2: send(notify, packet(2, 0, index, status(index))); break;
            case 4: send(notify, packet(4, 0, index, params.getOrDefault(index, 0))); break;
            case 3:
                params.put(index, value);
                send(notify, packet(3, 0, index, value));
                if (index == 0x78) program("TI"); // the TI update counter: the TI chip takes the asset
                break;
            case 16: clockOffset = value - now(); send(notify, packet(16, 0, 0, value)); break;
            case 12: send(notify, packet(12, 0, 0, 0)); break;
            case 0: sendEvent(); break;
            case 10: case 11:
                send(notify, packet(cmd, 0, 0, 0));
                state = cmd == 10 ? UNLOCKED : LOCKED;
                events.add(new int[]{(int) now(), 3, state});
                BluetoothGatt link = gatt;
                // the motor turns, then the lock tells the new state
                handler.postDelayed(() -> { if (gatt == link) send(notify, packet(2, 0, 2, state)); }, 300);
                break;
            case 20: case 21: case 22: case 27: case 28: case 29: ota(cmd, p); break;
            default: break; // the rest: no answer
        }
    }

    // ---- OTA: 12-byte slivers, 64 to a slice (768 bytes), 4 slices to a cluster (3072 bytes)

    void ota(int cmd, byte[] p) {
        ByteBuffer in = le(p);
        switch (cmd) {
            case 20: // query: the asset's CRC, then each slice of the current cluster
                if (asset == null) { send(notify, packet(26, 0, 1, 0)); break; }
                send(notify, sum(le(packet(20, 0, 0, 0)).putInt(12, assetCrc).array()));
                for (int s = cluster * 4; s < cluster * 4 + 4; s++) {
                    ByteBuffer b = le(packet(20, s, 0, 0));
                    b.order(ByteOrder.BIG_ENDIAN).putLong(4, s < slivers.length ? slivers[s] : 0); // sliver 0 is the top bit
                    int from = Math.min(asset.length, s * 768);
                    send(notify, sum(b.order(ByteOrder.LITTLE_ENDIAN).putInt(12, crc(asset, from, Math.min(asset.length, from + 768))).array()));
                }
                break;
            case 28: asset = null; send(notify, packet(26, 0, 0, 0)); break; // reset the store
            case 22: // create: the app passes the image's size at [8..11] (asset_version) and its CRC at [12..15]
                asset = new byte[in.getInt(8)];
                assetCrc = in.getInt(12);
                slivers = new long[(asset.length + 767) / 768];
                cluster = 0;
                send(notify, packet(22, 0, 0, 0));
                break;
            case 21: { // a sliver, written without response; [2] is its place in the cluster
                int offset = p[2] & 0xFF, at = cluster * 3072 + offset * 12, s = cluster * 4 + offset / 64;
                if (asset == null || at >= asset.length) break;
                System.arraycopy(p, 4, asset, at, Math.min(12, asset.length - at));
                slivers[s] |= 1L << (63 - offset % 64);
                break;
            }
            case 29: { // [2] a slice; [12..15] 3 clears that slice, anything else moves to its cluster
                int s = p[2] & 0xFF;
                if (in.getInt(12) == 3 && asset != null && s < slivers.length) slivers[s] = 0;
                else cluster = s / 4;
                send(notify, packet(26, 0, 0, 0));
                break;
            }
            case 27: program("ARM"); break; // the ARM chip takes the asset and the lock restarts: no answer
        }
    }

    /** A chip takes the asset, if the asset is whole and its CRC is the one announced; then the lock restarts. */
    void program(String chip) {
        if (asset == null || crc(asset, 0, asset.length) != assetCrc) return;
        firmware.put(chip, asset.clone());
        BluetoothGatt link = gatt;
        // once the app has had the answer to this write, the link drops as the lock restarts; it is back for new connections
        handler.post(() -> ((ShadowLockGatt) Shadow.extract(link)).notifyDisconnection(address));
    }

    /** The version (major, minor, patch) of the firmware the chip runs. */
    byte[] version(String chip) {
        byte[] image = firmware.get(chip);
        return image == null ? FACTORY.get(chip) : Arrays.copyOf(image, 3);
    }

    int status(int index) {
        switch (index) {
            case 0x02: return state;
            case 0x03: return state == LOCKED ? lockedAngle : unlockedAngle;
            case 0x09: return events.size();
            case 0x0A: return clockOffset == null ? 0 : (int) (now() + clockOffset);
            case 0x28: return battery;
            case 0x29: return 0x5EED1234; // firmware git hash
            case 0x2C: { // the ARM firmware's version: [8] patch, [9] minor, [10] major
                byte[] v = version("ARM");
                return (v[0] & 0xFF) << 16 | (v[1] & 0xFF) << 8 | v[2] & 0xFF;
            }
            default: return 0;
        }
    }

    /** The oldest unread event, in four packets (index 0..3). */
    void sendEvent() {
        if (events.isEmpty()) return;
        int[] e = events.remove(0);
        for (int i = 0; i < 4; i++) {
            ByteBuffer b = le(packet(0, i, 0, 0));
            if (i == 0) b.putInt(4, e[0]).put(8, (byte) e[1]).put(9, (byte) e[2]).put(14, (byte) 1);
            if (i == 3) b.putShort(8, (short) 6100);
            send(notify, sum(b.array()));
        }
    }

    static byte[] packet(int cmd, int index, int param, int value) {
        ByteBuffer b = le(new byte[18]).put(0, MAGIC).put(1, (byte) cmd).put(2, (byte) index);
        return sum(b.put(4, (byte) param).putInt(8, value).array());
    }

    static byte[] sum(byte[] p) {
        int sum = 0;
        for (int i = 0; i < 16; i++) sum += i == 3 ? 0 : p[i];
        p[3] = (byte) -sum;
        return p;
    }

    // ---- secure channel: [0] command, [1] slot, [4..11] data, [12..15] CRC32 of 0..11, [16] slot in clear

    void secure(byte[] p) {
        if (phase == 0) {
            byte[] key = keys[p[16] & 0xFF];
            if (key == null) return;
            ByteBuffer in = le(crypt(cipher(Cipher.DECRYPT_MODE, key), p));
            if (in.get(0) != 1 || !crcOk(in)) return;
            int lRand1 = random.nextInt(), lRand2 = random.nextInt();
            send(secureNotify, crypt(cipher(Cipher.ENCRYPT_MODE, key), security(2, 0, lRand1, lRand2)));
            session = le(new byte[16]).putInt(in.getInt(4)).putInt(in.getInt(8)).putInt(lRand1).putInt(lRand2).array();
            secureTx = cipher(Cipher.ENCRYPT_MODE, session);
            secureRx = cipher(Cipher.DECRYPT_MODE, session);
            phase = 1;
            return;
        }
        ByteBuffer in = le(crypt(secureRx, p));
        if (!crcOk(in)) return;
        int cmd = in.get(0), slot = in.get(1) & 0xFF;
        if (phase == 1 && cmd == 3) {
            send(secureNotify, security(4, 0, 0, 0));
            tx = cipher(Cipher.ENCRYPT_MODE, session);
            rx = cipher(Cipher.DECRYPT_MODE, session);
            secureTx = cipher(Cipher.ENCRYPT_MODE, session);
            secureRx = cipher(Cipher.DECRYPT_MODE, session);
            phase = 2;
        } else if (phase == 2 && (cmd == 17 || cmd == 19)) {
            System.arraycopy(in.array(), 4, newKey, cmd == 17 ? 0 : 8, 8);
            send(secureNotify, security(cmd + 1, 0, 0, 0));
        } else if (phase == 2 && cmd == 21 && slot != 0 && in.getInt(4) == crc(newKey, 16)) {
            keys[slot] = newKey.clone();
            send(secureNotify, security(22, slot, 0, 0));
        } else if (phase == 2 && cmd == 23 && slot != 0) {
            keys[slot] = null;
            send(secureNotify, security(24, slot, 0, 0));
        } else if (phase == 2 && cmd == 25) {
            phase = 0;
            tx = rx = secureTx = secureRx = null;
        }
    }

    static byte[] security(int cmd, int slot, int a, int b) {
        byte[] p = le(new byte[18]).put(0, (byte) cmd).put(1, (byte) slot).putInt(4, a).putInt(8, b).array();
        le(p).putInt(12, crc(p, 12));
        return p;
    }

    static boolean crcOk(ByteBuffer b) {
        return b.getInt(12) == crc(b.array(), 12);
    }

    static int crc(byte[] p, int n) {
        return crc(p, 0, n);
    }

    static int crc(byte[] p, int from, int to) {
        CRC32 c = new CRC32();
        c.update(p, from, to - from);
        return (int) c.getValue();
    }

    // ---- the server's side of the handshake (slot 0), with the key it shares with this lock

    @Override
    public byte[] packet(String lockId, byte[] lockKey, int mRand1, int mRand2) {
        return crypt(cipher(Cipher.ENCRYPT_MODE, lockKey), security(1, 0, mRand1, mRand2));
    }

    @Override
    public int[] lockRands(String lockId, byte[] lockKey, byte[] lockResponse) {
        ByteBuffer b = le(crypt(cipher(Cipher.DECRYPT_MODE, lockKey), lockResponse));
        if (b.get(0) != 2 || !crcOk(b)) throw new IllegalArgumentException("not the lock's key exchange reply");
        return new int[]{b.getInt(4), b.getInt(8)};
    }

    // ---- transport

    /** Pushes a packet, encrypted on the channel's stream once it has one. */
    void send(BluetoothGattCharacteristic chr, byte[] p) {
        ShadowLockGatt shadow = Shadow.extract(gatt);
        if (!shadow.isConnected()) return;
        chr.setValue(crypt(chr == notify ? tx : secureTx, p));
        shadow.getGattCallback().onCharacteristicChanged(gatt, chr);
    }

    /** Bytes 0..15 through the cipher (a running CBC stream), 16..17 as they are; no cipher, no change. */
    static byte[] crypt(Cipher c, byte[] p) {
        byte[] out = p.clone();
        if (c != null) System.arraycopy(c.update(p, 0, 16), 0, out, 0, 16);
        return out;
    }

    static Cipher cipher(int mode, byte[] key) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return c;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static ByteBuffer le(byte[] p) {
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
    }

    static UUID sig(int n) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", n));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}

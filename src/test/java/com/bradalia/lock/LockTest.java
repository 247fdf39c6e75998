package com.bradalia.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bradalia.api.AugustApi;
import com.bradalia.api.SavedRequest;
import com.bradalia.api.SavedRequestList;
import com.bradalia.app.App;
import com.bradalia.proto.AugustLockProtocol;
import com.bradalia.service.AugustService;
import com.bradalia.util.Callback;
import com.bradalia.util.Data;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.host.Launcher;
import stubs.lock.ShadowLockGatt;
import stubs.lock.StandInLock;
import stubs.server.StandInServer;

/** Jobs: the lock over Bluetooth, against the stand-in server and the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLockGatt.class)
public class LockTest implements AugustLockCallback {
    static final String LOCK_ID = "0A1B2C3D4E5F60718293A4B5C6D7E8F9";
    StandInServer server;
    StandInLock lock;
    AugustLockManager manager;
    String userId;
    Map lockInfo;
    ArrayList toAdd, toRemove;
    Map<String, Integer> params;
    AugustLockComm found;
    ActivityController<? extends Activity> splash;

    @Before
    public void setUp() throws Exception {
        server = Launcher.startServer();
        userId = server.addUser("Ada", "Lovelace", "ada@example.com", null, "password1");
        server.addLock(server.addHouse(userId, "Home"), LOCK_ID, "Front Door");
        App.getApi().setAccessToken(server.signedIn(userId, App.getSettings().getInstallToken()));
        AugustService service = Launcher.bindService();
        service.requestUserAccount();
        manager = service.getLockManager();
        lock = StandInLock.start(server, LOCK_ID);
        await(() -> service.getUserAccount() != null);
    }

    @After
    public void tearDown() {
        if (splash != null) splash.pause().stop().destroy();
        server.stop();
    }

    /** Lets the main looper run until done holds (at most 20 s of its time). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Launcher.idle(100);
    }

    /** GET /locks/{id}: the offline keys and parameters to sync, read as LockActivity.onLockInfoResponse does. */
    void readLockInfo() throws Exception {
        lockInfo = null;
        App.getApi().getLockInfo(LOCK_ID, new AugustApi.ApiCallback(this, "onLockInfo"));
        await(() -> lockInfo != null);
        Map keys = (Map) lockInfo.get("OfflineKeys");
        toAdd = new ArrayList(Arrays.asList((Object[]) keys.get("created")));
        toRemove = new ArrayList(Arrays.asList((Object[]) keys.get("deleted")));
        params = (Map<String, Integer>) lockInfo.get("parametersToSet");
    }

    public void onLockInfo(AugustApi.Response rsp) {
        lockInfo = Data.getMapFromJSON((JSONObject) rsp.payload);
    }

    /** Finds the lock by its stored MAC address and connects as HouseActivity.connectLock does. */
    AugustLockComm connect(boolean extras) throws Exception {
        manager.getLockSettings(LOCK_ID).macAddress = lock.address;
        manager.commitLockSettings(LOCK_ID);
        AugustLockComm comm = manager.getLockById(LOCK_ID);
        manager.connect(comm, this, AugustLockComm.ConnectionStrategy.CONNECTION_COMPLEX);
        comm.setOfflineKeysToSynchronize(toAdd, toRemove);
        comm.setModifyParameters(params);
        comm.requestLockStatus(extras);
        await(comm::isConnectedSecurely);
        Launcher.idle(500);
        return comm;
    }

    @Override public void onUpdateLockStatus(AugustLockComm lock) { found = lock; }
    @Override public void onConnectTimeout(AugustLockComm lock) {}
    @Override public void onScanTimeout() {}
    @Override public void onUpdateLocks() {}

    @Test
    public void scanFindsTheLockByTheIdItAdvertises() throws Exception {
        splash = Launcher.launch(); // the splash screen binds the service and gives the lock manager its context
        manager.scan(this, LOCK_ID);
        await(() -> found != null);
        assertEquals(LOCK_ID, found.getName());
        assertEquals(lock.address, found.getAddress());
        assertTrue(found.isAvailableAndNotInUse());
    }

    @Test
    public void connectsOnlineWithTheServersHandshake() throws Exception {
        AugustLockComm comm = connect(false);
        assertTrue(comm.isConnectedSecurely());
        assertFalse(comm._bOfflineMode);
        assertEquals(AugustLockComm.State.CLOSED, comm.getState());
    }

    @Test
    public void readsStateBatteryRelockTimeAndAudio() throws Exception {
        lock.turnByHand(false);
        lock.battery = 42;
        lock.params.put(0x28, 45 << 16 | 45);
        AugustLockComm comm = connect(true);
        await(() -> comm._armFirmwareVersion != null);
        assertEquals(AugustLockComm.State.OPENED, comm.getState());
        assertEquals(42, comm.getBatteryLevel());
        assertEquals(45, comm.getAutoRelock());
        assertEquals(AugustLockComm.BooleanParam.TRUE, comm.getAudioEnabled());
        assertEquals("1.4.2", comm.getBLEFirmwareVersion());
        assertEquals("5eed1234", comm.getFirmwareString());
        assertEquals("1.2.3", comm._armFirmwareVersion);
    }

    @Test
    public void unlocksAndLocksAndTheServerRecordsEach() throws Exception {
        AugustLockComm comm = connect(false);
        comm.openLock();
        await(() -> server.lockActions(LOCK_ID).size() == 1);
        assertEquals(AugustLockComm.State.OPENED, comm.getState());
        comm.closeLock();
        await(() -> server.lockActions(LOCK_ID).size() == 2);
        assertEquals(AugustLockComm.State.CLOSED, comm.getState());
        assertEquals(Arrays.asList(2, 10, 11), lock.commands);
        assertEquals(Arrays.asList("unlock", "lock"), server.lockActions(LOCK_ID));
    }

    /** A saved request the app can no longer send (an older file holds it with too few parameters) is dropped; the one behind it still goes. */
    @Test
    public void aSavedRequestThatCannotBeSentIsSkippedAndTheNextStillGoes() throws Exception {
        Callback usage = new Callback(App.getApi(), "updateLockStatusImpl",
                String.class, String.class, boolean.class, boolean.class, long.class, Callback.class);
        SavedRequest stale = new SavedRequest(usage), good = new SavedRequest(usage);
        for (Serializable p : new Serializable[]{LOCK_ID, "lock"}) stale.addParameter(p);
        for (Serializable p : new Serializable[]{LOCK_ID, "unlock", true, true, System.currentTimeMillis() / 1000}) good.addParameter(p);
        SavedRequestList file = new SavedRequestList(App.getApp(), App.getApi());
        file.append(stale);
        file.append(good);
        new SavedRequestList(App.getApp(), App.getApi()).startSending(); // loaded and sent as AugustApi.init does at the start
        await(() -> server.lockActions(LOCK_ID).size() == 1);
        assertEquals(Arrays.asList("unlock"), server.lockActions(LOCK_ID));
    }

    @Test
    public void ownOfflineKeyIsWrittenToTheLockKeptAndReported() throws Exception {
        String key = server.createOfflineKey(LOCK_ID, userId);
        readLockInfo();
        AugustLockComm comm = connect(false);
        await(() -> server.offlineKeys(LOCK_ID, "loaded").length() == 1);
        assertEquals(key, Data.bytesToHex(lock.keys[1]));
        assertEquals(key, manager.getLockSettings(LOCK_ID).offlineKey);
        assertEquals(1, manager.getLockSettings(LOCK_ID).offlineKeyOffset);
        assertEquals(0, server.offlineKeys(LOCK_ID, "created").length());
        // the app drops the link after each key; asked for the state again, it comes back offline
        assertFalse(comm.isConnected());
        comm.requestLockStatus(false);
        await(comm::isConnectedSecurely);
        assertTrue(comm._bOfflineMode);
    }

    @Test
    public void guestsOfflineKeyIsLoadedThenDeletedOnceTheGuestIsRemoved() throws Exception {
        String guest = server.addUser("Bob", "Guest", "bob@example.com", null, "password2");
        server.shareLock(LOCK_ID, guest, "user");
        String key = server.createOfflineKey(LOCK_ID, guest);
        readLockInfo();
        AugustLockComm comm = connect(false);
        await(() -> server.offlineKeys(LOCK_ID, "loaded").length() == 1);
        assertEquals(key, Data.bytesToHex(lock.keys[1]));
        assertNull(manager.getLockSettings(LOCK_ID).offlineKey); // someone else's key
        App.getApi().removeUser(guest, LOCK_ID, null);
        await(() -> server.offlineKeys(LOCK_ID, "deleted").length() == 1);
        readLockInfo();
        comm.setOfflineKeysToSynchronize(toAdd, toRemove);
        comm.requestLockStatus(false);
        await(() -> server.offlineKeys(LOCK_ID, "deleted").length() == 0);
        assertNull(lock.keys[1]);
        assertEquals(0, server.offlineKeys(LOCK_ID, "loaded").length());
    }

    @Test
    public void connectsOfflineWithTheStoredKeyAndNoServer() throws Exception {
        lock.keys[4] = Data.hexToBytes("00112233445566778899AABBCCDDEEFF");
        AugustLockSettings settings = manager.getLockSettings(LOCK_ID);
        settings.offlineKey = "00112233445566778899AABBCCDDEEFF";
        settings.offlineKeyOffset = 4;
        manager.commitLockSettings(LOCK_ID);
        server.stop();
        AugustLockComm comm = connect(false);
        assertTrue(comm.isConnectedSecurely());
        assertTrue(comm._bOfflineMode);
        assertEquals(AugustLockComm.State.CLOSED, comm.getState());
    }

    @Test
    public void housekeepingSetsTheClockUploadsEventsAndAppliesParameters() throws Exception {
        lock.turnByHand(false);
        server.setLockParameter(LOCK_ID, "AUG_PARAM_RELOCK_SEC", 60);
        readLockInfo();
        AugustLockComm comm = connect(true);
        await(() -> server.lockData(LOCK_ID).size() == 1 && server.lockParameters(LOCK_ID).length() == 0
                && server.clockError(LOCK_ID) != null);
        assertTrue(Math.abs(lock.clockOffset) <= 2);
        JSONObject event = server.lockData(LOCK_ID).get(0).getJSONObject("LockEventPacket0");
        assertEquals("Op_DoorManualStateChange", event.getString("opCode"));
        assertEquals("kAugLockState_Unlocked", event.getString("currentLockState"));
        assertEquals(Integer.valueOf(60), lock.params.get(0x28));
        assertEquals(60, comm.getAutoRelock());
        assertEquals(0, server.lockParameters(LOCK_ID).length());
        assertNotNull(server.clockError(LOCK_ID));
    }

    @Test
    public void commandPacketReadsBackAsItsCommandParameterAndValue() throws Exception {
        AugustLockComm comm = manager.findLockByAddress(LOCK_ID, lock.address);
        AugustLockOperation op = new AugustLockOperation(comm).init(AugustLockOperation.Command.SET_PARAM, 0, comm);
        comm.getProtocol().augLockCmdSetParameter(op._buffer, (byte) 0x28, 30 << 16 | 30);
        AugustLockResponse resp = new AugustLockResponse(comm).init(op._buffer.array());
        assertEquals(AugustLockProtocol.LOCK_CMD_SET_PARAMETER, AugustLockProtocol.whichCommand(resp._buffer));
        assertEquals(0x28, AugustLockProtocol.getParamIndex(resp._buffer));
        assertEquals(30 << 16 | 30, AugustLockProtocol.getParamValue(resp._buffer));
        int sum = 0;
        for (byte b : op._buffer.array()) sum += b;
        assertEquals(0, sum & 0xFF);
    }

    @Test
    public void securityPacketIsClearedAndCarriesAChecksumTheReaderChecks() throws Exception {
        AugustLockComm comm = manager.findLockByAddress(LOCK_ID, lock.address);
        AugustLockOperation op = new AugustLockOperation(comm).initSecure(AugustLockOperation.Command.SEC_INITIALIZATION_COMMAND, 255, comm);
        Arrays.fill(op._buffer.array(), (byte) 0x55); // initializeSecureSession leaves the session key here
        comm.getProtocol().augLockCmdSecurityInitializationCommandWithIndex(op._buffer, 7, 9, (byte) 3);
        assertTrue(op.validateSecurityChecksum());
        byte[] p = op._buffer.array();
        assertArrayEquals(new byte[]{3, 0, 0, 0, 7, 0, 0, 0, 9, 0, 0, 0}, Arrays.copyOf(p, 12));
        assertArrayEquals(new byte[]{3, 0}, Arrays.copyOfRange(p, 16, 18));
        assertTrue(new AugustLockResponse(comm).init(p).validateSecurityChecksum());
        p[5] ^= 1;
        assertFalse(new AugustLockResponse(comm).init(p).validateSecurityChecksum());
        assertEquals(AugustLockProtocol.ApiStatus.kAugLockAPIStatusMissingParameter.getValue(),
                comm.getProtocol().augLockValidateSecurityChecksum(ByteBuffer.allocate(4)));
    }
}

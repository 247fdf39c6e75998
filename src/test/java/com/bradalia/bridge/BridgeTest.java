package com.bradalia.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalia.app.App;
import com.bradalia.app.HouseActivity;
import com.bradalia.app.R;
import com.bradalia.model.AugustLock;
import com.bradalia.ui.LockImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.bridge.StandInBridge;
import stubs.host.Launcher;
import stubs.lock.ShadowLockGatt;
import stubs.lock.StandInLock;
import stubs.server.StandInServer;

/** Jobs: set up a Wi-Fi bridge, view or remove it, lock and unlock remotely; then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HomeWifi.class, ShadowLockGatt.class})
public class BridgeTest {
    static final String WPA = "[WPA2-PSK-CCMP][ESS]";
    StandInServer server;
    StandInBridge bridge;
    String lockId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Launcher.startServer();
        bridge = Launcher.startBridge("B" + lockId.substring(0, 6));
        bridge.server = server;
        Launcher.bindService();
        String ada = server.addUser("Ada", "Lovelace", "ada@example.com", null, "password1");
        server.addLock(server.addHouse(ada, "Home"), lockId, "Front Door");
        App.getApi().setAccessToken(server.signedIn(ada, App.getSettings().getInstallToken()));
    }

    @After
    public void tearDown() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = screens.get(i);
            if (i == screens.size() - 1) c.pause();
            c.stop().destroy();
        }
        server.stop();
        bridge.stop();
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    public void setUpABridgeFromTheLockSettings() throws Exception {
        Activity setup = setUpTheBridge("pa\"ss\\word");
        assertEquals("Setup complete\n\"Front Door\"\nis now connected to the Wi-Fi network\n\"Home\"\nOK\n",
                Launcher.screenText(setup.getWindow().getDecorView()));
        assertEquals("{\"ssid\":\"Home\",\"security\":7,\"key\":\"pa\\\"ss\\\\word\"}", bridge.network.toString());
        assertEquals("\"Home\"", HomeWifi.wifi().getConnectionInfo().getSSID());
        assertEquals(bridge.id, AugustLock.find(lockId).bridgeSerial());

        setup.findViewById(R.id.ok_button).performClick();
        Activity house = next();
        Launcher.idle(2000);
        assertTrue(house instanceof HouseActivity);
        assertEquals(View.VISIBLE, house.findViewById(R.id.lockRemoteSwitchButton).getVisibility());
    }

    @Test
    public void aBridgeThatComesOnlineAfterTheFirstStatusCheckStillCompletesTheSetup() throws Exception {
        // the app checks 30 s after the bridge took the network; the bridge connects to the server 5 s later
        bridge.joinMillis = 35000;
        Activity setup = setUpTheBridge("secret");
        assertEquals("Setup complete\n\"Front Door\"\nis now connected to the Wi-Fi network\n\"Home\"\nOK\n",
                Launcher.screenText(setup.getWindow().getDecorView()));
        assertEquals(bridge.id, AugustLock.find(lockId).bridgeSerial());
    }

    @Test
    public void viewAndRemoveTheBridge() throws Exception {
        server.addBridge(lockId, "B7F3A2");
        Activity house = openHouse();
        house.findViewById(R.id.lockControl).performClick();
        house.findViewById(R.id.wifi_settings_label).performClick();
        Activity wifi = next();
        Launcher.idle(1000);
        assertEquals("B7F3A2", text(wifi, R.id.serial_number));
        assertEquals("1.0.0", text(wifi, R.id.firmware_version));

        wifi.findViewById(R.id.unsyncBridge).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.idle(2000);
        assertTrue(wifi.isFinishing());
        assertNull(AugustLock.find(lockId).bridgeId());
        back();
        assertEquals("Add Wi-Fi bridge", text(house, R.id.wifi_settings_label));
        assertEquals(View.INVISIBLE, house.findViewById(R.id.lockRemoteSwitchButton).getVisibility());
    }

    @Test
    public void lockAndUnlockRemotelyWhenTheLockIsOutOfBluetoothReach() throws Exception {
        server.addBridge(lockId, "B7F3A2");
        Activity house = openHouse();
        LockImageView dial = house.findViewById(R.id.lockView);
        assertEquals("Unavailable", text(house, R.id.lockStatus));
        house.findViewById(R.id.lockRemoteSwitchButton).performClick();
        Launcher.idle(3000);
        assertEquals(LockImageView.State.LOCK, dial.getState());

        dial.performClick();
        assertEquals("Unlocking remotely…", text(house, R.id.lockStatus));
        Launcher.idle(1000);
        assertEquals(LockImageView.State.UNLOCK, dial.getState());
        assertEquals("kAugLockState_Unlocked", server.lockState(lockId));
        dial.performClick();
        Launcher.idle(1000);
        assertEquals(LockImageView.State.LOCK, dial.getState());
        assertEquals("kAugLockState_Locked", server.lockState(lockId));
    }

    // ---- rules these jobs rest on ---------------------------------------------------------

    @Test
    public void addingABridgeNeedsTheLockConnectedOverBluetooth() throws Exception {
        Activity house = openHouse();
        house.findViewById(R.id.lockControl).performClick();
        house.findViewById(R.id.wifi_settings_label).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connect to your lock over Bluetooth before adding a Wi-Fi bridge.",
                shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theScanNeedsOneBridgeAndA24GHzHomeNetworkAndThePasswordPageAPassword() throws Exception {
        HomeWifi.atHome("Home", true, WPA, 2437);
        Activity setup = openBridgeSetup();
        assertEquals("No August Connect found", scanAlert(setup));
        HomeWifi.atHome("Home", true, WPA, 2437, bridge.accessPoint(), "August Connect-C0FFEE-x");
        assertEquals("More than one August Connect found", scanAlert(setup));
        HomeWifi.atHome("Home", true, WPA, 5180, bridge.accessPoint());
        assertEquals("Wi-Fi needed", scanAlert(setup));
        assertEquals("August Connect works only with 2.4 GHz Wi-Fi networks. Connect this phone to a 2.4 GHz"
                + " network and scan again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(setup.findViewById(R.id.password));
        HomeWifi.atHome("Home", true, WPA, 2437, bridge.accessPoint());
        setup.findViewById(R.id.scan_button).performClick();
        Launcher.idle(1000);
        setup.findViewById(R.id.next_button).performClick();
        assertEquals("Please enter the password for \"Home\".",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(setup.findViewById(R.id.connecting_step));
    }

    @Test
    public void aBridgeThatRefusesTheNetworkFailsTheSetupAndThePhoneReturnsHome() throws Exception {
        bridge.stop();
        bridge = StandInBridge.start(Launcher.BRIDGE_PORT, "B0BAD0", new byte[16]);
        HomeWifi.atHome("Home", true, WPA, 2437, bridge.accessPoint());
        Activity setup = openBridgeSetup();
        setup.findViewById(R.id.scan_button).performClick();
        Launcher.idle(1000);
        ((EditText) setup.findViewById(R.id.password)).setText("secret");
        setup.findViewById(R.id.next_button).performClick();
        Launcher.idle(3000);
        assertEquals("August Connect did not accept the Wi-Fi settings. Check the password and try again.",
                text(setup, R.id.message));
        assertNull(bridge.network);
        assertEquals("\"Home\"", HomeWifi.wifi().getConnectionInfo().getSSID());
    }

    @Test
    public void theFailedPageSurvivesTurningThePhone() throws Exception {
        ActivityController<BridgeSetupActivity> c = Robolectric.buildActivity(BridgeSetupActivity.class,
                new Intent().putExtra(BridgeSetupActivity.PARAM_LOCK_ID, lockId)).setup();
        screens.add(c);
        BridgeSetupFailedFragment failed = new BridgeSetupFailedFragment();
        failed.messageId = R.string.BRIDGE_SETUP_failed_to_setup_bridge_wifi_message;
        c.get().advanceToPage(failed);
        Launcher.idle(500);
        c.recreate();
        assertNotNull(c.get().findViewById(R.id.scan_button));
    }

    // ---- the user's way there ---------------------------------------------------------------

    /** Splash, keychain, the house's row: the house screen. */
    Activity openHouse() throws Exception {
        screens.add(Launcher.launch());
        Launcher.idle(1500);
        Activity keychain = next();
        Launcher.idle(1500);
        shadowOf((ListView) keychain.findViewById(R.id.listView)).performItemClick(0);
        Activity house = next();
        Launcher.idle(2000);
        return house;
    }

    /** The bridge setup, from the house screen's lock settings once the lock is connected over Bluetooth. */
    Activity openBridgeSetup() throws Exception {
        StandInLock.start(server, lockId);
        Activity house = openHouse();
        LockImageView dial = house.findViewById(R.id.lockView);
        for (int i = 0; i < 100 && dial.getState() == LockImageView.State.UNAVAILABLE; i++) Launcher.idle(200);
        house.findViewById(R.id.lockControl).performClick();
        house.findViewById(R.id.wifi_settings_label).performClick();
        Activity setup = next();
        Launcher.idle(1000);
        return setup;
    }

    /** Scans, gives the home network's password and waits for the last page (the app waits 30 s, real time, before it checks remote operation). */
    Activity setUpTheBridge(String password) throws Exception {
        HomeWifi.atHome("Home", true, WPA, 2437, bridge.accessPoint());
        Activity setup = openBridgeSetup();
        setup.findViewById(R.id.scan_button).performClick();
        Launcher.idle(1000);
        assertEquals("\"Home\"", text(setup, R.id.wifi_name));
        ((EditText) setup.findViewById(R.id.password)).setText(password);
        setup.findViewById(R.id.next_button).performClick();
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && setup.findViewById(R.id.ok_button) == null; ) {
            Launcher.idle(500);
        }
        Launcher.idle(1000);
        return setup;
    }

    /** Starts the activity the current one started, as Android does: the current one pauses. */
    @SuppressWarnings("unchecked")
    Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        screens.get(screens.size() - 1).pause();
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(c, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** The current activity has finished: the one below it resumes. */
    void back() throws Exception {
        screens.remove(screens.size() - 1).stop().destroy();
        screens.get(screens.size() - 1).resume();
        Launcher.idle(1000);
    }

    String scanAlert(Activity setup) throws Exception {
        setup.findViewById(R.id.scan_button).performClick();
        Launcher.idle(1000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(alert).getTitle().toString();
        alert.dismiss();
        return title;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

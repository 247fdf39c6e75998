package com.bradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Launcher;
import stubs.lock.ShadowLockGatt;
import stubs.lock.StandInLock;

/** Jobs: add a new lock, from the keychain's preferences, with the stand-in lock nearby. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLockGatt.class)
public class ProvisionTest extends SignedInOwner {
    static final String NEW_LOCK = "0A1B2C3D4E5F60718293A4B5C6D7E8F9";

    /** Names the lock on the setup screen's name pane and goes on to the choice of house. */
    static void nameTheLock(Activity setup, String name) throws InterruptedException {
        type(setup, R.id.lockName, name);
        tap(Screens.find(setup.findViewById(R.id.lockName).getRootView(), "Next"));
    }

    static void assertCalibrating(Activity calibrate) {
        // Calibration must be opened for NEW_LOCK and told, through the NEW_LOCK extra, that the
        // lock is new.
        assertEquals(NEW_LOCK, calibrate.getIntent().getStringExtra("LOCK_ID"));
        assertTrue(calibrate.getIntent().getBooleanExtra("NEW_LOCK", false));
    }

    @Test
    public void pickTheLockFromThoseNearbyAndPutItInANewHouse() throws Exception {
        server.addNewLock(NEW_LOCK);
        StandInLock.start(server, NEW_LOCK);
        // With lock selection on, "Add a lock" opens the nearby list (ProvisionLockActivity);
        // without it, as in the next test, it opens the setup screen directly.
        App.getSettings().loadDebugSettings().enableLockSelection = true;   // the debug screen's "lock selection"
        Activity keychain = keychain();
        tap(keychain, "Preferences");
        tap(keychain, "Add a lock");
        Activity nearby = follow(keychain, ProvisionLockActivity.class);
        until(() -> Screens.find(nearby.getWindow().getDecorView(), "August E8F9") != null);   // the scan runs to its timeout, then the server says the lock is new
        tap(nearby, "August E8F9");
        Activity setup = follow(nearby, ProvisionNewLockActivity.class);
        nameTheLock(setup, "Back door");
        tap(setup, "New house");
        Activity newHouse = follow(setup, ProvisionLockToHouseActivity.class);
        // The new house's name is prefilled from the owner's first name.
        assertEquals("Ada's House", ((TextView) newHouse.findViewById(R.id.houseName)).getText().toString());
        type(newHouse, R.id.houseName, "Cabin");
        tap(newHouse, "Create House");
        Activity calibrate = follow(newHouse, CalibrationActivity.class);
        assertCalibrating(calibrate);
        JSONArray houses = server("GET", "/users/houses/mine");
        // Index 1 is the house just created; the owner's existing house comes first.
        assertEquals("Cabin", houses.getJSONObject(1).getString("HouseName"));
        assertEquals("Back door", server("GET", "/locks/" + NEW_LOCK).getJSONObject(0).getString("LockName"));
        // The lock must be attached to the new house's id, not to the existing one.
        assertEquals(houses.getJSONObject(1).getString("HouseID"), server("GET", "/locks/" + NEW_LOCK).getJSONObject(0).getString("HouseID"));

        // Stopping before calibration is done takes the new lock and its new house away again.
        calibrate.onBackPressed();
        // Waits for the back press to bring up the stop-setup confirmation.
        Launcher.idle(600);
        tap(ShadowAlertDialog.getLatestAlertDialog(), "Stop setup");
        Activity refreshed = follow(calibrate, KeychainActivity.class);
        // Stopping setup deletes the new house and leaves the owner with one.
        assertEquals(1, server("GET", "/users/houses/mine").length());
        // Home followed directly by Account shows that no Cabin entry is listed between them on
        // the refreshed keychain.
        assertTrue(screen(refreshed).contains("\nHome\nAccount\n"));
    }

    @Test
    public void findTheLockAndPutItInAHouseIOwn() throws Exception {
        server.addNewLock(NEW_LOCK);
        StandInLock.start(server, NEW_LOCK);
        Activity keychain = keychain();
        tap(keychain, "Preferences");
        tap(keychain, "Add a lock");
        Activity setup = follow(keychain, ProvisionNewLockActivity.class);
        tap(setup, "Find my lock");
        Launcher.idle(7000);   // the scan runs to its timeout
        nameTheLock(setup, "Back door");
        tap(setup, "Home");
        Activity calibrate = follow(setup, CalibrationActivity.class);
        assertCalibrating(calibrate);
        JSONArray locks = server("GET", "/users/locks/mine");
        // The lock is stored under the house the owner already has, which the base class names
        // home.
        assertEquals(home, locks.getJSONObject(0).getJSONObject(NEW_LOCK).getString("HouseID"));
        assertEquals("Back door", locks.getJSONObject(0).getJSONObject(NEW_LOCK).getString("LockName"));
    }

    // ---- rules these jobs rest on ---------------------------------------------------------

    @Test
    public void onlyALockTheServerDoesNotKnowIsOfferedForSetup() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);   // the phone's Bluetooth is on
        Activity keychain = keychain();
        tap(keychain, "Preferences");
        tap(keychain, "Add a lock");
        Activity setup = follow(keychain, ProvisionNewLockActivity.class);
        tap(setup, "Find my lock");
        Launcher.idle(7000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No locks found", shadowOf(alert).getTitle().toString());
        // Dismisses the alert so the same setup screen can scan again.
        tap(alert, "Ok");

        // The server already has this lock set up for Ada, so finding it must be refused.
        StandInLock.start(server, FRONT_DOOR);   // Ada's own lock, set up long ago
        tap(setup, "Find my lock");
        Launcher.idle(7000);
        assertEquals("Lock already set up", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A refused lock must not start any next screen.
        assertEquals(null, shadowOf(setup).getNextStartedActivity());
    }
}

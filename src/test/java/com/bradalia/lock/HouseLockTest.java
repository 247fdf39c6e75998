/*
 * Drives the app's own screens in Robolectric, with the Bluetooth GATT shadow, to check that the
 * owner can operate a lock from the house screen. setUp builds a server holding one user, one
 * house and one lock, gives the API client a signed-in token and starts the lock before any screen
 * opens. Each test then goes through openHouse, which launches the splash screen and taps the
 * first keychain row, and polls the dial's state with Phone.until. One test checks online unlock
 * and lock as the server records them; the other stops the server once the owner's offline key is
 * loaded and still operates the lock.
 */
package com.bradalia.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.bradalia.app.App;
import com.bradalia.app.HouseActivity;
import com.bradalia.app.KeychainActivity;
import com.bradalia.app.R;
import com.bradalia.ui.LockImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubs.host.Launcher;
import stubs.host.Phone;
import stubs.lock.ShadowLockGatt;
import stubs.lock.StandInLock;
import stubs.server.StandInServer;

/** Jobs: from the splash, the owner opens the house; the app connects to the lock, shows it and operates it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLockGatt.class)
public class HouseLockTest {
    static final String LOCK_ID = "0A1B2C3D4E5F60718293A4B5C6D7E8F9";
    StandInServer server;
    StandInLock lock;
    String owner;
    final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        server = Launcher.startServer();
        Launcher.bindService();
        owner = server.addUser("Ada", "Lovelace", "ada@example.com", null, "password1");
        server.addLock(server.addHouse(owner, "Home"), LOCK_ID, "Front Door");
        // The token is issued by the server for this install's token, so the screens' API calls
        // count as the owner's without going through a sign-in screen.
        App.getApi().setAccessToken(server.signedIn(owner, App.getSettings().getInstallToken()));
        lock = StandInLock.start(server, LOCK_ID);
    }

    @After
    public void tearDown() {
        phone.close();
        server.stop();
    }

    @Test
    public void ownerUnlocksAndLocksFromTheDial() throws Exception {
        Activity house = openHouse();
        LockImageView dial = house.findViewById(R.id.lockView);
        Phone.until(() -> dial.getState() == LockImageView.State.LOCK);

        dial.performClick();
        Phone.until(() -> dial.getState() == LockImageView.State.UNLOCK);
        // The dial can change before the server has recorded the action, so the test waits for
        // each separately.
        Phone.until(() -> server.lockActions(LOCK_ID).contains("unlock"));
        dial.performClick();
        Phone.until(() -> dial.getState() == LockImageView.State.LOCK);
        // Waits until both actions are recorded before comparing, so the assertion below checks
        // their order, unlock before lock, and not just their count.
        Phone.until(() -> server.lockActions(LOCK_ID).size() == 2);
        assertEquals(Arrays.asList("unlock", "lock"), server.lockActions(LOCK_ID));
        assertTrue(lock.commands.containsAll(Arrays.asList(10, 11)));
    }

    @Test
    public void withTheServerGoneTheOwnersStoredKeyStillOperatesTheLock() throws Exception {
        server.createOfflineKey(LOCK_ID, owner);
        Activity house = openHouse();
        // Waits until the server counts the key as loaded, so the key has reached the lock before
        // the server is stopped.
        Phone.until(() -> server.offlineKeys(LOCK_ID, "loaded").length() == 1);
        server.stop();
        LockImageView dial = house.findViewById(R.id.lockView);
        Phone.until(() -> dial.getState() == LockImageView.State.LOCK
                && App.getApp().getService().getLockManager().getLockById(LOCK_ID)._bOfflineMode);
        dial.performClick();
        Phone.until(() -> dial.getState() == LockImageView.State.UNLOCK);
        assertEquals(3, lock.state);
    }

    /** Splash → keychain → the house's row, as the user taps it. */
    Activity openHouse() throws Exception {
        phone.launch();
        Activity keychain = phone.next(KeychainActivity.class);
        Phone.until(() -> ((ListView) keychain.findViewById(R.id.listView)).getCount() > 0);
        shadowOf((ListView) keychain.findViewById(R.id.listView)).performItemClick(0);
        return phone.next(HouseActivity.class);
    }
}

package com.bradalia.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.bradalia.app.App;
import com.bradalia.app.HouseActivity;
import com.bradalia.app.R;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.Launcher;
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
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Launcher.startServer();
        Launcher.bindService();
        owner = server.addUser("Ada", "Lovelace", "ada@example.com", null, "password1");
        server.addLock(server.addHouse(owner, "Home"), LOCK_ID, "Front Door");
        App.getApi().setAccessToken(server.signedIn(owner, App.getSettings().getInstallToken()));
        lock = StandInLock.start(server, LOCK_ID);
    }

    @After
    public void tearDown() {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        server.stop();
    }

    @Test
    public void ownerUnlocksAndLocksFromTheDial() throws Exception {
        Activity house = openHouse();
        LockImageView dial = house.findViewById(R.id.lockView);
        await(() -> dial.getState() == LockImageView.State.LOCK);

        dial.performClick();
        await(() -> dial.getState() == LockImageView.State.UNLOCK);
        await(() -> server.lockActions(LOCK_ID).contains("unlock"));
        dial.performClick();
        await(() -> dial.getState() == LockImageView.State.LOCK);
        await(() -> server.lockActions(LOCK_ID).size() == 2);
        assertEquals(Arrays.asList("unlock", "lock"), server.lockActions(LOCK_ID));
        assertTrue(lock.commands.containsAll(Arrays.asList(10, 11)));
    }

    @Test
    public void withTheServerGoneTheOwnersStoredKeyStillOperatesTheLock() throws Exception {
        server.createOfflineKey(LOCK_ID, owner);
        Activity house = openHouse();
        await(() -> server.offlineKeys(LOCK_ID, "loaded").length() == 1);
        server.stop();
        LockImageView dial = house.findViewById(R.id.lockView);
        await(() -> dial.getState() == LockImageView.State.LOCK
                && App.getApp().getService().getLockManager().getLockById(LOCK_ID)._bOfflineMode);
        dial.performClick();
        await(() -> dial.getState() == LockImageView.State.UNLOCK);
        assertEquals(3, lock.state);
    }

    /** Splash → keychain → the house's row, as the user taps it. */
    Activity openHouse() throws Exception {
        screens.add(Launcher.launch());
        Launcher.idle(1500);
        Activity keychain = next();
        Launcher.idle(1500);
        shadowOf((ListView) keychain.findViewById(R.id.listView)).performItemClick(0);
        Activity house = next();
        assertTrue(house instanceof HouseActivity);
        return house;
    }

    @SuppressWarnings("unchecked")
    Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screens.get(screens.size() - 1).pause();
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(c, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Launcher.idle(200);
        assertTrue(condition.getAsBoolean());
    }
}

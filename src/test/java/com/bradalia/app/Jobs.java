package com.bradalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bradalia.service.AugustService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.Launcher;
import stubs.server.StandInServer;

/** The host's part for the background and support jobs: server, signed-in user, screens, service starts. */
public final class Jobs {
    public static final String LOCK = "0123456789ABCDEF0123456789ABCDEF";
    public static String house;
    static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private Jobs() {
    }

    /** A stand-in server on a free loopback port, and the app's API on it (the debug server setting). */
    public static StandInServer server() throws IOException {
        StandInServer server = StandInServer.start(0);
        App.getSettings().loadDebugSettings().serverUrl = server.url();
        App.getApi().init();
        return server;
    }

    /** Ada owns "Home" with the lock "Front Door" and signed in on this install before; her UserID. */
    public static String signIn(StandInServer server) {
        String user = server.addUser("Ada", "Lovelace", "ada@example.com", null, "password1");
        house = server.addHouse(user, "Home");
        server.addLock(house, LOCK, "Front Door");
        App.getApi().setAccessToken(server.signedIn(user, App.getSettings().getInstallToken()));
        return user;
    }

    /** The service bound, the launcher started, and the user's data loaded after sign-in. */
    public static AugustService launchSignedIn() throws Exception {
        AugustService service = Launcher.bindService();
        opened.add(Launcher.launch());
        until(service::hasSignedIn);
        return service;
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) throws InterruptedException {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        Launcher.idle(300);
        return c;
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        return start(type, intent).get();
    }

    /** The activity started last from this one, checked to be the expected screen. */
    public static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Lets the main looper and the network run until the condition holds (at most 10 s of app time). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Launcher.idle(100);
        if (!condition.getAsBoolean()) throw new AssertionError("condition never held");
    }

    /** Runs the service's onStartCommand for each start the app asked for, as the OS does. */
    public static void deliverStarts(AugustService service) throws InterruptedException {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
            Launcher.idle(100);
        }
    }

    /** Closes the screens and servers of a test and clears the debug settings (statics live on). */
    public static void tearDown(StandInServer... servers) {
        for (ActivityController<? extends Activity> c : opened) {
            try { c.pause().stop().destroy(); } catch (RuntimeException alreadyDestroyed) { }
        }
        opened.clear();
        for (StandInServer s : servers) if (s != null) s.stop();
        DebugSettings settings = App.getSettings().loadDebugSettings();
        settings.deserialize(new DebugSettings().serialize());
        settings.serverUrl = null;
    }
}

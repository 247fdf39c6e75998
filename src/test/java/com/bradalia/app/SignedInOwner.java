/*
 * Base for screen tests that run as a signed-in owner. setUp starts the test server and binds the
 * service, registers a camera app, and seeds Ada with the house Home and the lock Front door. The
 * helpers act as the user's hands. follow opens the activity the app started last, server queries
 * the API with the app's own token, and tap, row and type drive views and then let the app run.
 * Every controller opened through keychain or follow is recorded, so tearDown can run each one
 * down before it resets dialogs and the debug flag and stops the server.
 */
package com.bradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.host.Launcher;
import stubs.server.StandInServer;

/** A signed-in owner (Ada: house "Home" with the lock "Front door") on the stand-in server, and a user's hands. */
public abstract class SignedInOwner {
    static final String FRONT_DOOR = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
    /**
     * Holds every controller built by keychain and follow, in opening order. tearDown pauses,
     * stops and destroys each one.
     */
    final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    StandInServer server;
    /**
     * These are the ids addUser and addHouse return; they are used for sign-in and for adding the
     * lock.
     */
    String ada, home;

    @Before
    public void setUp() throws Exception {
        server = Launcher.startServer();
        Launcher.bindService();
        installCamera();
        ada = server.addUser("Ada", "Lovelace", "ada@example.com", null, "password1");
        home = server.addHouse(ada, "Home");
        server.addLock(home, FRONT_DOOR, "Front door");
    }

    @After
    public void tearDown() {
        // Screens the app has already finished throw when they are driven again, so each failure
        // is swallowed and the loop continues.
        for (ActivityController<? extends Activity> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // finished already
            }
        }
        ShadowAlertDialog.reset();
        // Settings live in statics that survive into the next test in the same JVM, so the debug
        // flag is switched off here.
        App.getSettings().loadDebugSettings().enableLockSelection = false;   // statics outlive the test
        server.stop();
    }

    /** Signed in before: the splash goes on to the keychain. */
    Activity keychain() throws Exception {
        // The token is set before the splash launches, so the splash finds a signed-in user and
        // goes on to the keychain.
        App.getApi().setAccessToken(server.signedIn(ada, App.getSettings().getInstallToken()));
        ActivityController<? extends Activity> splash = Launcher.launch();
        opened.add(splash);
        Launcher.idle(1500);
        return follow(splash.get(), KeychainActivity.class);
    }

    /** Opens the screen the activity started last, as the OS would. */
    <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        // This consumes the started intent, so a second follow from the same activity sees the
        // next start, or fails if there is none.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() creates, starts and resumes the screen the way the OS would. It is recorded so
        // that tearDown destroys it.
        ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
        opened.add(c);
        Launcher.idle(1200);
        return c.get();
    }

    /** What the stand-in server answers the app's user (with the app's token), as an array. */
    JSONArray server(String method, String path) throws Exception {
        // The request carries the app's current access token, so it sees what the signed-in app
        // user would see.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-august-access-token", App.getApi().getAccessToken());
        // For an error status, getInputStream throws an IOException, which the caller receives.
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // An object body is wrapped in a one-element array, so callers always index the
            // result. For example, {"a":1} becomes [{"a":1}].
            return body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
        }
    }

    /** Lets the app run until done holds (at most 20 s of its time). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Each step lets the app run for 200 ms, and 100 steps give 20 s. When time runs out it
        // returns without failing, so the caller has to assert the condition itself.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Launcher.idle(200);
    }

    static void tap(View v) throws InterruptedException {
        assertNotNull(v);
        v.performClick();
        // After each tap the app runs for 1200 ms, so handlers and posted work finish before the
        // next check.
        Launcher.idle(1200);
    }

    static void tap(Activity a, String text) throws InterruptedException {
        tap(a.getWindow().getDecorView(), text);
    }

    static void tap(Dialog d, String text) throws InterruptedException {
        tap(d.getWindow().getDecorView(), text);
    }

    /** Taps the visible view showing this text; in a list, the row that holds it. */
    static void tap(View root, String text) throws InterruptedException {
        View v = Screens.find(root, text);
        assertNotNull(text, v);
        // Walks up from the matched view. If an ancestor is a direct child of a ListView, the tap
        // becomes an item click on that row's position, since list rows respond to item clicks
        // rather than view clicks.
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof ListView) {
                ListView list = (ListView) row.getParent();
                // The adapter position is the first visible position plus the child's index. For
                // example, first visible 3 and child index 2 give position 5.
                row(list, list.getFirstVisiblePosition() + list.indexOfChild(row), false);
                return;
            }
        }
        tap(v);
    }

    static void row(ListView list, int position, boolean longPress) throws InterruptedException {
        // row reverses that sum to find the child view, so the position must lie inside the
        // visible range.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (longPress) row.performLongClick();
        else list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Launcher.idle(1200);
    }

    /**
     * The text is set directly, without key events, so only text watchers react.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String screen(Activity a) {
        return Launcher.screenText(a.getWindow().getDecorView());
    }

    static String screen(Dialog d) {
        return Launcher.screenText(d.getWindow().getDecorView());
    }

    /** The phone's camera app, which PhotoChooser's "Take a photo" needs to find. */
    static void installCamera() throws Exception {
        // Registers an activity under a capture intent filter with the default category, so a
        // query for a camera app resolves to it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addActivityIfNotPresent(camera);
        pm.addIntentFilterForActivity(camera, capture);
    }

    /** The camera takes a photo: it writes it where the app asked (EXTRA_OUTPUT) and returns RESULT_OK. */
    static void takePhoto(Activity a) throws Exception {
        // This must run after the app has asked for a capture. Otherwise no pending for-result
        // intent exists and the call fails.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            // A 40 by 30 RGB image starts out black. It is written to the file path the app passed
            // as EXTRA_OUTPUT.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        }
        // The result carries no data intent, so the app must read the photo from the file it
        // named.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        Launcher.idle(600);
    }
}

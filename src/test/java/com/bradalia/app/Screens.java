package com.bradalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

import stubs.host.Launcher;
import stubs.server.StandInServer;

/** The account tests' host (stand-in server, bound service, camera and gallery apps) and a user's hands. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Screens {
    StandInServer server;
    /**
     * Holds the controllers in the order they were created; launch returns the newest one's
     * activity.
     */
    final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        server = Launcher.startServer();
        Launcher.bindService();
    }

    /** Destroys what the test opened: statics such as SplashScreen.sActivityCount live on. */
    @After
    public void stopHost() {
        for (ActivityController<? extends Activity> c : opened) {
            try {
                // An exception from one controller is swallowed so the rest are still torn down
                // and the server still stops.
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyDestroyed) {
            }
        }
        // Clears the shadow's record of dialogs so alert() in the next test cannot see this test's
        // alerts.
        ShadowAlertDialog.reset();
        server.stop();
    }

    /**
     * Every helper that acts idles afterwards, so work posted by the tap or text change has run
     * before the next assertion.
     */
    static void idle() throws InterruptedException { Launcher.idle(600); }

    /** Taps the app's icon and waits for the splash screen's buttons (or its next screen). */
    Activity launch() throws Exception {
        opened.add(Launcher.launch());
        Launcher.idle(1500);
        return opened.get(opened.size() - 1).get();
    }

    /** A user who signed in on this phone before: the app starts and loads the account. */
    Activity launchSignedIn(String userId) throws Exception {
        App.getApi().setAccessToken(server.signedIn(userId, App.getSettings().getInstallToken()));
        Activity splash = launch();
        // Polls for at most 20 idle() rounds until the service reports the user complete, then
        // returns even if it has not.
        for (int i = 0; i < 20 && !App.getApp().getService().isUserComplete(); i++) idle();
        return splash;
    }

    <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // setup() takes the activity through creation to resume, so it is on screen when returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    /** Opens the screen this activity started last. */
    <T extends Activity> T follow(Activity from, Class<T> expected) throws InterruptedException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once if the activity started a different screen than the test expects.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return open(expected, next);
    }

    /** The last start of this activity since the last look, from any context. */
    static Intent started(Class<?> expected) {
        Intent found = null;
        // Drains the application's whole queue of started intents and keeps the last match, so a
        // later call sees only starts made after this one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) found = i;
        }
        assertNotNull(expected.getSimpleName() + " was not started", found);
        return found;
    }

    static void tap(View v) throws InterruptedException {
        // A view that was not found fails here as an assertion, not as a NullPointerException in
        // performClick.
        assertNotNull(v);
        v.performClick();
        idle();
    }

    static void tap(Activity a, int id) throws InterruptedException { tap(a.findViewById(id)); }

    /** Taps the visible view that shows this text. */
    static void tap(View root, String text) throws InterruptedException { tap(find(root, text)); }

    static void tap(Activity a, String text) throws InterruptedException { tap(a.getWindow().getDecorView(), text); }

    static View find(View v, String text) {
        // An invisible or gone view hides its whole subtree, so none of its descendants can match.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the characters, so styled text matches too; the first match in
        // depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the row showing this text in the list of the dialog on screen. */
    static void pick(String text) throws InterruptedException {
        // The found view may sit deep inside a row, so the loop below climbs until the parent is
        // the dialog's ListView; the text must be inside such a list.
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        // performItemClick calls the list's item-click listener with the row's position, as a tap
        // would.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    /**
     * Sets the text directly, without key events, then idles so the field's listeners have run.
     */
    static void type(View field, String text) throws InterruptedException {
        ((TextView) field).setText(text);
        idle();
    }

    static void type(Activity a, int id, String text) throws InterruptedException { type(a.findViewById(id), text); }

    static String text(View v) { return ((TextView) v).getText().toString(); }

    /** The message of the alert on screen, which this dismisses; null when none shows. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Because the alert is dismissed below, a second call returns null instead of the same
        // message again.
        if (d == null || !d.isShowing()) return null;
        d.dismiss();
        return shadowOf(d).getMessage().toString();
    }

    /** What the stand-in server answers the signed-in app now (a GET with its token). */
    static JSONObject server(String path) throws Exception {
        return new JSONObject(new String(request("GET", path, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Whether the server takes this password for the account now (a sign-in's first factor). */
    static boolean passwordWorks(String identifier, String password) throws Exception {
        JSONObject body = new JSONObject().put("identifier", identifier).put("installId", "elsewhere").put("password", password);
        // Only the answer's token header is read; its body is ignored.
        String token = request("POST", "/session", body).getHeaderField("x-august-access-token");
        // The token's second dot-separated part is decoded from Base64 to JSON, and its vPassword
        // flag says whether the password was accepted.
        return new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.DEFAULT))).getBoolean("vPassword");
    }

    static HttpURLConnection request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Launcher.SERVER_PORT + path).openConnection();
        c.setRequestMethod(method);
        // The app's current token is sent when it is set, so these checks see what the signed-in
        // user sees; after log-out none is sent.
        if (App.getApi().getAccessToken() != null) c.setRequestProperty("x-august-access-token", App.getApi().getAccessToken());
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the response code sends the request and waits for the answer, so callers read a
        // completed response.
        c.getResponseCode();
        return c;
    }

    /** Installs a camera app and a gallery app, whose pictures this provider serves. */
    static void installPhotoApps() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName camera = new ComponentName("com.example.camera", "Capture");
        ComponentName gallery = new ComponentName("com.example.gallery", "Pick");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addDataScheme("content");
        // Implicit intents started through startActivity carry CATEGORY_DEFAULT, so both filters
        // need it to match.
        for (IntentFilter f : new IntentFilter[]{capture, pick}) f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addActivityIfNotPresent(camera);
        pm.addActivityIfNotPresent(gallery);
        pm.addIntentFilterForActivity(camera, capture);
        pm.addIntentFilterForActivity(gallery, pick);
        // Registers Gallery under AUTHORITY so that content Uris made by Gallery.add can be
        // opened.
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
    }

    /** A real PNG of one colour. */
    static byte[] png(int w, int h, int rgb) throws Exception {
        // TYPE_INT_RGB has no alpha, so every pixel is fully opaque in the given colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The gallery's pictures, handed out as content Uris. */
    public static class Gallery extends ContentProvider {
        static final String AUTHORITY = "com.example.gallery.photos";

        static Uri add(String name, byte[] picture) throws Exception {
            Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(), picture);
            return Uri.parse("content://" + AUTHORITY + "/" + name);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The Uri's last segment is the file name given to add, and the file is opened
            // read-only.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}

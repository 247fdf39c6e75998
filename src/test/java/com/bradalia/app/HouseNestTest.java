package com.bradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.host.Launcher;
import stubs.server.StandInServer;

/** Jobs: house settings (rename, photo), Nest (connect, structures, temperature), from the splash. */
@RunWith(RobolectricTestRunner.class)
public class HouseNestTest {
    StandInServer server;
    final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    String ada, home;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);   // a free port: other clones' tests may hold the settings' one
        App.getSettings().loadDebugSettings().serverUrl = server.url();
        App.getApi().init();
        Launcher.bindService();
        installCamera();
        ada = server.addUser("Ada", "Lovelace", "ada@example.com", null, "password1");
        home = server.addHouse(ada, "Home");
        server.addLock(home, "LOCK1", "Front door");
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // finished already
            }
        }
        ShadowAlertDialog.reset();
        server.stop();
    }

    // ---- a user's hands -------------------------------------------------------------------

    /** Signed in before: the splash goes on to the keychain. */
    Activity keychain() throws Exception {
        App.getApi().setAccessToken(server.signedIn(ada, App.getSettings().getInstallToken()));
        ActivityController<? extends Activity> splash = Launcher.launch();
        opened.add(splash);
        Launcher.idle(1500);
        return follow(splash.get(), KeychainActivity.class);
    }

    /** Opens the screen the activity started last, as the OS would. */
    <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
        opened.add(c);
        Launcher.idle(1200);
        return c.get();
    }

    static void tap(View v) throws InterruptedException {
        assertNotNull(v);
        v.performClick();
        Launcher.idle(1200);
    }

    static void tap(Activity a, String text) throws InterruptedException {
        tap(a.getWindow().getDecorView(), text);
    }

    static void tap(Dialog d, String text) throws InterruptedException {
        tap(d.getWindow().getDecorView(), text);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view showing this text; in a list, the row that holds it. */
    static void tap(View root, String text) throws InterruptedException {
        View v = find(root, text);
        assertNotNull(text, v);
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof ListView) {
                ListView list = (ListView) row.getParent();
                row(list, list.getFirstVisiblePosition() + list.indexOfChild(row), false);
                return;
            }
        }
        tap(v);
    }

    /** The host's camera app: it writes a photo where the app asked and returns RESULT_OK. */
    static void installCamera() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    static void takePhoto(Activity a) throws Exception {
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            javax.imageio.ImageIO.write(img, "png", f);
        }
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        Launcher.idle(600);
    }

    static void row(ListView list, int position, boolean longPress) throws InterruptedException {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (longPress) row.performLongClick();
        else list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Launcher.idle(1200);
    }

    /** What the stand-in server answers the app's user, with the app's token. */
    JSONArray server(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-august-access-token", App.getApi().getAccessToken());
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
        }
    }

    static String screen(Activity a) {
        return Launcher.screenText(a.getWindow().getDecorView());
    }

    static String screen(Dialog d) {
        return Launcher.screenText(d.getWindow().getDecorView());
    }

    // ---- jobs -----------------------------------------------------------------------------

    @Test
    public void renameTheHouseAndSetItsPhoto() throws Exception {
        Activity keychain = keychain();
        row(keychain.findViewById(R.id.listView), 0, true);
        Activity settings = follow(keychain, HouseSettingsActivity.class);
        ((TextView) settings.findViewById(R.id.houseName)).setText("Beach House");
        tap(settings.findViewById(R.id.imageView));
        tap(ShadowDialog.getLatestDialog(), "Take a photo");
        takePhoto(settings);
        tap(settings, "Save");
        Activity refreshed = follow(settings, KeychainActivity.class);
        assertTrue(screen(refreshed).contains("\nBeach House\n"));
        JSONObject house = server("GET", "/users/houses/mine").getJSONObject(0);
        assertEquals("Beach House", house.getString("HouseName"));
        assertTrue(house.getJSONObject("imageInfo").getString("url").startsWith(server.url() + "/images/"));
    }

    @Test
    public void connectNestAndAssignItsStructures() throws Exception {
        server.setFeature("nest", true);
        String beach = server.addNestStructure("ada@nest", "Beach", 70);
        server.addNestStructure("ada@nest", "Cabin", 60, 64);
        Activity keychain = keychain();
        tap(keychain, "Preferences");
        tap(keychain, "My Apps");
        Activity myApps = follow(keychain, ThirdPartyActivity.class);
        tap(myApps.findViewById(R.id.imageButton02));
        Activity connect = follow(myApps, ThirdPartyConnectActivity.class);
        tap(connect.findViewById(R.id.nestConnection));
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.auth_webview);
        assertEquals(ThirdPartyConnectActivity.NEST_AUTH_URL, shadowOf(web).getLastLoadedUrl());
        // Nest's page, once the user signs in there, sends the web view on to its redirect.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.nestSignIn("ada@nest")));
        Launcher.idle(1200);
        assertEquals("[{\"type\":\"nest\"}]", server("GET", "/users/me").getJSONObject(0).getJSONArray("tokens").toString());

        Activity assign = follow(connect, StructureAssociationActivity.class);
        assertEquals("NEST\nWhich house is your Nest structure \"Beach\" in?\nHome\nNone\n", screen(assign));
        tap(assign, "Home");
        assertEquals("NEST\nWhich house is your Nest structure \"Cabin\" in?\nNone\n", screen(assign));
        tap(assign, "None");
        Activity refreshed = follow(assign, KeychainActivity.class);
        assertTrue(screen(refreshed).contains("\nHome\n70°\n"));
        assertEquals(beach, server("GET", "/users/houses/mine").getJSONObject(0).getJSONObject("nestEnabled").getString("StructureID"));
    }

    @Test
    public void linkAndUnlinkTheHousesNestStructure() throws Exception {
        server.setFeature("nest", true);
        server.addNestStructure("ada@nest", "Beach", 70);
        String cabin = server.addNestStructure("ada@nest", "Cabin", 60, 64);
        App.getApi().setAccessToken(server.signedIn(ada, App.getSettings().getInstallToken()));
        server("PUT", "/nest/authtoken/" + Uri.parse(server.nestSignIn("ada@nest")).getQueryParameter("code"));
        Activity keychain = keychain();
        assertTrue(screen(keychain).contains("\nHome\nAccount\n"));   // no structure, no temperature

        row(keychain.findViewById(R.id.listView), 0, true);
        Activity settings = follow(keychain, HouseSettingsActivity.class);
        tap(settings.findViewById(R.id.nest_sync_switch));
        Dialog structures = ShadowDialog.getLatestDialog();
        assertEquals("Nest structure\nBeach\nCabin\n", screen(structures));
        tap(structures, "Cabin");
        tap(settings, "Save");
        keychain = follow(settings, KeychainActivity.class);
        assertTrue(screen(keychain).contains("\nHome\n60°-64°\n"));
        assertEquals(cabin, server("GET", "/users/houses/mine").getJSONObject(0).getJSONObject("nestEnabled").getString("StructureID"));

        row(keychain.findViewById(R.id.listView), 0, true);
        settings = follow(keychain, HouseSettingsActivity.class);
        assertTrue(screen(settings).contains("Sync with Nest\nNest structure\nCabin\n"));
        tap(settings.findViewById(R.id.nest_sync_switch));
        tap(settings, "Save");
        keychain = follow(settings, KeychainActivity.class);
        assertTrue(screen(keychain).contains("\nHome\nAccount\n"));
        assertTrue(server("GET", "/users/houses/mine").getJSONObject(0).isNull("nestEnabled"));
    }

    // ---- rules these jobs rest on ---------------------------------------------------------

    @Test
    public void withNestOffInTheServersFeaturesNoNestShowsEvenForALinkedHouse() throws Exception {
        String beach = server.addNestStructure("ada@nest", "Beach", 70);
        App.getApi().setAccessToken(server.signedIn(ada, App.getSettings().getInstallToken()));
        server("PUT", "/nest/authtoken/" + Uri.parse(server.nestSignIn("ada@nest")).getQueryParameter("code"));
        server("PUT", "/houses/" + home + "/neststructure/" + beach);
        Activity keychain = keychain();
        assertEquals(View.GONE, keychain.findViewById(R.id.myapps_panel).getVisibility());
        assertTrue(screen(keychain).contains("\nHome\nAccount\n"));   // no temperature
        row(keychain.findViewById(R.id.listView), 0, true);
        Activity settings = follow(keychain, HouseSettingsActivity.class);
        assertEquals(View.GONE, settings.findViewById(R.id.nest_structure_panel).getVisibility());
    }

    @Test
    public void aRedirectWithoutAValidCodeLinksNothing() throws Exception {
        server.setFeature("nest", true);
        Activity keychain = keychain();
        tap(keychain, "Preferences");
        tap(keychain, "My Apps");
        Activity myApps = follow(keychain, ThirdPartyActivity.class);
        tap(myApps.findViewById(R.id.imageButton02));
        Activity connect = follow(myApps, ThirdPartyConnectActivity.class);
        tap(connect.findViewById(R.id.nestConnection));
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.auth_webview);
        // Pages of the sign-in itself load in the web view; only the redirect's code is taken.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://home.nest.com/login?step=2"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/nest/authorized?code=forged"));
        Launcher.idle(1200);
        assertEquals("Connect to Nest", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(connect).getNextStartedActivity());
        assertEquals(0, server("GET", "/users/me").getJSONObject(0).getJSONArray("tokens").length());
    }

    @Test
    public void houseSettingsSendNothingForAnEmptyOrUnchangedName() throws Exception {
        Activity keychain = keychain();
        row(keychain.findViewById(R.id.listView), 0, true);
        Activity settings = follow(keychain, HouseSettingsActivity.class);
        ((TextView) settings.findViewById(R.id.houseName)).setText("");
        tap(settings, "Save");
        assertEquals("Please enter a name for your house.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(settings.isFinishing());
        ((TextView) settings.findViewById(R.id.houseName)).setText("Home");
        tap(settings, "Save");
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());   // no keychain refresh: nothing changed
        assertEquals("Home", server("GET", "/users/houses/mine").getJSONObject(0).getString("HouseName"));
    }
}

package com.bradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.bradalia.ui.LockImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Launcher;
import stubs.lock.ShadowLockGatt;
import stubs.lock.StandInLock;

/** Jobs: house settings (rename, photo) and Nest (connect, structures, home/away, temperature), from the splash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLockGatt.class)
public class HouseNestTest extends SignedInOwner {
    Activity connect;

    /** Ada linked her Nest account "ada@nest" before (its sign-in code handed to the server). */
    void nestLinked() throws Exception {
        App.getApi().setAccessToken(server.signedIn(ada, App.getSettings().getInstallToken()));
        server("PUT", "/nest/authtoken/" + Uri.parse(server.nestSignIn("ada@nest")).getQueryParameter("code"));
    }

    /** Keychain, preferences, My Apps, the Nest entry, Connect: the web view with Nest's sign-in page. */
    WebView nestSignInPage(Activity keychain) throws Exception {
        tap(keychain, "Preferences");
        tap(keychain, "My Apps");
        Activity myApps = follow(keychain, ThirdPartyActivity.class);
        tap(myApps.findViewById(R.id.imageButton02));
        connect = follow(myApps, ThirdPartyConnectActivity.class);
        tap(connect.findViewById(R.id.nestConnection));
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.auth_webview);
        assertEquals(ThirdPartyConnectActivity.NEST_AUTH_URL, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    JSONObject house() throws Exception {
        return server("GET", "/users/houses/mine").getJSONObject(0);
    }

    @Test
    public void renameTheHouseAndSetItsPhoto() throws Exception {
        Activity keychain = keychain();
        row(keychain.findViewById(R.id.listView), 0, true);
        Activity settings = follow(keychain, HouseSettingsActivity.class);
        type(settings, R.id.houseName, "Beach House");
        tap(settings.findViewById(R.id.imageView));
        tap(ShadowDialog.getLatestDialog(), "Take a photo");
        takePhoto(settings);
        tap(settings, "Save");
        Activity refreshed = follow(settings, KeychainActivity.class);
        assertTrue(screen(refreshed).contains("\nBeach House\n"));
        assertEquals("Beach House", house().getString("HouseName"));
        assertTrue(house().getJSONObject("imageInfo").getString("url").startsWith(server.url() + "/images/"));
    }

    @Test
    public void connectNestAndAssignItsStructures() throws Exception {
        server.setFeature("nest", true);
        String beach = server.addNestStructure("ada@nest", "Beach", 70);
        server.addNestStructure("ada@nest", "Cabin", 60, 64);
        Activity keychain = keychain();
        WebView web = nestSignInPage(keychain);
        // Nest's page, once Ada signs in there, sends the web view on to its redirect with a code.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.nestSignIn("ada@nest")));
        Launcher.idle(1200);
        assertEquals("[{\"type\":\"nest\"}]", server("GET", "/users/me").getJSONObject(0).getJSONArray("tokens").toString());

        Activity assign = follow(connect, StructureAssociationActivity.class);
        until(() -> screen(assign).contains("Beach"));
        assertEquals("NEST\nWhich house is your Nest structure \"Beach\" in?\nHome\nNone\n", screen(assign));
        tap(assign, "Home");
        assertEquals("NEST\nWhich house is your Nest structure \"Cabin\" in?\nNone\n", screen(assign));
        tap(assign, "None");
        Activity refreshed = follow(assign, KeychainActivity.class);
        assertTrue(screen(refreshed).contains("\nHome\n70°\n"));
        assertEquals(beach, house().getJSONObject("nestEnabled").getString("StructureID"));
        tap(refreshed, "Preferences");
        tap(refreshed, "My Apps");
        ImageButton nest = follow(refreshed, ThirdPartyActivity.class).findViewById(R.id.imageButton02);
        assertEquals(R.drawable.ic_checkmark_green, shadowOf(nest.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void linkAndUnlinkTheHousesNestStructure() throws Exception {
        server.setFeature("nest", true);
        server.addNestStructure("ada@nest", "Beach", 70);
        String cabin = server.addNestStructure("ada@nest", "Cabin", 60, 64);
        nestLinked();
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
        assertEquals(cabin, house().getJSONObject("nestEnabled").getString("StructureID"));

        row(keychain.findViewById(R.id.listView), 0, true);
        settings = follow(keychain, HouseSettingsActivity.class);
        assertTrue(screen(settings).contains("Sync with Nest\nNest structure\nCabin\n"));
        tap(settings.findViewById(R.id.nest_sync_switch));
        tap(settings, "Save");
        keychain = follow(settings, KeychainActivity.class);
        assertTrue(screen(keychain).contains("\nHome\nAccount\n"));
        assertTrue(house().isNull("nestEnabled"));
    }

    @Test
    public void renameSavesAfterTheNestSwitchIsTurnedOnAndOffWithoutStructures() throws Exception {
        server.setFeature("nest", true);
        nestLinked();
        Activity keychain = keychain();
        row(keychain.findViewById(R.id.listView), 0, true);
        Activity settings = follow(keychain, HouseSettingsActivity.class);
        type(settings, R.id.houseName, "Beach House");
        tap(settings.findViewById(R.id.nest_sync_switch));
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || !latest.isShowing());   // no structure to pick: no picker
        tap(settings.findViewById(R.id.nest_sync_switch));
        tap(settings, "Save");
        follow(settings, KeychainActivity.class);
        assertEquals("Beach House", house().getString("HouseName"));
    }

    @Test
    public void afterUnlockingTheNestAwayHouseIsSetToHome() throws Exception {
        server.setFeature("nest", true);
        String beach = server.addNestStructure("ada@nest", "Beach", 70);
        nestLinked();
        server("PUT", "/houses/" + home + "/neststructure/" + beach);
        server("PUT", "/houses/" + home + "/nestawaystatus/away");
        StandInLock.start(server, FRONT_DOOR);
        Activity keychain = keychain();
        row(keychain.findViewById(R.id.listView), 0, false);
        LockImageView dial = follow(keychain, HouseActivity.class).findViewById(R.id.lockView);
        until(() -> dial.getState() == LockImageView.State.LOCK);   // connected: the lock says it is locked
        tap(dial);
        until(() -> dial.getState() == LockImageView.State.UNLOCK);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome home\nHome is set to Away in Nest. Set it to Home?\nNot now\nSet to Home\n", screen(prompt));
        tap(prompt, "Set to Home");
        assertEquals("home", server.nestAway(beach));
    }

    // ---- rules these jobs rest on ---------------------------------------------------------

    @Test
    public void withNestOffInTheServersFeaturesNoNestShowsEvenForALinkedHouse() throws Exception {
        String beach = server.addNestStructure("ada@nest", "Beach", 70);
        nestLinked();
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
        WebView web = nestSignInPage(keychain());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The sign-in's own pages load in the web view; only a redirect's code is taken.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://home.nest.com/login?step=2"));
        assertTrue(client.shouldOverrideUrlLoading(web, server.url() + "/nest/authorized?code=forged"));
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
        type(settings, R.id.houseName, "");
        tap(settings, "Save");
        assertEquals("Please enter a name for your house.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(settings.isFinishing());
        type(settings, R.id.houseName, "Home");
        tap(settings, "Save");
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());   // no keychain refresh: nothing changed
        assertEquals("Home", house().getString("HouseName"));
    }
}

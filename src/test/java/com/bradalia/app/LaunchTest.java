/*
 * Runs the launcher screen in Robolectric against a server started fresh for each test, and checks
 * where the launcher screen goes in three cases: no stored access token, a token the server
 * accepts, and an app version the server marks as not ok. Each test sets up the server or the
 * API's token before Launcher.launch. It then idles the looper for 1.5 s so the splash can finish
 * its checks, and reads the screen text, the next started activity or the latest alert.
 */
package com.bradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Launcher;
import stubs.server.StandInServer;

/** Job: launch, from the manifest's launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    StandInServer server;
    ActivityController<? extends Activity> splash;

    @Before
    public void setUp() throws Exception {
        server = Launcher.startServer();
        Launcher.bindService();
    }

    @After
    public void tearDown() {
        // Null when a test fails before Launcher.launch returns; the activity goes down through
        // pause, stop and destroy before the server stops.
        if (splash != null) splash.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void signedOutUserSeesVersionAndSignUpSignIn() throws Exception {
        splash = Launcher.launch();
        Activity activity = splash.get();
        assertTrue(activity instanceof SplashScreen);
        // 1.5 s of looper time lets the splash finish its start-up work before the screen is read.
        Launcher.idle(1500);
        String screen = Launcher.screenText(activity.getWindow().getDecorView());
        assertEquals("1.0\nSign Up\nSign In\n", screen);
        // Signed out, the splash starts no other screen and stays on its own buttons.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedTokenThatTheServerAcceptsGoesToTheKeychain() throws Exception {
        String userId = server.addUser("Ada", "Lovelace", "ada@example.com", null, "password1");
        // The token goes into the API before launch, so the splash finds it when it starts.
        App.getApi().setAccessToken(server.signedIn(userId, App.getSettings().getInstallToken()));
        splash = Launcher.launch();
        Launcher.idle(1500);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(KeychainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.GONE, splash.get().findViewById(R.id.versionName).getRootView()
                .findViewWithTag("fade").getVisibility());
    }

    @Test
    public void versionTheServerMarksNotOkBringsUpTheUpgradePrompt() throws Exception {
        server.setVersionNotOk(App.getApp().getAppVersion());
        splash = Launcher.launch();
        Launcher.idle(1500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals("Install now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}

/*
 * Starts the app under Robolectric and checks what the build produced: the settings asset yields
 * the expected API host, and R.java's string, layout and view ids resolve to the built resources.
 */
package com.bradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The build: the app starts from its manifest, with the settings file and R.java's resource ids. */
@RunWith(RobolectricTestRunner.class)
public class AppBuildTest {
    @Test
    public void appStartsWithSettingsAndResourceIds() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertTrue(App.getApp() == app);
        // This matches only if the build encrypted the settings file with the key the app reads it
        // with.
        assertEquals("http://127.0.0.1:28080", App.getSettings().getEncryptedValue("apihost"));
        assertEquals("Sign In", app.getString(R.string.SPLASH_sign_in));
        View splash = LayoutInflater.from(app).inflate(R.layout.splash, null);
        assertNotNull(splash.findViewById(R.id.versionName));
    }
}

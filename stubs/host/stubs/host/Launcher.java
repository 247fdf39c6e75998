// The host's part of a start, as Android does it, for the start (Start) and the tests: the stand-in
// server up on the port the app's settings name, AugustService's binder handed to bindService, and the
// launcher activity started from the manifest. Under Robolectric, which is the app's host here.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradalia.app.App;
import com.bradalia.service.AugustService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.bridge.StandInBridge;
import stubs.server.StandInServer;

public final class Launcher {
    /** The port of apihost in src/main/settings.properties. */
    public static final int SERVER_PORT = 28080;

    private Launcher() {
    }

    /** Waits while another run on this machine holds the port. */
    public static StandInServer startServer() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return StandInServer.start(SERVER_PORT);
            } catch (java.net.BindException e) {
                if (tries == 1200) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** The port of bridgehost in src/main/settings.properties. */
    public static final int BRIDGE_PORT = 28081;

    /** The stand-in Wi-Fi bridge with this id, holding the key it shares with the app (the settings' "key"). */
    public static StandInBridge startBridge(String id) throws Exception {
        String hex = App.getSettings().getEncryptedValue("key");
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        for (int tries = 0; ; tries++) {
            try {
                return StandInBridge.start(BRIDGE_PORT, id, key);
            } catch (java.net.BindException e) {
                if (tries == 1200) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Hands the service's binder to bindService, as the OS does; startService only records. */
    public static AugustService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AugustService.class);
        AugustService service = Robolectric.buildService(AugustService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AugustService.class), service.onBind(intent));
        return service;
    }

    /** Starts the activity that the manifest names as launcher, with the launcher's intent. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Lets the main looper run for the given time, with the API's replies arriving meanwhile. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The texts of the visible text views and buttons, top to bottom. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}

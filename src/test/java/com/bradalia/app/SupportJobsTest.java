/*
 * Robolectric tests of support features, with the lock's GATT shadowed. Each test gets a server
 * from Jobs, a signed-in user and a bound AugustService, and tearDown hands both servers to Jobs.
 * The tests cover switching the debug server, emailing and saving logs from customer support, the
 * log viewer's filter, clear and upload, the network retry screen and its limits, Bluetooth
 * recovery that restarts the adapter and schedules an app restart, and the feedback prompt after
 * lock operations. Several tests share signedInLogScreen, which waits until the service has signed
 * in, and operateTheLock, which turns the dial once against a lock connected over Bluetooth.
 */
package com.bradalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bradalia.service.AugustService;
import com.bradalia.ui.fragment.LockDialFragment;
import com.bradalia.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import stubs.host.Launcher;
import stubs.lock.ShadowLockGatt;
import stubs.lock.StandInLock;
import stubs.server.StandInServer;

/** Support jobs: debug and support settings, the log viewer, feedback, network retry, Bluetooth recovery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLockGatt.class)
public class SupportJobsTest {
    /**
     * other is set only by the server-switch test and stays null elsewhere. tearDown passes it
     * along in either case.
     */
    StandInServer server, other;
    String user;
    AugustService service;

    @Before
    public void setUp() throws Exception {
        server = Jobs.server();
        user = Jobs.signIn(server);
        service = Launcher.bindService();
    }

    @After
    public void tearDown() {
        Jobs.tearDown(server, other);
        ShadowAlertDialog.reset();
    }

    /**
     * Reads any view as a TextView, so it throws if the id names another kind of view.
     */
    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Returns the alert dialog created most recently, so it must be called right after the action
     * that raises one.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The log screen, once the user's data is loaded (a service activity signs in when bound). */
    LogActivity signedInLogScreen() throws Exception {
        LogActivity log = Jobs.open(LogActivity.class, new Intent());
        // The log screen comes up before the data is loaded. Waiting for hasSignedIn ensures that
        // later sends and uploads run as the user.
        Jobs.until(service::hasSignedIn);
        return log;
    }

    static ActivityController<HouseActivity> lockScreen() throws Exception {
        // The extras name Jobs' house and lock, so the house screen opens on that lock and begins
        // looking for it over Bluetooth.
        return Jobs.start(HouseActivity.class, new Intent().putExtra("houseId", Jobs.house).putExtra("lockId", Jobs.LOCK));
    }

    @Test
    public void debugSignInChoosesAnotherServerAndTheApiRestartsOnIt() throws Exception {
        other = StandInServer.start(0);
        SignInActivity signIn = Jobs.open(SignInActivity.class, new Intent());
        // The login method is switched to email, and the stored debug password typed into the
        // email field makes Next open the debug settings instead of signing in.
        signIn.onClickToggleLoginMethod(null);
        ((TextView) signIn.findViewById(R.id.email)).setText(App.getSettings().getEncryptedValue("debugPassword"));
        signIn.onClickNext(null);
        DebugSettingsActivity debug = Jobs.open(DebugSettingsActivity.class, Jobs.started(signIn, DebugSettingsActivity.class));
        Jobs.until(() -> text(debug.findViewById(R.id.appInfo)).contains("Server version: stand-in-1.0"));

        Spinner servers = debug.findViewById(R.id.serverSpinner);
        // Picking this entry opens a dialog whose EditText takes a free URL.
        servers.setSelection(4); // "Other"
        Launcher.idle(200);
        ((EditText) shadowOf(dialog()).getView()).setText(other.url());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.idle(200);
        // The typed URL becomes the spinner's selected item, which is then what the save step
        // stores.
        assertEquals(other.url(), servers.getSelectedItem());
        ((Switch) debug.findViewById(R.id.enableAutoUnlockNotifications)).setChecked(true);
        debug.findViewById(R.id.saveButton).performClick();

        // Saving restarts the app from a cleared task and stops the service, so the API is rebuilt
        // on the new server.
        assertTrue((Jobs.started(debug, SplashScreen.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The stored debug settings are read back directly, so the check covers both the new
        // server URL and the switch turned on above.
        DebugSettings saved = new DebugSettings();
        saved.deserialize(App.getSettings().getStoredStringValue(Settings.STR_DEBUG_SETTINGS));
        assertTrue(other.url().equals(saved.serverUrl) && saved.enableAutoUnlockNotifications);
        server.stop(); // only the new server answers now
        DebugSettingsActivity again = Jobs.open(DebugSettingsActivity.class, new Intent());
        assertEquals(other.url(), ((Spinner) again.findViewById(R.id.serverSpinner)).getSelectedItem());
        // The first server is already stopped, so reaching the version here shows the reopened
        // screen uses the saved server.
        Jobs.until(() -> text(again.findViewById(R.id.appInfo)).contains("Server version: stand-in-1.0"));
    }

    @Test
    public void customerSupportFromTheKeychainEmailsAndSavesTheLogs() throws Exception {
        KeychainActivity keychain = Jobs.open(KeychainActivity.class, new Intent());
        // A long press on the version opens a password dialog. The stored customer service
        // password unlocks the support view of the debug settings.
        keychain.findViewById(R.id.versionName).performLongClick();
        ((TextView) dialog().findViewById(R.id.password)).setText(App.getSettings().getEncryptedValue("customerServicePassword"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.idle(200);
        DebugSettingsActivity support = Jobs.open(DebugSettingsActivity.class, Jobs.started(keychain, DebugSettingsActivity.class));
        // In support mode the save button is hidden, so debug settings cannot be changed from this
        // view.
        assertEquals(View.GONE, support.findViewById(R.id.saveButton).getVisibility());

        support.onEmailLogFiles(null);
        // The started intent is a chooser that wraps the mail intent in EXTRA_INTENT, so the real
        // message is taken from there.
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File logs = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attachment must be a non-empty file with the .enc extension.
        assertTrue(logs.getName().endsWith(".enc") && logs.length() > 0);

        support.onSaveLogFiles(null);
        String message = shadowOf(dialog()).getMessage().toString();
        // The dialog message names the saved file, and its path starts at the first slash. For
        // example, "Saved to /x/logs.zip" gives "/x/logs.zip".
        File saved = new File(message.substring(message.indexOf('/')));
        assertTrue(saved.getName().endsWith(".zip") && saved.length() > 0);
    }

    @Test
    public void logViewerFiltersClearsAndUploadsTheLog() throws Exception {
        SplashScreen splash = Jobs.open(SplashScreen.class, new Intent());
        // The splash is allowed to start its next screen, so the log holds SplashScreen lines for
        // the filter below.
        Jobs.until(() -> shadowOf(splash).peekNextStartedActivity() != null); // on to the keychain
        DebugSettingsActivity debug = Jobs.open(DebugSettingsActivity.class, new Intent());
        Screens.tap(debug, "Show log");
        LogActivity log = Jobs.open(LogActivity.class, Jobs.started(debug, LogActivity.class));
        Jobs.until(service::hasSignedIn);
        TextView shown = log.findViewById(R.id.logView);
        assertTrue(text(shown).contains(" LogActivity - Creating the LogActivity\n"));
        // Each filter must leave more than one line, and every line must carry " tag - ", which
        // shows the filter keeps only that tag.
        for (String tag : new String[] {"AugustService", "SplashScreen"}) {
            ((EditText) log.findViewById(R.id.tagFilter)).setText(tag);
            log.onClickFilter(null);
            String[] lines = text(shown).split("\n");
            assertTrue(text(shown), lines.length > 1);
            for (String line : lines) assertTrue(line, line.contains(" " + tag + " - "));
        }
        // The loop ends on the SplashScreen filter, so its activity lines must still be shown
        // here.
        assertTrue(text(shown).contains(" SplashScreen - Activity #"));
        ((EditText) log.findViewById(R.id.tagFilter)).setText(""); // every line
        log.onClickFilter(null);
        // Unfiltered, every log line must parse. After clearing, the view is empty.
        assertFalse(text(shown), text(shown).contains("Could not parse"));
        log.onClickClearLog(null);
        assertEquals("", text(shown));

        log.onClickSend(null);
        Jobs.until(() -> "The log was sent.".equals(ShadowToast.getTextOfLatestToast()));
        byte[] zip = server.logDumps(user).values().iterator().next();
        // The upload reaches the server as a ZIP archive, which starts with the "PK" signature.
        assertEquals("PK", new String(zip, 0, 2));
    }

    @Test
    public void aFailedRequestBringsUpNetworkRetryWhoseRetryPingsTheServer() throws Exception {
        LogActivity log = signedInLogScreen();
        // The port is kept so the server can be restarted at the same URL the app already uses.
        int port = server.port();
        server.stop();
        log.onClickSend(null);
        Jobs.until(() -> shadowOf(log).peekNextStartedActivity() != null);
        NetworkRetryActivity retry = Jobs.open(NetworkRetryActivity.class, Jobs.started(log, NetworkRetryActivity.class));
        retry.onClickRetry(null);
        Launcher.idle(2000);
        // A retry while the server is still down leaves the retry screen open.
        assertFalse(retry.isFinishing()); // still no server
        server = StandInServer.start(port);
        retry.onClickRetry(null);
        // With the server back, a retry succeeds and the screen finishes itself.
        Jobs.until(retry::isFinishing);
    }

    @Test
    public void networkRetryIsNotShownWhileDisabledNorTwiceInTenSeconds() throws Exception {
        LogActivity log = signedInLogScreen();
        server.stop();
        // While the popup is disabled, a failed send shows only a toast, and no retry screen
        // starts.
        service.disableNetworkRetryPopup(true); // as the lock dial does while it operates
        log.onClickSend(null);
        Jobs.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(log).getNextStartedActivity());
        service.disableNetworkRetryPopup(false);
        for (int i = 0; i < 2; i++) {
            // Resetting the toasts makes each wait see only the failure of this send.
            ShadowToast.reset();
            log.onClickSend(null);
            Jobs.until(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        // The two quick sends must start exactly one retry screen, because the second failure
        // falls within the ten-second window.
        Jobs.started(log, NetworkRetryActivity.class);
        assertNull(shadowOf(log).getNextStartedActivity());
    }

    @Test
    public void aBluetoothFailureBringsUpRecoveryWhichRestartsTheAdapterThenTheApp() throws Exception {
        signedInLogScreen();
        BluetoothAdapter adapter = ((BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must be on for the lock screen to start a scan, and the failures are then
        // delivered through that scan's callbacks.
        shadowOf(adapter).setEnabled(true);
        ActivityController<HouseActivity> house = lockScreen(); // it scans for the lock
        HouseActivity screen = house.get();
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED); // as the OS reports it
        }
        // The house screen is paused as the OS would pause it when the recovery screen comes on
        // top.
        house.pause();
        BluetoothActivity recovery = Jobs.open(BluetoothActivity.class, Jobs.started(screen, BluetoothActivity.class));
        recovery.onClickBluetoothRestart(null);
        // Restart first turns the adapter off. It comes back on later, before the restart alarm is
        // scheduled.
        assertFalse(adapter.isEnabled());
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        // Polls in 100 ms steps, at most 200 of them, or 20 s, until an alarm is scheduled.
        for (int i = 0; i < 200 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) Launcher.idle(100);
        // The app now asks for its restart; the test ends before App.onRestartTrigger's System.exit.
        assertTrue(adapter.isEnabled());
        assertTrue(recovery.isFinishing());
        ScheduledAlarm restart = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm's pending intent relaunches the app at SplashScreen.
        Intent launch = shadowOf(restart.operation).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
    }

    /**
     * Set by operateTheLock, so a test can read the activities that screen started after it has
     * closed.
     */
    HouseActivity house;

    /**
     * The lock's screen: once the lock is securely connected, one turn of the dial. Returns whether
     * the feedback chooser came up, and if so picks the row with this text; then the screen closes.
     */
    boolean operateTheLock(String choice) throws Exception {
        ActivityController<HouseActivity> screen = lockScreen();
        house = screen.get();
        LockDialFragment dial = house._lockDialFragment;
        // The dial is used only once the lock link is securely connected. Otherwise the press
        // would not reach the lock.
        Jobs.until(() -> dial.bluetoothLockComm != null && dial.bluetoothLockComm.isConnectedSecurely());
        // The server's count of lock actions is taken first, so the wait below ends once this
        // operation has been recorded.
        int done = server.lockActions(Jobs.LOCK).size();
        // Resetting the dialogs means a dialog found afterwards must come from this operation.
        ShadowDialog.reset();
        house.findViewById(R.id.lockView).performClick();
        Jobs.until(() -> server.lockActions(Jobs.LOCK).size() > done);
        Dialog asked = ShadowDialog.getLatestDialog();
        if (asked != null) {
            ListView rows = asked.findViewById(R.id.listView);
            for (int i = 0; i < rows.getCount(); i++) {
                // Each row is a map whose "text" entry is matched against choice. With a null
                // choice nothing is clicked.
                if (((Map<?, ?>) rows.getItemAtPosition(i)).get("text").equals(choice)) rows.performItemClick(null, i, i);
            }
        }
        // The screen is destroyed in every case, so each operation starts on a fresh house screen.
        screen.pause().stop().destroy();
        return asked != null;
    }

    @Test
    public void afterThreeLockOperationsFeedbackOffersToRateTheApp() throws Exception {
        StandInLock.start(server, Jobs.LOCK);
        signedInLogScreen();
        assertFalse(operateTheLock(null));
        assertFalse(operateTheLock(null));
        // The first two operations ask nothing, and the third brings up the chooser, where "Rate
        // the app" is picked.
        assertTrue(operateTheLock("Rate the app"));
        FeedbackActivity rate = Jobs.open(FeedbackActivity.class, Jobs.started(house, FeedbackActivity.class));
        rate.onClickPositiveAction(null);
        // The positive action opens the app's store page through a market URI.
        assertEquals("market://details?id=com.bradalia.app", shadowOf(rate).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackAsksAtMostOnceInFiveMinutesAndNeverAfterNever() throws Exception {
        StandInLock.start(server, Jobs.LOCK);
        signedInLogScreen();
        operateTheLock(null);
        operateTheLock(null);
        assertTrue(operateTheLock("Not now"));
        // The fourth operation follows the "Not now" within five minutes, so no prompt appears.
        assertFalse(operateTheLock(null)); // shown less than five minutes ago
        // 6 * 60 * 1000 is 360000 ms. Storing a time that far back moves the last prompt outside
        // the five-minute window.
        long sixMinutesAgo = System.currentTimeMillis() - 6 * 60 * 1000; // as if asked then
        App.getSettings().setStoredStringValue("FeedbackShown", String.valueOf(sixMinutesAgo));
        assertTrue(operateTheLock("Don't ask again"));
        // After "Don't ask again", the next operation must not prompt, even though the window has
        // passed.
        assertFalse(operateTheLock(null));
    }
}

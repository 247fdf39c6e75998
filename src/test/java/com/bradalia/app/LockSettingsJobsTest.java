/*
 * Drives the owner's lock settings end to end in Robolectric: renaming, sound, the auto-unlock and
 * bridge links, removal, the auto-relock slider and switch, bolt calibration, and firmware updates
 * for the ARM and TI chips. Each test starts with a server holding one user, one house and one
 * lock, a signed-in token, and a StandInLock whose params map, commands list and firmware map the
 * tests read back. openHouse walks from the splash through the keychain to the house screen using
 * follow, which keeps every opened controller in screens for teardown. Waits go through await,
 * which only advances the main looper, so the assertions after each await are what fail when a
 * condition never holds.
 */
package com.bradalia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bradalia.bridge.BridgeSetupActivity;
import com.bradalia.ui.LockImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.host.Launcher;
import stubs.lock.ShadowLockGatt;
import stubs.lock.StandInLock;
import stubs.server.StandInServer;

/** Jobs of the lock settings (owner): settings, auto-relock, calibration, firmware update; from the splash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLockGatt.class)
public class LockSettingsJobsTest {
    /**
     * One id serves for the server's lock record, the lock started in setUp and the LOCK_ID extra
     * checked on the bridge intent.
     */
    static final String LOCK_ID = "0A1B2C3D4E5F60718293A4B5C6D7E8F9";
    StandInServer server;
    StandInLock lock;
    /**
     * Controllers in the order they were opened: the splash at index 0, then each screen added by
     * follow.
     */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Set by openHouse and null until a test calls it.
     */
    HouseActivity house;

    @Before
    public void setUp() throws Exception {
        // Frames do not move the clock: the waiting spinner's endless animation would otherwise run
        // the looper's time far ahead within one idle.
        ShadowChoreographer.setPaused(true);
        server = Launcher.startServer();
        String userId = server.addUser("Ada", "Lovelace", "ada@example.com", null, "password1");
        // The lock is added to a house created for this user, so the keychain later lists exactly
        // one house.
        server.addLock(server.addHouse(userId, "Home"), LOCK_ID, "Front Door");
        // The token goes into the API before anything launches, so the splash moves past sign-in
        // to the keychain.
        App.getApi().setAccessToken(server.signedIn(userId, App.getSettings().getInstallToken()));
        Launcher.bindService();
        // Started after the server holds the lock record, and with the same id, so the app can
        // find this lock and connect to it.
        lock = StandInLock.start(server, LOCK_ID);
    }

    @After
    public void tearDown() {
        // Walks back from the last opened screen to the splash, so each screen goes down before
        // the one that started it; the server stops last.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        server.stop();
    }

    /** From the splash through the keychain to the house screen, connected to the lock. */
    void openHouse() throws Exception {
        // The splash controller becomes screens[0], and 1.5 s of looper time lets it start the
        // keychain.
        screens.add(Launcher.launch());
        Launcher.idle(1500);
        Activity keychain = follow(screens.get(0).get());
        ListView houses = keychain.findViewById(R.id.listView);
        // The list fills asynchronously; one child means the house from setUp has loaded.
        await(() -> houses.getChildCount() == 1);
        shadowOf(houses).performItemClick(0);
        house = (HouseActivity) follow(keychain);
        // Both checks are needed: getCurrentLock is null until the house screen picks a lock, and
        // settings writes need the secure connection. The extra second lets the screen settle
        // after connecting.
        await(() -> house.getCurrentLock() != null && house.getCurrentLock().isConnectedSecurely());
        Launcher.idle(1000);
    }

    /** Opens the screen the activity started last, as Android does. */
    Activity follow(Activity from) throws Exception {
        // Takes the intent from the activity's list of started intents, so a second call on the
        // same activity sees the next start and not this one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, next);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // The screen is built from the very intent that was started, so its extras reach it.
        // setup() takes it through create, start, resume and visible, and the controller is kept
        // for tearDown.
        screens.add(Robolectric.buildActivity(c, next).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** Idles the main looper in steps of 100 ms until done holds (at most 30 s of its time). */
    static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 30);
    }

    static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        // Checks done before each step and stops as soon as it holds; 30 seconds means at most 300
        // idles of 100 ms. It never fails by itself, so callers assert the condition again
        // afterwards.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) Launcher.idle(100);
    }

    /** Taps the view that shows label on the current pane of a multistep form. */
    static void tap(MultipaneFormActivity form, String label) {
        // Only the pane at index _currpane is searched, so labels on the form's other panes cannot
        // match.
        View pane = ((ViewGroup) form.findViewById(R.id.form_body)).getChildAt(form._currpane);
        ArrayList<View> found = new ArrayList<>();
        pane.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // FIND_VIEWS_WITH_TEXT matches any text that contains the label, ignoring case. Keeping
        // exact matches only stops a label such as Next from also matching a longer text that
        // contains it.
        found.removeIf(v -> !((TextView) v).getText().toString().equals(label));
        // Exactly one match is required, so a missing or doubled label fails with the label and
        // the pane index in the message.
        assertEquals("'" + label + "' on pane " + form._currpane, 1, found.size());
        found.get(0).performClick();
    }

    /** The alerts that show. */
    static Stream<AlertDialog> alerts() {
        // The shadow's list also keeps dialogs that were dismissed, so only those still showing
        // pass the filter.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog).map(d -> (AlertDialog) d);
    }

    /** Whether an alert with this message shows. */
    static boolean showing(String message) {
        // String.valueOf turns a missing message into the text null, so the equals check never
        // receives null.
        return alerts().anyMatch(d -> message.equals(String.valueOf(shadowOf(d).getMessage())));
    }

    /** The alert with this title that shows, or null. */
    static AlertDialog alertTitled(String title) {
        // When several alerts with this title show, the first in shown order is returned.
        return alerts().filter(d -> title.equals(String.valueOf(shadowOf(d).getTitle()))).findFirst().orElse(null);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void ownerRenamesTurnsSoundOffOpensAutoUnlockAndBridgeAndRemovesTheLock() throws Exception {
        server.setFeature("autounlock", true);
        openHouse();
        house.findViewById(R.id.lockControl).performClick();
        Launcher.idle(1000);
        TextView name = house.findViewById(R.id.lockName_field);
        assertEquals("Front Door", name.getText().toString());
        name.setText("Back Door");
        house.findViewById(R.id.close_button).performClick();
        // The new name goes to the server when the panel closes, and the wait ends once the
        // server's record has it.
        await(() -> "Back Door".equals(server.lockName(LOCK_ID)));
        assertEquals("Back Door", server.lockName(LOCK_ID));

        house.findViewById(R.id.lockControl).performClick();
        Launcher.idle(1000);
        assertTrue(((Switch) house.findViewById(R.id.useSound)).isChecked());
        house.findViewById(R.id.useSound).performClick();
        // The switch counts as applied only once the lock's own params hold 0 at 0x38.
        await(() -> lock.params.get(0x38) == 0);
        assertEquals(Integer.valueOf(0), lock.params.get(0x38));

        house.findViewById(R.id.useAutoUnlock).performClick();
        // With autounlock on in the server's features, tapping the row starts
        // AutoUnlockTutorialActivity; the intent is only inspected and never opened.
        assertEquals(AutoUnlockTutorialActivity.class.getName(), shadowOf(house).getNextStartedActivity().getComponent().getClassName());
        house.findViewById(R.id.wifi_settings_label).performClick();
        Intent bridge = shadowOf(house).getNextStartedActivity();
        assertEquals(BridgeSetupActivity.class.getName(), bridge.getComponent().getClassName());
        assertEquals(LOCK_ID, bridge.getStringExtra("LOCK_ID"));

        house.findViewById(R.id.factory_reset).performClick();
        Launcher.idle(200);
        // The latest alert is the confirmation raised by factory_reset, and its positive button
        // confirms the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // lockName returns null once the server has dropped the lock record.
        await(() -> server.lockName(LOCK_ID) == null);
        Launcher.idle(1000);
        Intent keychain = shadowOf(house).getNextStartedActivity();
        assertEquals(KeychainActivity.class.getName(), keychain.getComponent().getClassName());
        // The keychain must be started with KEYCHAIN_REFRESH set to true; the false here is only
        // the default for a missing extra.
        assertTrue(keychain.getBooleanExtra("KEYCHAIN_REFRESH", false));
    }

    @Test
    public void autoRelockDelayPickedOnTheSliderIsWrittenToTheLock() throws Exception {
        openHouse();
        house.findViewById(R.id.lockControl).performClick();
        Launcher.idle(1000);
        house.findViewById(R.id.everlock).performClick();
        Activity everlock = follow(house);
        // The screen opens on the delay the lock already holds.
        assertEquals("30 seconds", text(everlock, R.id.everlockTimeLabel));
        SeekBar slider = everlock.findViewById(R.id.everlockTimeSetting);
        // Here progress 3 shows 2 minutes, and the app writes 120 seconds into both 16-bit halves
        // of param 0x28: 120 << 16 | 120 = 7864440.
        slider.setProgress(3);
        await(() -> lock.params.get(0x28) == (120 << 16 | 120));
        assertEquals("2 minutes", text(everlock, R.id.everlockTimeLabel));
        assertEquals(Integer.valueOf(120 << 16 | 120), lock.params.get(0x28));
        // The lock object behind the house screen also carries the new delay, not only the lock's
        // stored param.
        assertEquals(120, house.getCurrentLock().getAutoRelock());
    }

    @Test
    public void openingTheAutoRelockScreenLeavesTheLocksDelayAndBoltAlone() throws Exception {
        // 45 << 16 | 45 = 2949165; this exact value must still be there after the screen opens.
        lock.params.put(0x28, 45 << 16 | 45); // a delay the slider has no stop for
        lock.turnByHand(false);
        openHouse();
        house.findViewById(R.id.lockControl).performClick();
        Launcher.idle(1000);
        house.findViewById(R.id.everlock).performClick();
        follow(house);
        // Two seconds of looper time give the screen room to write a delay or send a command;
        // neither may happen.
        Launcher.idle(2000);
        assertEquals(Integer.valueOf(45 << 16 | 45), lock.params.get(0x28));
        assertFalse(lock.commands.contains(11)); // no lock command
    }

    @Test
    public void calibrationReadsBothBoltAnglesWritesOrientationAndStopsAndRestoresAutoRelock() throws Exception {
        openHouse();
        house.findViewById(R.id.lockControl).performClick();
        Launcher.idle(1000);
        house.findViewById(R.id.calibrate).performClick();
        CalibrationActivity calibration = (CalibrationActivity) follow(house);
        Launcher.idle(1000);
        tap(calibration, "Start");
        // Start moves the form on only after the app has talked to the lock, hence the wait for
        // the LOCKED step.
        await(() -> calibration._state == CalibrationActivity.VisualState.LOCKED);
        assertEquals(Integer.valueOf(-1), lock.params.get(0x28)); // auto-relock off while calibrating
        // Each Next reads the angle the lock reports after the hand turn, so the turn has to come
        // before the tap.
        lock.turnByHand(true);
        tap(calibration, "Next");
        await(() -> calibration._state == CalibrationActivity.VisualState.UNLOCKED);
        lock.turnByHand(false);
        tap(calibration, "Next");
        await(() -> calibration._state == CalibrationActivity.VisualState.OPERATE);
        assertEquals(Integer.valueOf(2), lock.params.get(0x20)); // unlocked below locked: orientation 2
        // The four calibration values are checked exactly; the later test shows the same 800 and
        // 200 offsets from angles it sets itself.
        assertEquals(Integer.valueOf(9000 + 800), lock.params.get(24));
        assertEquals(Integer.valueOf(9000 - 200), lock.params.get(26));
        assertEquals(Integer.valueOf(-800), lock.params.get(25));
        assertEquals(Integer.valueOf(200), lock.params.get(27));
        // Tapping the lock image operates the bolt, and the form then asks the user to confirm the
        // result.
        calibration.findViewById(R.id.lockImageView).performClick();
        await(() -> calibration._state == CalibrationActivity.VisualState.CONFIRM);
        tap(calibration, "Yes, it locked");
        await(() -> calibration._state == CalibrationActivity.VisualState.SUCCESS);
        // After a confirmed calibration, param 0x28 leaves the -1 it held during calibration and
        // is back to 30 in both halves.
        assertEquals(Integer.valueOf(30 << 16 | 30), lock.params.get(0x28));
        tap(calibration, "Done");
        await(calibration::isFinishing); // back to the house screen beneath
        assertTrue(calibration.isFinishing());
    }

    @Test
    public void autoRelockSwitchedOffWritesZeroAndCalibrationRejectsBoltAnglesTooClose() throws Exception {
        openHouse();
        house.findViewById(R.id.lockControl).performClick();
        Launcher.idle(1000);
        house.findViewById(R.id.everlock).performClick();
        Activity everlock = follow(house);
        // Switching auto-relock off writes 0 to param 0x28 and hides the slider's section;
        // INVISIBLE keeps its space in the layout.
        everlock.findViewById(R.id.useEverLock).performClick();
        await(() -> lock.params.get(0x28) == 0);
        assertEquals(Integer.valueOf(0), lock.params.get(0x28));
        assertEquals(View.INVISIBLE, everlock.findViewById(R.id.everlockTimeSettingSection).getVisibility());

        // The house screen is still alive beneath the auto-relock screen, so its calibrate row can
        // be clicked directly.
        house.findViewById(R.id.calibrate).performClick();
        CalibrationActivity calibration = (CalibrationActivity) follow(house);
        Launcher.idle(1000);
        tap(calibration, "Start");
        await(() -> calibration._state == CalibrationActivity.VisualState.LOCKED);
        lock.lockedAngle = 3000;
        lock.unlockedAngle = 8000; // 5000 apart: not enough
        lock.turnByHand(true);
        tap(calibration, "Next");
        await(() -> calibration._state == CalibrationActivity.VisualState.UNLOCKED);
        lock.turnByHand(false);
        tap(calibration, "Next");
        // The expected message is read from the app's own resources, so the check follows whatever
        // that string says.
        String tooClose = calibration.getString(R.string.CALIBRATION_STEP_2_error);
        await(() -> showing(tooClose));
        assertTrue(showing(tooClose));
        // A rejected reading keeps the form on the UNLOCKED step so the angle can be read again.
        assertEquals(CalibrationActivity.VisualState.UNLOCKED, calibration._state);
        lock.unlockedAngle = 8001; // turned a little further, now above the locked angle
        // The angles are now 8001 - 3000 = 5001 apart, one more than the rejected 5000, and the
        // form moves on.
        tap(calibration, "Next");
        await(() -> calibration._state == CalibrationActivity.VisualState.OPERATE);
        // With the unlocked angle above the locked one the orientation is 1, against the 2 in the
        // first calibration test; params 24 and 27 follow 8001 + 800 and 3000 + 200.
        assertEquals(Integer.valueOf(1), lock.params.get(0x20));
        assertEquals(Integer.valueOf(8001 + 800), lock.params.get(24));
        assertEquals(Integer.valueOf(3000 + 200), lock.params.get(27));
    }

    /** The house screen while the server offers firmware: the update starts after the connect; the image as served. */
    byte[] updateFirmware(String chip, String version, byte[] image) throws Exception {
        // A fixed seed gives the same image on every run, and the bytes are written into the
        // caller's array.
        new Random(7).nextBytes(image);
        // The server offers the firmware before openHouse runs, so the app sees the offer when it
        // connects and starts the update by itself.
        byte[] served = server.addFirmware(chip, version, image);
        openHouse();
        return served;
    }

    @Test
    public void newerArmFirmwareIsDownloadedWrittenSliceBySliceWithProgressProgrammedAndTheLockRunsIt() throws Exception {
        // a cluster of four slices (3072 bytes), then 28 bytes in a fifth
        byte[] image = updateFirmware("ARM", "2.0.1", new byte[3100]);
        ProgressBar bar = house.findViewById(R.id.update_progressbar);
        List<Integer> seen = new ArrayList<>();
        // The probe runs before each 100 ms idle and records each new progress value while the bar
        // shows; 90 s allows for the whole transfer.
        await(() -> {
            if (bar.isShown() && !seen.contains(bar.getProgress())) seen.add(bar.getProgress());
            return lock.firmware.containsKey("ARM");
        }, 90);
        assertEquals(Arrays.asList(0, 50), seen.subList(0, 2)); // by cluster: 4 of 8 slices written
        // The notice titled Updating your lock is still showing when the image has fully reached
        // the lock.
        AlertDialog notice = alertTitled("Updating your lock");
        assertNotNull(notice);
        assertEquals("Updating firmware: step 1 of 1", text(house, R.id.update_textview));
        // The lock holds the 3100 served bytes byte for byte.
        assertArrayEquals(image, lock.firmware.get("ARM"));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the user has read it: Ok
        // The lock restarts with the image. The app gives it 5 s to program, reconnects, reads the
        // versions anew and says the update is done.
        String done = "Your lock now runs firmware version 5eed1234-2.0.1-1.4.2.";
        // Up to 15 s covers the 5 s programming wait plus the reconnect and the version reads.
        await(() -> showing(done), 15);
        assertTrue(showing(done));
        // When the update is done the progress bar is hidden, the notice is gone, and the lock is
        // reconnected securely and shown locked.
        assertFalse(bar.isShown());
        assertNull(alertTitled("Updating your lock"));
        assertTrue(house.getCurrentLock().isConnectedSecurely());
        assertEquals(LockImageView.State.LOCK, ((LockImageView) house.findViewById(R.id.lockView)).getState());
        house.findViewById(R.id.lockControl).performClick();
        Launcher.idle(1000);
        // The settings panel now shows the version string the lock reports after the update.
        assertEquals("Firmware version 5eed1234-2.0.1-1.4.2", text(house, R.id.firmware_version));
    }

    @Test
    public void newerTiFirmwareIsProgrammedThenTheLockAndTheAppRestart() throws Exception {
        byte[] image = updateFirmware("TI", "1.5.0", new byte[800]);
        // 800 bytes is less than one 3072-byte cluster of the ARM test, and 60 s of looper time
        // allows for the transfer.
        await(() -> lock.firmware.containsKey("TI"), 60);
        assertArrayEquals(image, lock.firmware.get("TI"));
        Launcher.idle(500);
        // The latest dialog is the restart notice; its text view carries OTA_RESTART_LOCK_MESSAGE
        // while the lock is disconnected.
        Dialog restarting = ShadowDialog.getLatestDialog();
        assertTrue(restarting.isShowing());
        assertEquals(house.getString(R.string.OTA_RESTART_LOCK_MESSAGE), text(restarting, R.id.restarting_dialog_text));
        assertFalse(house.getCurrentLock().isConnected());
        // 45 s on, Bluetooth restarts and the app asks to be restarted; System.exit would follow 1 s later
        AlarmManager alarms = (AlarmManager) house.getSystemService(Context.ALARM_SERVICE);
        // 70 s of looper time covers the 45 s wait, and the first alarm scheduled is the app's
        // restart.
        await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 70);
        // The alarm's PendingIntent holds the intent that reopens the app at SplashScreen.
        Intent restart = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        assertEquals("August is restarting…", ShadowToast.getTextOfLatestToast());
        // By the time the restart is scheduled, the restart notice has been dismissed.
        assertFalse(restarting.isShowing());
    }
}

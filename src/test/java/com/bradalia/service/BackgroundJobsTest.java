package com.bradalia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.bradalia.app.App;
import com.bradalia.app.Jobs;
import com.bradalia.lock.AugustLockBackgroundComm.Operation;
import com.bradalia.util.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

import stubs.host.Launcher;
import stubs.lock.ShadowLockGatt;
import stubs.lock.StandInLock;
import stubs.server.StandInServer;

/** Jobs of the background service: push notifications, staying alive, auto-unlock on arriving home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLockGatt.class)
public class BackgroundJobsTest {
    static final double HOME_LAT = 37.7749, HOME_LON = -122.4194, METER = 1 / 111195.0;
    StandInServer server;
    String user;
    Application app;
    AugustService service;
    ShadowLocationManager location;
    public Boolean autoUnlockOn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Jobs.server();
        user = Jobs.signIn(server);
        location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        Jobs.tearDown(server);
    }

    /** LockSettingsFragment.confirmAutoUnlock's part: told whether the geofence was made. */
    public void confirmAutoUnlock(boolean made) {
        autoUnlockOn = made;
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    void pushMessage(String title, String message) throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", title).putExtra("message", message));
        Jobs.deliverStarts(service);
    }

    @Test
    public void signInRegistersForPushAndAMessageShowsANotificationWhileAlertsAreOn() throws Exception {
        service = Jobs.launchSignedIn();
        // the app posts the id, then stores it
        Jobs.until(() -> !server.pushTokens(user).isEmpty()
                && App.getSettings().getStoredStringValue("GCM_registration_id") != null);
        assertEquals(App.getSettings().getStoredStringValue("GCM_registration_id"), server.pushTokens(user).iterator().next());
        pushMessage("Front Door", "Ada unlocked Front Door");
        Notification shown = notifications().get(0);
        assertEquals("Front Door", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ada unlocked Front Door", shown.extras.getString(Notification.EXTRA_TEXT));
        App.getSettings().setPushAlertsEnabled(false); // the keychain's push alerts switch
        pushMessage("", "Ada locked Front Door");
        assertEquals(1, notifications().size());
    }

    @Test
    public void removingTheTaskSetsAnAlarmThatRestartsTheService() throws Exception {
        service = Launcher.bindService();
        service.onTaskRemoved(new Intent());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        shadowOf(alarms).fireAlarm(alarm);
        Launcher.idle(100);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(AugustService.class.getName(), restart.getComponent().getClassName());
        assertNull(restart.getAction());
    }

    /** A location fix comes as the OS delivers it (to the app's PendingIntents), and the service runs. */
    void fix(String provider, double metersNorth, float accuracy) throws Exception {
        Location at = new Location(provider);
        at.setLatitude(HOME_LAT + metersNorth * METER);
        at.setLongitude(HOME_LON);
        at.setAccuracy(accuracy);
        at.setTime(System.currentTimeMillis());
        at.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.simulateLocation(provider, at);
        Launcher.idle(100);
        Jobs.deliverStarts(service);
        Jobs.deliverStarts(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)); // the next update comes later
    }

    /** The lock settings switch turns auto-unlock on at home: a geofence around this fix. */
    void autoUnlockAtHome() throws Exception {
        service = Jobs.launchSignedIn();
        App.getSettings().loadDebugSettings().enableAutoUnlockNotifications = true;
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(service.getGeofenceManager().createGeofence(Jobs.LOCK,
                new Callback(this, "confirmAutoUnlock", boolean.class)));
        fix(LocationManager.GPS_PROVIDER, 0, 10);
        assertEquals(Boolean.TRUE, autoUnlockOn);
        assertEquals(List.of(Jobs.LOCK), service.getGeofenceManager().getGeofences());
    }

    @Test
    public void autoUnlockKeepsTheServiceInTheForegroundUntilItsGeofenceIsRemoved() throws Exception {
        autoUnlockAtHome();
        Notification monitoring = shadowOf(service).getLastForegroundNotification();
        assertEquals("Auto-unlock Monitoring", monitoring.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(service).isForegroundStopped());
        service.getGeofenceManager().destroyGeofence(Jobs.LOCK); // the auto-unlock switch turned off
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    boolean autoUnlockQueued() {
        return service._lockBackgroundMgr.hasOp(Jobs.LOCK, Operation.AUTO_UNLOCK);
    }

    @Test
    public void leavingHomeArmsAutoUnlockAndTheLockOpensOnArrival() throws Exception {
        autoUnlockAtHome();
        fix(LocationManager.NETWORK_PROVIDER, 100, 30);
        assertFalse(autoUnlockQueued());
        fix(LocationManager.NETWORK_PROVIDER, 2000, 30);
        assertTrue(autoUnlockQueued());
        Notification shown = notifications().get(0);
        assertEquals("Front Door unlocked Home", shown.extras.getString(Notification.EXTRA_TEXT));

        // Arriving home: the lock, met before (its address kept), comes into range and is unlocked.
        StandInLock lock = StandInLock.start(server, Jobs.LOCK);
        service.getLockManager().getLockSettings(Jobs.LOCK).macAddress = lock.address;
        service.getLockManager().commitLockSettings(Jobs.LOCK);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        Jobs.until(() -> shadowOf(vibrator).getMilliseconds() == 1000); // the op is done
        assertEquals(List.of("unlock"), server.lockActions(Jobs.LOCK));
    }

    @Test
    public void arrivingHomeAfterCoarseFixesAwayQueuesAutoUnlock() throws Exception {
        autoUnlockAtHome();
        fix(LocationManager.NETWORK_PROVIDER, 3000, 1500);
        assertFalse(autoUnlockQueued());
        fix(LocationManager.NETWORK_PROVIDER, 10, 10); // a precise fix right at home, well inside the fence
        assertTrue(autoUnlockQueued());
    }
}

package com.bradalia.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.TypedValue;

import com.bradalia.api.AugustApi;
import com.bradalia.app.App;
import com.bradalia.app.BaseActivity;
import com.bradalia.app.CallbackHandler;
import com.bradalia.app.DebugSettings;
import com.bradalia.app.NetworkRetryActivity;
import com.bradalia.app.PostSignInHandler;
import com.bradalia.app.R;
import com.bradalia.app.ServiceActivity;
import com.bradalia.app.SplashScreen;
import com.bradalia.location.GeofenceManager;
import com.bradalia.lock.AugustLockBackgroundComm;
import com.bradalia.lock.AugustLockManager;
import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustHouse;
import com.bradalia.model.AugustImage;
import com.bradalia.model.AugustLock;
import com.bradalia.model.AugustRule;
import com.bradalia.push.PushNotifier;
import com.bradalia.util.Callback;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;
import com.bradalia.util.PendingCallback;
import com.bradalia.util.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

import proguard.annotation.KeepName;

public class AugustService extends Service
{
    private static final LogUtil LOG = LogUtil.getLogger(AugustService.class);

    AugustLockManager _lockManager;
    Bitmap            _notificationBitmap;
    BaseActivity      _activity;
    public static final String CACHE_USER_HOUSES= "userHouses";
    public static final String CACHE_USER_LOCKS = "userLocks";
    public static final String CACHE_USER_ACCOUNT = "userAccount";
    public static final String CACHE_USER_LAST_HOUSEID = "lastHouseId";
    public static final String CACHE_USER_LAST_LOCKID = "lastLockId";
    public static final String COACH_MARKS_SHOWN_FOR_HOUSE_ACTIVITY_LOCK_PAGE = "COACH_MARKS_houseActivity_lockPage";
    public static final String TUTORIAL_SHOWN_FOR_AUTO_UNLOCK = "TUTORIAL_auto_unlock"; // indicates whether selecting auto unlock has previously been shown

    public static final String RESTART_SERVICE_ACTION           = "RESTART_SERVICE";

    /**
     * All notifications posted by this service share this ID.
     */
    public static final int BASE_NOTIFICATION_ID                = 1000;
    public static final int FOREGROUND_NOTIFICATION_ID          = BASE_NOTIFICATION_ID;
    public static final int LOGIN_TIMEOUT                       = 2000;
    public static final long RESTART_SERVICE_TIMEOUT            = 2000L;
    public static final long SHOW_NETWORK_ERROR_TIMEOUT         = 10000l;

    SecureRandom _random = new SecureRandom();

    AugustLockBackgroundComm _lockBackgroundMgr = new AugustLockBackgroundComm();
    GeofenceManager _geoManager = new GeofenceManager();
    NotificationManager _notificationManager = null;

    AugustGuest _userAccount = null;
    Map _userLocks = null;
    Object[] _userHouses = null;

    Callback _guestHandler = null;
    PostSignInHandler _signInHandler;

    public static final String GEOFENCE_OPERATION = "com.bradalia.app.service.AugustService.GEOFENCE_OPERATION";
    public static final String EXTRA_GEOFENCE_ID = "com.bradalia.app.service.AugustService.ALERT_GEOFENCE_ID";
    public static final String EXTRA_GEOFENCE_ENTERED = "com.bradalia.app.service.AugustService.ALERT_GEOFENCE_ENTERED";
    public static final String EXTRA_GEOFENCE_ENTERED_OVERRIDE = "com.bradalia.app.service.AugustService.ALERT_GEOFENCE_ENTERED_OVERRIDE";

    public static final String GEOUPDATE_OPERATION = "com.bradalia.app.service.AugustService.GEOUPDATE_OPERATION";
    public static final String EXTRA_LOCATION_LATITUDE = "GEOUPDATE_LOCATION_LATITUDE";
    public static final String EXTRA_LOCATION_LONGITUDE = "GEOUPDATE_LOCATION_LONGITUDE";
    public static final String EXTRA_LOCATION_ACCURACY = "GEOUPDATE_LOCATION_ACCURANCY";

    PendingCallback postSignInComplete = new PendingCallback(this, "postSignInComplete");

    Callback onUserInfoResponse = new AugustApi.ApiCallback(this, "onUserInfoResponse");
    Callback onRequestLockRules = new AugustApi.ApiCallback(this, "onRequestLockRules");
    Callback onPushNotificationRegistered = new Callback(this, "onPushNotificationRegistered", String.class);
    AugustApi.ApiCallback onVersionCheck = new AugustApi.ApiCallback(this, "onVersionCheck");
    AugustApi.ApiCallback onApiResponse = new AugustApi.ApiCallback(this, "onApiResponse");

    Callback showVersionUpgradeMessage = new Callback(this, "showVersionUpgradeMessage");
    Callback installUpdate = new Callback(this, "installUpdate");
    Callback closeApp = new Callback(this, "closeApp");

    long        expirationDateInMilliseconds = System.currentTimeMillis();

    boolean _bHasSignedIn = false;
    boolean _bUpdateRequired = false;

    boolean     _disableNetworkPopup;
    long        _lastNetworkErrorTimeout = 0;

    private final IBinder _binder = new IPCBinder();

    Set<ILockUpdateListener> setLockUpdateListeners = new HashSet<>(2);

    /**
     * Starts the service with no action, so onStartCommand has nothing to handle and only keeps
     * the service sticky.
     */
    public static class IntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LOG.info("Received broadcast notification {}, restarting the background service now", intent.getAction());
            Intent serviceIntent = new Intent(context, AugustService.class);
            context.startService(serviceIntent);
        }
    }

    public class IPCBinder extends Binder
    {
        public AugustService getService()
        {
            // Each call registers onApiResponse with the API again.
            App.getApi().addPostHandler(onApiResponse);
            return AugustService.this;
        }
    }

    /**
     * init() runs in the constructor, before onCreate, and the service registers itself with App
     * here.
     */
    public AugustService()
    {
        super();
        init();
        App.getApp().setService(this);
    }

    void init()
    {
        _lockManager = new AugustLockManager(this);
        _lockBackgroundMgr.init(this, _lockManager);

        initUserLocks();
    }

    /**
     * Rebuilds the AugustLock registry from the cached lock maps. Entries that are not maps are
     * skipped, and each lock is keyed by its own "LockID" value, not by the outer map key.
     */
    private void initUserLocks()
    {
        Map locks =  getUserLocks();
        if (locks != null) {
            Iterator<String> iter = locks.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                Object val = locks.get(key);
                if (val instanceof Map) {
                    Map map = (Map) val;
                    AugustLock.save((String)map.get("LockID"), new AugustLock(map));
                }
            }
        }
    }

    /**
     * If the lock is already cached, the new listener is told about it at once.
     */
    public void addLockUpdateListener(ILockUpdateListener listener, String lockId) {
        if (listener != null) {
            setLockUpdateListeners.add(listener);

            Map locks =  getUserLocks();
            Map map =(Map)locks.get(lockId);
            if (map != null) {
                listener.lockUpdated(lockId);
            }
        }
    }

    public void removeLockUpdateListener(ILockUpdateListener listener) {
        setLockUpdateListeners.remove(listener);
    }

    /**
     * A listener that throws is logged and the rest are still notified; the order of HashSet
     * iteration is not defined.
     */
    void notifyLockUpdateListeners(String lockId) {
        for(ILockUpdateListener listener: setLockUpdateListeners) {
            try {
                listener.lockUpdated(lockId);
            } catch (Throwable t) {
                LOG.error("Failee happened when Lock Update Listener was updating", t);
            }
        }
    }

    /**
     * Copies Bridge and SerialNumber from the fresh data into the cached entry and persists the
     * cache. It then merges the cached entry back into lockData, so on a key clash the cached
     * values win and fields kept only in the cache, such as "_guests_", are carried over.
     */
    private String updatePersistedLockData(Map lockData) {
        Map locks =  getUserLocks();
        String lockId =  (String)lockData.get("LockID");
        Map existingLockData = (Map)locks.get(lockId);
        if (existingLockData != null) {
            existingLockData.put("Bridge", lockData.get("Bridge"));
            existingLockData.put("SerialNumber", lockData.get("SerialNumber"));
        }

        // Persisting happens before the merge, so the stored copy holds only the two fields just
        // refreshed plus what it already had.
        persistUserLockData();

        if (existingLockData != null) {
            lockData.putAll(existingLockData);
        }
        return lockId;
    }

    public AugustLockManager getLockManager()
    {
        return _lockManager;
    }

    public GeofenceManager getGeofenceManager()
    {
        return _geoManager;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return _binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    public CallbackHandler getHandler()
    {
        return CallbackHandler.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart or an IntentReceiver start brings a null intent or one without an
        // action; nothing is done and the method only returns START_STICKY.
        if (intent != null && intent.getAction() != null)
        {
            Settings settings = App.getSettings();
            // Push alerts are on by default if the settings object is null
            boolean bIsAlertEnabled = (settings == null || settings.arePushAlertsEnabled());

            if (intent.getAction().equals(GEOFENCE_OPERATION))
            {
                String geoFenceId = intent.getExtras().getString(EXTRA_GEOFENCE_ID);
                // Bundle.getBoolean returns false when the extra is missing, so an intent without
                // it counts as "not entered".
                Boolean entered = intent.getExtras().getBoolean(EXTRA_GEOFENCE_ENTERED);
                Boolean enteredOverride = intent.getExtras().getBoolean(EXTRA_GEOFENCE_ENTERED_OVERRIDE);
                if ( null == enteredOverride){
                    enteredOverride = false;
                }
                LOG.info("Received Geofence operation geoFenceId={} entered={}", geoFenceId, entered);

                String title = getString(R.string.NOTIFICATION_lock_activity_title);
                boolean inQueue = _lockBackgroundMgr.hasOp(geoFenceId, AugustLockBackgroundComm.Operation.AUTO_UNLOCK);
                // High-power updates are turned off on every geofence event, before the review
                // runs.
                getGeofenceManager().enableHighPowerUpdates(false);

                // The override skips the location review. inQueue keeps a second AUTO_UNLOCK op
                // from being queued for a lock that already has one pending.
                if ((enteredOverride || getGeofenceManager().reviewGeofenceAtCurrentLocation(geoFenceId, entered)) && !inQueue)
                {
                    _lockBackgroundMgr.addOp(geoFenceId, AugustLockBackgroundComm.Operation.AUTO_UNLOCK);

                    DebugSettings info = App.getSettings().loadDebugSettings();

                    // Create a notification to let the customer know that we're doing auto-unlock stuff.
                    String str = null;
                    String houseName = null;
                    Map map = getUserLockByLockId(geoFenceId);
                    if (map != null)
                    {
                        str = (String) map.get("LockName");
                        map = getUserHouseById((String) map.get("HouseID"));
                        if (map != null)
                            houseName = (String) map.get("HouseName");
                    }

                    if (bIsAlertEnabled && info.enableAutoUnlockNotifications)
                    {
                        LOG.info("Displaying auto-unlock notification for {}", geoFenceId);

                        Notification notification = createNotification(title, String.format(getString(R.string.NOTIFICATION_auto_unlock), str, houseName));
                        // Every notification uses the same ID, so each new one replaces the
                        // previous one.
                        _notificationManager.notify(BASE_NOTIFICATION_ID, notification);
                    }
                }
            }
            else if (intent.getAction().equals(GEOUPDATE_OPERATION))
            {
                Double lat = intent.getExtras().getDouble(EXTRA_LOCATION_LATITUDE);
                Double lon = intent.getExtras().getDouble(EXTRA_LOCATION_LONGITUDE);
                Float acc = intent.getExtras().getFloat(EXTRA_LOCATION_ACCURACY);

                boolean bInactiveGeofence = false;
                List<String> geofences = getGeofenceManager().getGeofences();
                for (String id : geofences)
                {
                    // High-power updates stay on while at least one geofence has no queued
                    // auto-unlock. With no geofences the flag stays false.
                    bInactiveGeofence |= !_lockBackgroundMgr.hasOp(id, AugustLockBackgroundComm.Operation.AUTO_UNLOCK);
                }

                getGeofenceManager().enableHighPowerUpdates(bInactiveGeofence);

                LOG.debug("Received Geoupdate operation for location [{}, {}]", lat, lon);
                getGeofenceManager().reviewGeofences(false, lat, lon, acc);
            }
            else if (intent.getAction().equals("GCM_PUSH_MESSAGE"))
            {
                Bundle extras = intent.getExtras();
                if (!extras.isEmpty() && bIsAlertEnabled)
                {
                    String title = Data.htmlDecode(extras.getString("title"), false);
                    String message = Data.htmlDecode(extras.getString("message"), false);
                    // A missing title, or an empty title on a "locked" message, falls back to the
                    // lock-activity title.
                    if (title == null || (title.isEmpty() && message.contains("locked")))
                        title = getString(R.string.NOTIFICATION_lock_activity_title);

                    LOG.info("Received push notification '{}'", title);

                    Notification notification = createNotification(title, message);
                    _notificationManager.notify(BASE_NOTIFICATION_ID, notification);
                }
                // This releases the wake lock taken by WakefulBroadcastReceiver. It runs whether
                // or not a notification was shown, and it must stay the last step of this branch.
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
        // We start sticky so that the service will try to restart itself when the process is killed
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        LOG.info("AugustService onCreate");

        _notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        _geoManager.setContext(this);
        _geoManager.initGeofences(); // note that we need this context!

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_ON );
        iFilter.addAction(Intent.ACTION_SCREEN_OFF );

        toggleForeground();

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock_icon_white);
        // 24 dp converted to pixels and truncated, e.g. 48 px at density 2.0.
        int notificationBitSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        _notificationBitmap = Bitmap.createScaledBitmap(bitmap, notificationBitSize, notificationBitSize, false);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        LOG.warn("Memory is low");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        LOG.info("Task has been removed, restarting the background service in {} ms", RESTART_SERVICE_TIMEOUT);

        Intent restartServiceIntent = new Intent(this, IntentReceiver.class);
        restartServiceIntent.setAction(RESTART_SERVICE_ACTION);
        restartServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so removing the
        // task again replaces the pending alarm instead of adding another.
        PendingIntent restartServicePI = PendingIntent.getBroadcast(this,
                0, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires even if the device is asleep, 2000 ms after removal.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + RESTART_SERVICE_TIMEOUT, restartServicePI);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LOG.warn("Service is being destroyed");
        _geoManager.disconnect();
    }

    public void toggleForeground()
    {
        // only build the monitoring notification if there is some auto unlock going on...
        List<String> geofences = _geoManager.getGeofences();
        if (geofences.size() > 0)
        {
            startForeground(FOREGROUND_NOTIFICATION_ID, createNotification("August", "Auto-unlock Monitoring"));
        }
        else
        {
            stopForeground(true);
        }
    }

    public void switchActivity(ServiceActivity activity)
    {
        _lockManager.setContext(activity);
        _geoManager.setActivity(activity);
        if (_signInHandler != null)
            _signInHandler.setCurrentActivity(activity);
        _activity = activity;

        // Once an upgrade is required, the prompt is shown again on every activity switch.
        if (_bUpdateRequired)
            showVersionUpgradeMessage();
    }

    public BaseActivity getCurrentActivity()
    {
        return _activity;
    }

    /**
     * postSignInComplete runs once all three requests have answered. A request is allowed to fail,
     * and is cut off after 2000 ms, only when the caller does not insist on waiting and a cached
     * copy of that data exists.
     */
    public void invokePostSignIn(PostSignInHandler handler)
    {
        LOG.info("SignIn complete. Now fetching essential info for the logged in user");

        _signInHandler = handler;

        // The pending callback is cleared before new subscriptions so that responses from an
        // earlier sign-in are not counted.
        postSignInComplete.clear();
        // This must be set before the responses arrive: the GET_LOCKS branch of onUserInfoResponse
        // reads it to add the lock-info requests.
        App.getApi().setPendingHandler(postSignInComplete);

        AugustApi.Request req = App.getApi().getUserInfo("me", onUserInfoResponse);
        AugustApi.Request req2 = App.getApi().getLocks(onUserInfoResponse);
        AugustApi.Request req3 = App.getApi().getHouses(onUserInfoResponse);

        boolean bWaitForRequests = handler.getWaitForRequests();

        // If we have a guest/locks/houses the user can provide
        // immediate UI feedback, set the call to finish on failure
        req.continueOnFailure = !bWaitForRequests && getUserAccount() != null;
        req2.continueOnFailure = !bWaitForRequests && getUserLocks() != null;
        req3.continueOnFailure = !bWaitForRequests && getUserHouses() != null;

        if (req.continueOnFailure)
            req.cancelWithTimeout(LOGIN_TIMEOUT);
        if (req2.continueOnFailure)
            req2.cancelWithTimeout(LOGIN_TIMEOUT);
        if (req3.continueOnFailure)
            req3.cancelWithTimeout(LOGIN_TIMEOUT);

        postSignInComplete.subscribe(req.response);
        postSignInComplete.subscribe(req2.response);
        postSignInComplete.subscribe(req3.response);
    }

    public void requestUserAccount()
    {
        App.getApi().getUserInfo("me", onUserInfoResponse);
    }

    public void requestUserHouses(PendingCallback handler)
    {
        AugustApi.Request req = App.getApi().getHouses(onUserInfoResponse);
        if (handler != null)
        {
            App.getApi().setPendingHandler(handler);
            handler.subscribe(req.response);
        }
    }

    /**
     * Loaded on first use from the stored JSON. A parse error is logged and null is returned, and
     * the next call tries again because the field is still null.
     */
    public AugustGuest getUserAccount()
    {
        if (_userAccount == null)
        {
            String szDetails = App.getSettings().getStoredStringValue(CACHE_USER_ACCOUNT);
            if (szDetails != null)
            {
                try
                {
                    _userAccount =  new AugustGuest(Data.getMapFromJSON(new JSONObject(szDetails)));
                }
                catch (Throwable t)
                {
                    LOG.error("Error parsing user account.", t);
                }
            }
        }

        return _userAccount;
    }

    public Map<String, Map> getUserLocks()
    {
        if (_userLocks == null)
        {
            try
            {
                String szDetails = App.getSettings().getStoredStringValue(CACHE_USER_LOCKS);
                if (szDetails != null)
                {
                    JSONObject JSONLocks = new JSONObject(szDetails);
                    _userLocks = Data.getMapFromJSON(JSONLocks);
                }
                else
                {
                    LOG.info("!!!!!!!!!! No saved Locks data found!!!!!");
                }
            }
            catch (Throwable t)
            {
                LOG.error("Error parsing user locks.", t);
            }
        }
        return _userLocks;
    }

    /**
     * Loading also replaces the AugustHouse registry entries for every stored house.
     */
    public Object[] getUserHouses()
    {
        if (_userHouses == null)
        {
            try
            {
                String szDetails = App.getSettings().getStoredStringValue(CACHE_USER_HOUSES);
                if (szDetails != null) {
                    Object[] array = Data.getArrayFromJSON(new JSONArray(szDetails));
                    _userHouses = initializeHouses(array);
                }
            }
            catch (Throwable t)
            {
                LOG.error("Error parsing user houses.", t);
            }
        }
        return _userHouses;
    }

    /**
     * getUserHouses is called for its side effect: it fills the AugustHouse registry that find
     * reads from.
     */
    public AugustHouse getUserHouseById(String HouseId)
    {
        getUserHouses();
        return AugustHouse.find(HouseId);
    }

    /**
     * Every cached lock map must carry a HouseID; it is compared with equals, and a missing one
     * would throw.
     */
    public List<Map<String, String>> getUserLocksByHouseId(String HouseId)
    {
        List<Map<String, String>> retval = new ArrayList<Map<String, String>>();

        Map<String, Map> children = getUserLocks();
        if (children != null && children.values() != null)
        {
            Iterator<Map> iter = children.values().iterator();
            while (iter.hasNext())
            {
                Map m = iter.next();
                if (m.get("HouseID").equals(HouseId))
                    retval.add(m);
            }
        }

        return retval;
    }

    public Map getUserLockByLockId(String lockId)
    {
        return  getUserLocks().get(lockId);
    }

    /**
     * A single attempt with a 2000 ms timeout; a failure is ignored.
     */
    public void checkForUpdates()
    {
        AugustApi.Request req = App.getApi().checkVersion(onVersionCheck);
        req.continueOnFailure = true;
        req.maxretries = 0;
        req.timeout = LOGIN_TIMEOUT;
    }

    /**
     * Only stored values are cleared; _userLocks and _userHouses stay in memory, so the getters
     * keep returning them.
     */
    public void clearCachedLockAndHouseData() {
        App.getSettings().setStoredStringValue(CACHE_USER_LAST_HOUSEID, null);
        App.getSettings().setStoredStringValue(CACHE_USER_LAST_LOCKID, null);
        App.getSettings().setStoredStringValue(CACHE_USER_HOUSES, null);
        App.getSettings().setStoredStringValue(CACHE_USER_LOCKS, null);
        App.getSettings().setStoredStringValue(CACHE_USER_LAST_HOUSEID, null);
        App.getSettings().setStoredStringValue(CACHE_USER_LAST_LOCKID, null);
}

    /**
     * A failed request counts as fatal only when no cached copy of that data can be loaded.
     */
    @KeepName
    public void onUserInfoResponse(AugustApi.Response resp)
    {
        boolean bError = false;
        switch (resp.command)
        {
            case GET_USER:
            {
                if (resp.status == AugustApi.Status.SUCCESS)
                    _userAccount = new AugustGuest(AugustApi.getMapFromResponse(resp));
                else
                    bError = getUserAccount() == null;
                break;
            }
            case GET_LOCKS:
            {
                // Fetch the details for all of the locks associated with the current user
                if (resp.status == AugustApi.Status.SUCCESS)
                {
                    PendingCallback handler = App.getApi().getPendingHandler();
                    _userLocks = AugustApi.getMapFromResponse(resp);
                    Iterator<String> iter = _userLocks.keySet().iterator();

                    boolean populateAllLocks = true;

                    while (iter.hasNext()) {
                        String lockId = iter.next();
                        Map map = (Map) _userLocks.get(lockId);
                        // The response is keyed by lock id; storing it inside each map lets
                        // initUserLocks and updatePersistedLockData read "LockID" from the map
                        // itself.
                        map.put("LockID", lockId);
                        Object obj = AugustLock.find (lockId);
                        if (obj == null) {
                            populateAllLocks = false;
                        }

                        AugustApi.Request req = requestLockInfo(lockId, null);

                        // Each lock-info request may give up after LOGIN_TIMEOUT unless the
                        // sign-in handler asked to wait for every request.
                        boolean bWaitForRequest = _signInHandler != null && _signInHandler.getWaitForRequests();
                        req.continueOnFailure = !bWaitForRequest;
                        if (req.continueOnFailure)
                            req.cancelWithTimeout(LOGIN_TIMEOUT);

                        // Subscribing to the pending handler set during sign-in holds
                        // postSignInComplete back until these lock-info requests have answered
                        // too.
                        if (handler != null)
                            handler.subscribe(req.response);
                    }

                    // If any lock is missing from the registry, the whole registry is rebuilt from
                    // the fresh maps.
                    if (!populateAllLocks) {
                        initUserLocks();
                    }
                }
                else
                {
                    bError = getUserLocks() == null;
                }
                break;
            }
            case GET_HOUSES:
            {
                // Create/update our list of houses
                if (resp.status == AugustApi.Status.SUCCESS)
                {
                    _userHouses = AugustApi.getArrayFromResponse(resp);
                    _userHouses = initializeHouses(_userHouses);
                }
                else
                {
                    bError = getUserHouses() == null;
                }
                break;
            }
        }

        if (bError && _signInHandler != null)
        {
            // A fatal error occurred so call the error handler
            PostSignInHandler handler = _signInHandler;
            // The handler is cleared before it runs, so a later failing response cannot report the
            // error a second time.
            _signInHandler = null;
            handler.getOnSignInError().execute(resp);
        }
    }

    /**
     * Any reply whose "message" is not exactly "ok", including one with no message, marks an
     * upgrade as required.
     */
    @KeepName
    public void onVersionCheck(AugustApi.Response resp)
    {
        if (resp.status == AugustApi.Status.SUCCESS)
        {
            Map data = Data.getMapFromJSON((JSONObject)resp.payload);
            String szMessage = (String)data.get("message");
            if (szMessage == null || !szMessage.equals("ok"))
            {
                _bUpdateRequired = true;
                getCurrentActivity().runUIMethod(showVersionUpgradeMessage);
            }
        }
    }

    /**
     * The stored "expirationWarningShown" value is read as a deadline. Before it, the prompt
     * offers a remind-later choice. With no stored value (Long.MIN_VALUE) or after the deadline,
     * the only choices are install or closeApp.
     */
    @KeepName
    public void showVersionUpgradeMessage()
    {
        LOG.info("This Android app is an old version.  Prompting the user to upgrade to the latest version");
        if  (getCurrentActivity() != null) {
            long currentTimeInMilliseconds = System.currentTimeMillis();
            expirationDateInMilliseconds = App.getSettings().getStoredLongValue("expirationWarningShown", Long.MIN_VALUE);

            if (currentTimeInMilliseconds < expirationDateInMilliseconds) {
                Calendar expirationCal = Calendar.getInstance();
                expirationCal.setTimeInMillis(expirationDateInMilliseconds);
                String expirationDate = DateFormat.getDateInstance().format(expirationCal.getTime());
                getCurrentActivity().showConfirmationMessage(getString(R.string.VERSION_UPGRADE_title),
                        getString(R.string.VERSION_UPGRADE_EXPIRING_SOON_message) + " " + expirationDate, true, getString(R.string.VERSION_UPGRADE_EXPIRING_INSTALL_now_message),
                        installUpdate, getString(R.string.EULA_user_msg_down_remind), null);
            } else {

                getCurrentActivity().showConfirmationMessage(getString(R.string.VERSION_UPGRADE_title),
                        getString(R.string.VERSION_UPGRADE_message), true, getString(R.string.VERSION_UPGRADE_EXPIRING_INSTALL_now_message), installUpdate, null, closeApp);
            }
        }
    }

    /**
     * Opens the store app when the "com.android.vending" package is installed; otherwise
     * getPackageInfo throws and the web store page is used instead.
     */
    @KeepName
    public void installUpdate()
    {
        String szUrl;

        String package_name = App.getSettings().getStoredStringValue("updatePackage", "com.bradalia.luna");

        try
        {
            getPackageManager().getPackageInfo("com.android.vending", 0);
            szUrl = "market://details?id=" + package_name;
        }
        catch (Exception e)
        {
            szUrl = "https://play.google.com/store/apps/details?id=" + package_name;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(szUrl));
        // NEW_TASK is required because the activity is started from a Service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @KeepName
    public void closeApp()
    {
        getCurrentActivity().finish();
        System.exit(0);
    }

    public boolean hasSignedIn()
    {
        return _bHasSignedIn;
    }

    public boolean isUserComplete()
    {
        return getUserAccount() != null && getUserLocks() != null && getUserHouses() != null;
    }

    /**
     * Runs once the user, lock and house requests have all answered. The pending handler is
     * released first, then account, locks and houses are stored, and the sign-in completion runs
     * last and only once.
     */
    @KeepName
    public void postSignInComplete()
    {
        _bHasSignedIn = true;
        App.getApi().setPendingHandler(null);

        saveUserAccount(); // safe to call now

        // Get push notifications turned on
        PushNotifier notifier = new PushNotifier(this);
        notifier.init(_activity, onPushNotificationRegistered);

        persistUserLockData();

        try
        {
            // _userHouses holds AugustHouse objects at this point because initializeHouses
            // replaced the raw maps.
            String szDetails = Data.serialize(_userHouses);
            App.getSettings().setStoredStringValue(CACHE_USER_HOUSES, szDetails);
        }
        catch (Throwable t)
        {
            LOG.error("Error storing lock data", t);
        }

        if (_signInHandler != null)
        {
            PostSignInHandler handler = _signInHandler;
            _signInHandler = null;
            handler.getOnSignInComplete().execute();
        }
    }

    private void persistUserLockData() {
        // We save the object here so that the persisted serial numbers will be correct
        String szDetails = Data.serialize(_userLocks);
        App.getSettings().setStoredStringValue(CACHE_USER_LOCKS, szDetails);
    }

    public void saveUserAccount()
    {
        if (_userAccount != null) {
            String szDetails = Data.serialize(_userAccount);
            App.getSettings().setStoredStringValue(CACHE_USER_ACCOUNT, szDetails);
        }
    }

    public void uploadProfileImage(Bitmap bitmap, Callback cb)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 60 out of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);

        InputStream imageStream = new ByteArrayInputStream(baos.toByteArray());
        App.getApi().setImage((String) App.getApi().getAccessObject().get("userId"), "image/jpeg", imageStream, cb);
    }

    public void uploadHouseImage(String houseId, Bitmap bitmap, Callback cb)
    {
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);

            InputStream imageStream = new ByteArrayInputStream(baos.toByteArray());
            App.getApi().setHouseImage(houseId, "image/jpeg", imageStream, cb);
        } else {
            LOG.warn("bitmap was null!", new IllegalArgumentException());

        }
    }

    public boolean isSigningIn()
    {
        return _signInHandler != null;
    }

    /**
     * Does nothing when there is no access token. Otherwise it clears the in-memory and stored
     * user data, the lock settings keystore, geofences, the profile image, the token and queued
     * offline requests.
     */
    public void signOut(BaseActivity currentActivity)
    {
        if (App.getApi().getAccessToken() == null) {
            LOG.warn("signOut called when accessToken=null. We're already signed out!", new Exception());
        } else {
            LOG.debug("inside signOut");
            _userAccount = null;
            _userLocks = null;
            _userHouses = null;

            App.getSettings().setStoredStringValue("API_ACCESS_TOKEN", null);
            App.getSettings().setStoredStringValue(CACHE_USER_ACCOUNT, null);
            App.getSettings().setStoredStringValue(CACHE_USER_HOUSES, null);
            App.getSettings().setStoredStringValue(CACHE_USER_LOCKS, null);

            App.getSettings().setStoredBooleanValue(COACH_MARKS_SHOWN_FOR_HOUSE_ACTIVITY_LOCK_PAGE, false);
            App.getSettings().setStoredBooleanValue(TUTORIAL_SHOWN_FOR_AUTO_UNLOCK, false);

            App.getSettings().clearKeystore("LockSettingsPreferences");

            getLockManager().clear();

            getGeofenceManager().clearGeofences();

            AugustImage.getImageFile(this, "me").delete();

            App.getApi().setAccessToken(null);
            App.getApi().clearOfflineRequests();

            // The splash screen is started before the model registries are emptied and before
            // init() builds a new lock manager.
            currentActivity.callActivityAndClearStack(SplashScreen.class);
            AugustHouse.empty();
            AugustGuest.empty();
            AugustRule.empty();
            AugustLock.empty();
            // init() replaces _lockManager and reloads locks from storage, which now finds nothing
            // because the locks entry was cleared.
            init();
        }
    }

    /**
     * Both request methods send the response to onRequestUsersResponse. Only this one supplies a
     * list, so only this one can attach guests to the lock.
     */
    public void requestUsersByLockId(String lockid, List<AugustGuest> userlist, Callback handler)
    {
        Callback onRequestUsersResponse = new AugustApi.ApiCallback(this, "onRequestUsersResponse");

        Map<String, Object> data = new HashMap<>();
        data.put("users", userlist);
        data.put("oncomplete", handler);
        data.put("lockid", lockid);
        onRequestUsersResponse.setData(data);
        App.getApi().getLockInfo(lockid, onRequestUsersResponse);
    }
    

    public AugustApi.Request requestLockInfo(String lockid, Callback handler)
    {
        Callback onRequestUsersResponse = new AugustApi.ApiCallback(this, "onRequestUsersResponse");

        Map<String, Object> data = new HashMap<>();
        data.put("oncomplete", handler);
        data.put("lockid", lockid);
        onRequestUsersResponse.setData(data);
        return App.getApi().getLockInfo(lockid, onRequestUsersResponse);
    }

    public List<AugustGuest> getUsersByLockId(String lockid)
    {
        List<AugustGuest> list = null;
        Map lock = (Map)_userLocks.get(lockid);
        if (lock != null)
        {
            list = (List) lock.get("_guests_");
        }

        return list;
    }

    /**
     * Matches users on "type:value", so type "phone" and value "123" look for "phone:123". Users
     * without identifiers are compared on PhoneNo against the bare value. A null value always
     * gives null.
     */
    public AugustGuest findUserByIdentifier(List<AugustGuest> users, String identifierType, String identifierValue)
    {
        if (identifierValue != null) {
            String identifier = identifierType + ":" + identifierValue;
            for (AugustGuest user : users) {
                Object[] identifiers = (Object[])user.get("identifiers");
                if (identifiers != null) {
                    for (Object obj : identifiers) {
                        if (obj != null && obj.equals(identifier)) {
                            return user;
                        }
                    }
                } else {
                    String phoneNo = (String)user.get("PhoneNo");
                    if (phoneNo != null && phoneNo.equals(identifierValue)) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    public void requestRulesByLockId(String lockid, Callback handler)
    {
        Map<String, Object> data = new HashMap<String, Object>();

        App.getApi().getLockRules(lockid, onRequestLockRules);

    }

    /**
     * The lock id, the guest list and the completion callback come from the data of the callback
     * currently running. requestLockInfo puts no "users" entry in that data, so guests is null on
     * that path.
     */
    @KeepName
    public void onRequestUsersResponse(AugustApi.Response resp)
    {
        Callback onComplete = (Callback)Callback.getCurrentCallback().getData().get("oncomplete");
        String lockId = (String)Callback.getCurrentCallback().getData().get("lockid");
        List<AugustGuest> guests = (List<AugustGuest>)Callback.getCurrentCallback().getData().get("users");

        if (resp.status == AugustApi.Status.SUCCESS) {
            switch(resp.command) {
                case GET_USER:
                {
                    Map data = AugustApi.getMapFromResponse(resp);
                    String id = (String) data.get("UserID");
                    guests.add(AugustGuest.save(id, new AugustGuest(data)));
                    break;
                }
                case GET_LOCK:
                {
                    Map map = AugustApi.getMapFromResponse(resp);
                    Map users = (Map) map.get("users");
                    Object[] invitations = (Object[]) map.get("invitations");

                    // Must run before the AugustLock is built, so the new lock object includes the
                    // merged cached fields.
                    String updatedLockId = updatePersistedLockData(map);
                    AugustLock augustLock = new AugustLock(map);
                    AugustLock.save(updatedLockId, augustLock);
                    notifyLockUpdateListeners(updatedLockId);

                    if (users != null) {
                        List<String> userids = new ArrayList<>();
                        userids.addAll(users.keySet());
                        for (Object element : users.keySet()) {
                            String userId = (String) element;
                            Object obj = AugustGuest.find(userId);
                            AugustGuest guest = new AugustGuest((Map) users.get(userId));
                            AugustGuest.save(userId, guest);
                            // UserID is set after saving, but the registry holds the same object,
                            // so it sees the field as well.
                            guest.put("UserID", userId);
                            if (guests != null)
                                guests.add(guest);
                        }
                    }
                    if (invitations != null) {
                        for (Object inviteData : invitations) {
                            Map map2 = (Map) inviteData;
                            AugustGuest guest = new AugustGuest();
                            // Only the first "tel:" is removed, so "tel:123" becomes "123"; an
                            // identifier without that prefix stays unchanged.
                            String phoneNo = ((String) map2.get("identifier")).replaceFirst("tel:", "");
                            guest.put("PhoneNo", phoneNo);
                            guest.put("UserType", map2.get("type"));
                            if (guests != null)
                                guests.add(guest);
                        }
                    }
                    if (lockId != null && guests != null)
                    {
                        // Now put all the associated guests into the locks list
                        Map lock = (Map) _userLocks.get(lockId);
                        if (lock != null)
                            lock.put("_guests_", guests);
                    }
                    // This is called directly and reads the same current-callback data, so it
                    // calls oncomplete with that data's "users" entry.
                    onRequestUsersComplete();
                    break;
                }
            }
        }
        else
        {
            // Complete on error
            if (onComplete != null)
                onComplete.execute(guests);
        }
    }

    @KeepName
    public void onRequestLockRules(AugustApi.Response resp)
    {
        List<AugustRule> rulesList;
        if (resp.status == AugustApi.Status.SUCCESS)
        {
            Map map = AugustApi.getMapFromResponse(resp);
            rulesList = new ArrayList<AugustRule>();
        }
    }

    /**
     * Reads its data from whichever callback is running: the PendingCallback set in requestUsers,
     * or the response callback when called from onRequestUsersResponse.
     */
    @KeepName
    public void onRequestUsersComplete()
    {
        Map data = Callback.getCurrentCallback().getData();

        // Now execute the primary callback
        Callback cb = (Callback)data.get("oncomplete");
        if (cb != null)
            cb.execute(data.get("users"));
    }

    /**
     * Users already in the AugustGuest registry are added right away, and only the others are
     * fetched. Both callbacks share one data map, so the completion sees the appended list.
     */
    public void requestUsers(List<String> userids, List<AugustGuest> userlist, Callback handler)
    {
        Callback onRequestUsersResponse = new AugustApi.ApiCallback(this, "onRequestUsersResponse");
        PendingCallback onRequestUsersComplete = new PendingCallback(this, "onRequestUsersComplete");

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("users", userlist);
        data.put("oncomplete", handler);
        onRequestUsersResponse.setData(data);
        onRequestUsersComplete.setData(data);
        onRequestUsersComplete.clear();

        App.getApi().setPendingHandler(onRequestUsersComplete);

        int c = 0;
        for (String id : userids)
        {

            AugustGuest g = AugustGuest.find(id);
            if (g == null) {
                AugustApi.Request request = App.getApi().getUserInfo(id, onRequestUsersResponse);
                onRequestUsersComplete.subscribe(request.response);
                c++;
            } else {
                userlist.add(g);
            }
        }

        // With nothing to fetch, no response would ever trigger the pending callback.
        if (c == 0)
        {
            // All of the users are already cached so just execute the completion routine manually
            // so that the caller can update their list
            onRequestUsersComplete.execute();
        }
    }

    @KeepName
    public void onLockUninitialized(AugustApi.Response resp)
    {
        List<String> list = (List<String>)Callback.getCurrentCallback().getData().get("list");

        // A 403 is handled like a success here, so a lock the user may no longer read is dropped
        // from the list and is not asked for again.
        if (resp.status == AugustApi.Status.SUCCESS || (resp.response != null && resp.response.getStatusLine().getStatusCode() == 403))
        {
            // remove this lock from this list, otherwise we'll continue to get 403 on this lock
            String szLock = resp.requestUri.replaceAll(".*locks/(.+)", "$1");
            list.remove(szLock);
        }
    }

    public void requestUninitializedLocks(List<String> uninititalized, PendingCallback handler)
    {
        Callback onLockUninitialized = new AugustApi.ApiCallback(this, "onLockUninitialized");

        Map data = new HashMap<String, Object>();
        data.put("list", uninititalized);
        onLockUninitialized.setData(data);

        handler.clear();
        App.getApi().setPendingHandler(handler);
        for (String id : uninititalized)
        {
            AugustApi.Request request = App.getApi().getLockInfo(id, onLockUninitialized);
            handler.subscribe(request.response);
        }
    }

    public void determineAccessRights(String lockID, Callback cb)
    {
        Callback callback = new AugustApi.ApiCallback(this, "onDetermineAccessRightsResponse");
        Map data = new HashMap<String, Object>();
        data.put("callback", cb);
        callback.setData(data);
        App.getApi().getLockInfo(lockID, callback);
    }

    /**
     * Turns the current user's rule ids into AugustRule objects using ruleHash, skipping ids that
     * ruleHash does not contain. A failed response gives an empty list, and a null response means
     * the callback is not called. _userAccount must be loaded because its UserID is read here.
     */
    @KeepName
    public void onDetermineAccessRightsResponse(AugustApi.Response rsp)
    {
        List<AugustRule> rules = null;
        Callback onComplete = null;
        if (Callback.getCurrentCallback() != null && Callback.getCurrentCallback().getData() != null)
            onComplete = (Callback)Callback.getCurrentCallback().getData().get("callback");

        if (rsp != null)
        {
            rules = new ArrayList<AugustRule>();
            if (rsp.status == AugustApi.Status.SUCCESS)
            {
                Map resp = AugustApi.getMapFromResponse(rsp);

                if (resp != null)
                {
                    Map ruleHash = (Map)resp.get("ruleHash");
                    Map usersHash = (Map)resp.get("users");
                    Object[] rules1 = null;

                    if (usersHash != null)
                    {
                        Map me = (Map)usersHash.get(_userAccount.get("UserID"));
                        if (me != null)
                        {
                            rules1 = (Object[])me.get("rules");
                        }
                    }


                    if (rules1 != null && ruleHash != null)
                    {
                        for (Object o: rules1)
                        {
                            String ruleId = (String)o;
                            Map oRule = (Map)ruleHash.get(ruleId);
                            if (oRule != null)
                                rules.add(new AugustRule(oRule));

                        }
                    }
                }
            }
        }

        if (onComplete != null && rules != null)
            onComplete.execute(rules);
    }

    /**
     * Generate bytes using the shared instance of SecureRandom
     */
    public byte[] generateNoise(int bytes)
    {
        byte [] buf = new byte[bytes];
        _random.nextBytes(buf);
        return buf;
    }

    public int generateInt()
    {
        return _random.nextInt();
    }

    public String getLastLockId() {
        return App.getSettings().getStoredStringValue(CACHE_USER_LAST_LOCKID);
    }

    public String getLastHouseId() {
        return App.getSettings().getStoredStringValue(CACHE_USER_LAST_HOUSEID);
    }

    public void setLastHouseAndLockIds(String aHouseId, String aLockId) {
        App.getSettings().setStoredStringValue(CACHE_USER_LAST_HOUSEID, aHouseId);
        App.getSettings().setStoredStringValue(CACHE_USER_LAST_LOCKID, aLockId);
    }

    /**
     * Tapping the notification opens SplashScreen and dismisses the notification.
     */
    private Notification createNotification(String title, String message)
    {
        Intent notificationIntent = new Intent(this, SplashScreen.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.lock_icon_white)
                .setLargeIcon(_notificationBitmap)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent);

        return builder.build();
    }

    /**
     * The caller keeps ownership of the contents stream, which is not closed here.
     */
    public void saveLocalFile(String fileName, InputStream contents) {
        try {
            FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            Data.copyStreams(contents, out);
            out.close();
        }
        catch (Throwable t) {
            LOG.error("Error saving file", t);
        }
    }

    /**
     * Returns null when the file cannot be opened; the caller closes the stream.
     */
    public InputStream openLocalFile(String fileName) {
        FileInputStream in = null;
        try {
            in = this.openFileInput(fileName);
        }
        catch (Throwable t) {
            LOG.error("Error opening file", t);
        }

        return in;
    }

    public void deleteLocalFile(String filename) {
        try {
            deleteFile(filename);
        }
        catch (Throwable t) {
            LOG.error("Could not delete file {}", filename);
        }
    }

    public static InputStream getBitmapStream(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);

        return new ByteArrayInputStream(baos.toByteArray());
    }

    @KeepName
    public void onPushNotificationRegistered(String szGCMId)
    {
        AugustApi.Request request;

        // No response handler is given, and a failure does not count as an error.
        request = App.getApi().registerGCM(szGCMId, null); // null API callback
        request.continueOnFailure = true;
    }

    @KeepName
    public void onApiResponse(AugustApi.Response resp)
    {
        if (resp.status == AugustApi.Status.SUCCESS)
        {
            if (App.getApi().getAccessToken() != null)
                App.getSettings().setStoredStringValue("API_ACCESS_TOKEN", App.getApi().getAccessToken());
        }
        else if (resp.getResponseCode() == 401 && getCurrentActivity() != null && getCurrentActivity().getClass() != SplashScreen.class
                && !filterSignOut(resp.response))
        {
            // A 401 signs the user out only when an activity other than SplashScreen is showing
            // and filterSignOut lets it through.
            signOut(getCurrentActivity());
        }
        else if (resp.payload == null && !resp.request.get().continueOnFailure && getCurrentActivity() != null)
        {
            LOG.debug("Empty response to api request: " + resp.requestUri +", displaying network error activity.");
            // The error shows only after more than SHOW_NETWORK_ERROR_TIMEOUT (10 000 ms) has
            // passed since _lastNetworkErrorTimeout; while that value is 0 the check always
            // passes.
            if (System.currentTimeMillis() - _lastNetworkErrorTimeout > SHOW_NETWORK_ERROR_TIMEOUT)
                 showNetworkError();
        }
    }

    String filterEndpoint[] = { "appfeatures" };
    /**
     * Returns true to block the 401 sign-out. That happens when there is no response, when there
     * is no Location header, or when the Location contains an entry of filterEndpoint such as
     * "appfeatures".
     */
    boolean filterSignOut(HttpResponse resp)
    {
        boolean result = true;
        // Only a redirect to a location outside the filtered endpoints lets a 401 sign the user out
        if (resp != null)
        {
            Header location = resp.getLastHeader("Location");

            if (location != null)
            {
                String val = location.getValue();
                result = false;
                for (String ep : filterEndpoint)
                {
                    if (val != null && val.indexOf(ep) >= 0)
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void disableNetworkRetryPopup(boolean bDisable)
    {
        _disableNetworkPopup = bDisable;
    }

    void showNetworkError()
    {
        if (_disableNetworkPopup)
            return;
        _activity.startActivity(new Intent(_activity, NetworkRetryActivity.class));
        _lastNetworkErrorTimeout = System.currentTimeMillis();
    }

    /**
     * Replaces each map in place with an AugustHouse, registers it by id, and returns the same
     * array.
     */
    private Object[] initializeHouses(Object[] houses) {
        int i = 0;
        for (Object house : houses) {
            AugustHouse newHouse = new AugustHouse((Map)house);
            houses[i++] = newHouse;
            AugustHouse.save(newHouse.getID(), newHouse);
        }
        return houses;
    }
}

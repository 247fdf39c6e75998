/*
 * Sets itself as the process-wide singleton and builds shared services in onCreate: settings,
 * logging, Crashlytics, activity lifecycle tracking, a connectivity receiver, the AugustApi
 * instance, analytics and the visible session model. The static getters read that singleton and
 * work only after onCreate has run. MyLifecycleHandler counts activity resumes and stops to judge
 * whether the app is in the foreground and tells lifecycle listeners when that changes.
 * MyConnectivityManager passes each connectivity broadcast to connect listeners, and doRestart
 * schedules a relaunch and then exits the process.
 */
package com.bradalia.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.bradalia.api.AugustApi;
import com.bradalia.model.VisibleSessionModel;
import com.bradalia.service.AugustService;
import com.bradalia.util.Analytics;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;
import com.bradalia.util.Settings;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpPut;

import proguard.annotation.KeepName;

public class App extends Application {
    private static final LogUtil LOG = LogUtil.getLogger(App.class);
    /**
     * Null until onCreate runs, so getApi and getSettings throw NullPointerException if called
     * earlier.
     */
    static App _app = null;
    AugustService _service = null;
    AugustApi _api = null;
    Settings _settings = null;
    MyLifecycleHandler lifecycleHandler;
    MyConnectivityManager connectivityManager;
    Callback onRestartTrigger = new Callback(this, "onRestartTrigger");
    /**
     * Capacity 10 is only the starting size; the lists grow as needed and accept duplicates.
     */
    private ArrayList<ILifeCycleListener> lifeCycleListeners = new ArrayList<ILifeCycleListener>(10);
    private ArrayList<IConnectListener> connectListeners = new ArrayList<IConnectListener>(10);
    VisibleSessionModel visibleSessionModel;

    @Override
    public void onCreate() {
        // The outer catch takes any Throwable, so a failure part way leaves later fields such as
        // _api or visibleSessionModel null while the app keeps running.
        try {
            super.onCreate();
            // Must come before MyConnectivityManager is created, because its field initializer
            // calls getApp().
            _app = this;
            _settings = Settings.init();
            LogUtil.init(this);

            LOG.info("Running app version {}, named '{}'", this.getAppVersion(),
                    this.getVersionName());

            // Log the build type from the manifest metadata
            try {
                ApplicationInfo appInfo = getPackageManager()
                        .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                // If the manifest has no meta-data, metaData is null and this throws; the catch
                // below only logs it.
                String buildType = (String) appInfo.metaData.get("buildType");
                LOG.info("This is a {} build", buildType);

            } catch (Throwable e) {
                LOG.error("Could not determine application buildType", e);
            }
            LOG.info("This is a release build.  Initializing Crashlytics");
            try {
                Crashlytics.start(this);
            } catch (Throwable e) {
                LOG.error("Could not start Crashlytics", e);
            }

            lifecycleHandler = new MyLifecycleHandler();
            registerActivityLifecycleCallbacks(lifecycleHandler);

            connectivityManager = new MyConnectivityManager();
            // Registered for the life of the process; nothing here unregisters it.
            registerReceiver(connectivityManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


            // now create the API instance
            _api = new AugustApi();
            _api.init();

            try {
                Analytics.init(this);
            } catch (Throwable e) {
                LOG.error("Could not initialize Analytics", e);
            }

            visibleSessionModel = new VisibleSessionModel();
        } catch (Throwable ex) {
            LOG.error("!!!!!!!!!!!!!!!!!!!!!!APP Crashed", ex);
        }
    }

    public static App getApp() {
        return _app;
    }

    public static AugustApi getApi() {
        return _app._api;
    }

    public static Settings getSettings() {
        return _app._settings;
    }

    /**
     * Reads through _app rather than this; both are the same object once onCreate has run.
     */
    public AugustService getService() {
        return _app._service;
    }

    /**
     * Returns its argument so a caller can store and use the service in one expression.
     */
    public AugustService setService(AugustService mService) {
        _app._service = mService;
        return mService;
    }

    public int getAppVersion() {
        try {
            // Unlike getVersionCode, a failed lookup here is rethrown unchecked instead of
            // returning null.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get getAppVersion " + e);
        }
    }

    public String getVersionName() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception ex) {
            LOG.error("Could not get getVersionName", ex);
        }
        return null;
    }

    /**
     * Same value as getAppVersion, but boxed, and null when the lookup fails.
     */
    public Integer getVersionCode() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Exception ex) {
            LOG.error("Could not get getVersionCode", ex);
        }
        return null;
    }

    public void doRestart() {
        try {
            //check if the context is given
            if (this != null) {
                //fetch the packagemanager so we can get the default launch activity
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    //create the intent with the default start activity for your application
                    Intent mStartActivity = pm.getLaunchIntentForPackage(getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        //create a pending intent so the application is restarted after System.exit(0) was called.
                        // We use an AlarmManager to fire this intent right away
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                        // request id, so repeated calls leave a single scheduled launch.
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(this, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                        // An RTC alarm at the current time is already due, so the system fires the
                        // launch intent at once; the alarm belongs to the system and still fires
                        // after this process exits.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 0, mPendingIntent);
                        Toast t = Toast.makeText(this, R.string.RESTART_APP, Toast.LENGTH_LONG);
                        t.show();

                        //stop the service, then kill the application a second later
                        Intent stopService = new Intent(this, AugustService.class);
                        this.stopService(stopService);
                        // Exit is deferred 1000 ms through CallbackHandler, so this method returns
                        // and the toast and stop request are issued before onRestartTrigger ends
                        // the process.
                        CallbackHandler.getInstance().runLater(onRestartTrigger, 1000);

                    } else {
                        LOG.error("Was not able to restart application, mStartActivity null", new IllegalStateException());
                    }
                } else {
                    LOG.error("Was not able to restart application, PM null", new IllegalStateException());
                }
            } else {
                LOG.error("Was not able to restart application, Context null", new IllegalStateException());
            }
        } catch (Exception ex) {
            LOG.error("Was not able to restart application", ex);
        }

    }

    @KeepName
    public void onRestartTrigger() {
        // Ends the whole process; the alarm set in doRestart then relaunches the app.
        System.exit(0);
    }
    /**
     * Null is rejected with false; the same listener can be added twice and is then notified
     * twice.
     */
    public boolean addLifeCycleListener(ILifeCycleListener listener) {
        if (listener == null) {
            return false;
        }
        if (lifeCycleListeners == null) {
            lifeCycleListeners = new ArrayList<>(10);
        }
        synchronized (lifeCycleListeners) {
            return lifeCycleListeners.add(listener);
        }
    }

    /**
     * Removes only the first occurrence of a listener that was added more than once.
     */
    public boolean removeLifeCycleListener(ILifeCycleListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (lifeCycleListeners) {
            return lifeCycleListeners.remove(listener);
        }
    }
    /**
     * Started when KeychainActivity or HouseActivity resumes after the app was in the background;
     * the intent is not cleared once started, so it fires again on each later such return.
     */
    public void launchOnResume(Intent intent) {
        lifecycleHandler.onResumeIntent = intent;
    }

    public Intent getLauncheOnResume() {
        return lifecycleHandler.onResumeIntent;
    }

    /**
     * Only one delayed request is held; a second call before the next qualifying resume replaces
     * the first.
     */
    public void submitOnResume(HttpPut delayedHttpRequest) {
        lifecycleHandler.delayedHttpRequest = delayedHttpRequest;
    }


    public boolean isAppInForground() {
        return lifecycleHandler.isInForeground();
    }


    public NetworkInfo getNetworkInfo() {
        return connectivityManager.getNetworkInfo();
    }

    /**
     * Null unless isWiFiConnected is true at the moment of the call.
     */
    public String getActiveWifiSSID() {
        String ssid=null;
        if (isWiFiConnected()) {
            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }
    public boolean isOpenNetwork() {
        if (isWiFiConnected()) {
            NetworkInfo networkInfo = getNetworkInfo();
            networkInfo.getSubtype();
        }
        return false;
    }
    public boolean isWiFiConnected() {
        // Starts true and turns false when there is no active network, it is not Wi-Fi, or it is
        // not yet connected; the log lines record which case applied.
        boolean isWifiConnected = true;

            // Asks the system for the current active network, not the one from the last broadcast.
            NetworkInfo networkInfo = getNetworkInfo();
            if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI || !networkInfo.isConnected()) {
                isWifiConnected = false;
                if (networkInfo == null) {
                    LOG.info("!!!!!!!!!!!!!!!!!! NetworkInfo IS NULL !!!!!!!!");
                } else {
                    LOG.info("!!!!!!!!!!!Network is connected is {} Network Connection State is {} Connection Type is {} Connection Subtype is {}",
                            networkInfo.isConnected(), networkInfo.getState().name(), networkInfo.getTypeName(), networkInfo.getSubtypeName());
                }
            }
        return isWifiConnected;
    }

    public boolean addConnectionListener(IConnectListener listener) {
        if (listener == null) {
            return false;
        }
        if (connectListeners == null) {
            connectListeners = new ArrayList<>(10);
        }
        synchronized (connectListeners) {
            return connectListeners.add(listener);
        }
    }

    public boolean removeConnectListener(IConnectListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (connectListeners) {
            return connectListeners.remove(listener);
        }
    }

    /**
     * Runs under the list lock; each listener's exceptions are caught so one failure does not skip
     * the rest, but a listener must not add or remove listeners from its callback while this loop
     * iterates.
     */
    private void notifyListeners(NetworkInfo networkInfo) {
        synchronized (connectListeners) {
            for (IConnectListener listener : connectListeners) {
                try {
                    listener.onConnectionStateChanged(networkInfo);
                } catch (Throwable ex) {
                    LOG.error("Failure when sending Connect Notification to listener" + listener.toString(), ex);
                }
            }
        }
    }
    /**
     * Also true while a connection is still being set up, unlike isWiFiConnected, which needs a
     * completed connection.
     */
    public boolean isConnected() {
        NetworkInfo networkInfo = getNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public String getResString(int resId){
        return getResources().getString(resId);
    }

    public Drawable getResDrawable(int resId) {
        return getResources().getDrawable(resId);
    }

    public int getResColor(int resId){
        return getResources().getColor(resId);
    }

    /**
     * Foreground tracking: resumed and stopped count lifecycle events across all activities, and
     * the app is in the foreground while resumes outnumber stops and the screen is not marked off.
     */
    private class MyLifecycleHandler implements ActivityLifecycleCallbacks{

        public static final String ScreenOn = "android.intent.action.SCREEN_ON";
        public static final String Screenoff = "android.intent.action.SCREEN_OFF";
        private int resumed = 0;
        private int stopped = 0;
        /**
         * The value last sent to lifecycle listeners; it starts false, so the first move into the
         * foreground produces a notification.
         */
        private boolean lastState = false;
        private Intent onResumeIntent = null;
        private HttpPut delayedHttpRequest;

        private boolean isScreenOff = false;
        /**
         * Last activity resumed; it is never cleared on stop, so screen broadcasts check whichever
         * activity resumed most recently.
         */
        Activity curResumedActivity;

        private MyLifecycleHandler() {
            // The two receiver fields are initialized before this constructor body runs, so they
            // are non-null here; both stay registered for the life of the process.
            registerReceiver(screenoff, new IntentFilter(Screenoff));
            registerReceiver(screenon, new IntentFilter(ScreenOn));
        }

///if the current activity implements IPowerOff, screen off/on broadcasts are passed to it
///and the app counts as not in the foreground while the screen is off
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            isScreenOff = false;
            LOG.debug("=======onActivityCreated App in foreground:" + isInForeground() + " Activity:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            isScreenOff = false; //fix the screen state
            // Trace: one activity resumes (1, 0) and the app is in the foreground; it stops (1, 1)
            // and the app is not. Going from A to B resumes B (2, 0) before A stops (2, 1), so the
            // app stays in the foreground throughout.
            resumed++;
            curResumedActivity = activity;
            LOG.debug("=======onActivityResumed App in foreground:" + isInForeground() + " Activity:" + activity.getLocalClassName());
            if (activity.getLocalClassName().equals(KeychainActivity.class.getSimpleName()) ||
                    activity.getLocalClassName().equals(HouseActivity.class.getSimpleName())) {
                if (onResumeIntent != null) {
                    // lastState still holds the value from before this resume, because
                    // notifyLifeCycleListeners only updates it afterwards, so the intent starts
                    // only when the app comes back from the background.
                    if (lastState == false) {
                        startActivity(onResumeIntent);
                    }
                }
                if (delayedHttpRequest != null) {
                    // Sent once with a null callback and then dropped from the handler.
                    App.getApi().delayedPutRequest(delayedHttpRequest,null);
                    delayedHttpRequest = null;
                }
            }
            notifyLifeCycleListeners();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LOG.debug("=======onActivityPaused App in foreground:" + isInForeground() + " Activity:" + activity.getLocalClassName());

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            LOG.debug("=======onActivityStarted App in foreground:" + isInForeground() + " Activity:" + activity.getLocalClassName());

        }

        @Override
        public void onActivityStopped(Activity activity) {
            stopped++;
            // When stops outnumber resumes, e.g. stopped 1 against resumed 0, both reset to 0 so
            // the counts start balanced and isInForeground is false.
            if (stopped > resumed) {
                resumed = stopped = 0;
            }
            LOG.debug("=======onActivityStopped App in foreground:" + isInForeground() + " Activity:" + activity.getLocalClassName());
            notifyLifeCycleListeners();
        }

        public boolean isInForeground() {
            return (resumed > stopped  && !isScreenOff);
        }

        /**
         * Listeners hear only changes of the foreground state, not every lifecycle event; holding
         * the list lock makes add and remove from other threads wait.
         */
        private void notifyLifeCycleListeners() {
            synchronized (lifeCycleListeners) {
                boolean isActive = isInForeground();

                if (isActive != lastState) {
                    LOG.debug("=======onAppStateChanged. Visible: {}", isActive);
                    lastState = isActive;
                    for (ILifeCycleListener listener : lifeCycleListeners) {
                        try {
                            listener.onAppStateChanged(isActive);
                        } catch (Throwable ex) {
                            LOG.error("Failure when sending Life Cycle Notification to listener" + listener.toString(), ex);
                        }
                    }
                }
            }
        }

        BroadcastReceiver screenoff = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOG.debug("Power Button SCREEN_OFF");

                if (curResumedActivity != null) {
                    // If the resumed activity does not implement IPowerOff, turning the screen off
                    // changes nothing here and the app still counts as in the foreground.
                    if (curResumedActivity instanceof IPowerOff) {
                        isScreenOff = true;
                        ((IPowerOff) curResumedActivity).onScreenOff(true);
                        notifyLifeCycleListeners();
                    }
                }


            }
        };

        BroadcastReceiver screenon = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOG.debug("Power Button SCREEN_ON");

                if (curResumedActivity != null) {
                    if (curResumedActivity instanceof IPowerOff) {
                        isScreenOff = false;
                        ((IPowerOff)curResumedActivity).onScreenOff(false);
                        notifyLifeCycleListeners();
                    }
                }

            }
        };
    }

    /**
     * Its cm field is read through getApp() at construction, so an instance can only be built
     * after onCreate has set _app.
     */
    private static class MyConnectivityManager extends BroadcastReceiver {

        ConnectivityManager cm =
                (ConnectivityManager)getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        @Override
        public void onReceive(Context myContext, Intent intent) {

            LOG.info("Action:"+intent.getAction()+" Component:"+intent.getComponent());
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    LOG.info("key:" + key + " Value:" + bundle.get(key));
                }
                // Get the information about the network this broadcast is about.
                info = (NetworkInfo)bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                // The detailed fields read from here on are only logged; listeners receive the
                // NetworkInfo object itself.
                NetworkInfo.DetailedState detailedState =   info.getDetailedState();
                LOG.info("Detailed State:"+detailedState.name());
                String connectionFailed = info.getReason();
                LOG.info("Failed Reason:"+connectionFailed);
                NetworkInfo.State state = info.getState();
                LOG.info("State:"+state.name());
                int netSubType = info.getSubtype();
                String netSubTypeName = info.getSubtypeName();
                LOG.info("Subtype:"+netSubType+" Name:"+netSubTypeName);
                int netType = info.getType();
                String netTypeName = info.getTypeName();
                LOG.info("Type:"+netType+" Name:"+netTypeName);
                boolean isNetAvailable = info.isAvailable();
                boolean isConnected = info.isConnected();
                boolean isConnectedOrConnecting = info.isConnectedOrConnecting();
                boolean isFailOver = info.isFailover();
                boolean isRoaming = info.isRoaming();
                LOG.info("isAvailable:"+isNetAvailable+" isConnected:"+isConnected+" isConnectedOrConnecting:"+isConnectedOrConnecting+" isFailOver:"+isFailOver+
                        " isRoaming:"+isRoaming);
                // Listeners get the info carried by this broadcast, which can differ from what
                // getNetworkInfo reports for the current active network.
                _app.notifyListeners(info);
            }
            else {
                LOG.info("No keys");
            }
        }
        /**
         * Info from the most recent broadcast, or null before the first one arrives.
         */
        public NetworkInfo geLastChangedtNetworkInfo() {
            return info;
        }
        @Override
        public IBinder peekService(Context myContext, Intent service) {
            return super.peekService(myContext, service);
        }
        public NetworkInfo getNetworkInfo() {
            return cm.getActiveNetworkInfo();
        }
    }

    /**
     * Null if onCreate failed before reaching the point where it is created.
     */
    public VisibleSessionModel getVisibleSessionModel() {
        return visibleSessionModel;
    }
}

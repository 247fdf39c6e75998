package com.bradalia.app;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.bradalia.service.AugustService;
import com.bradalia.util.Analytics;
import com.bradalia.util.Anim;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;
import com.newrelic.agent.android.NewRelic;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import proguard.annotation.KeepName;

public class SplashScreen extends ServiceActivity {
    private static final LogUtil LOG = LogUtil.getLogger(SplashScreen.class);

    final static long TIMEOUT = 1000;

    /**
     * Counts SplashScreen instances alive in this process. It goes up in onCreate and down in
     * onDestroy.
     */
    static int sActivityCount = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splash);

        // set the app's version name
        TextView v = (TextView) findViewById(R.id.versionName);
        v.setText(App.getApp().getVersionName());

        Analytics.logEvent(Analytics.Action.BLE_START_APP);

        // Start tracking the time spent on the splash screen and operating the app
        Analytics.beginTimedEvent(Analytics.Action.TIME_SPLASH_SCREEN);
        Analytics.beginTimedEvent(Analytics.Action.TIME_OPERATE_USER);

        // find all views with the 'fade' tag and hide them
        List<View> views = findViewsByTag((ViewGroup) getContentView(), "fade");
        for (View view : views) {
            // Hidden until determineNextActivity decides to show the sign-up and sign-in options.
            view.setVisibility(View.GONE);
        }

        // Check for duplicate TaskRoot
        // This is that the user hits the launch icon while in a different activity and the starts on the same taskRoot
        LOG.info("Activity #{} is being created", ++sActivityCount);
        // A second instance means the launcher icon was tapped while a task already exists. This
        // instance closes so the existing stack shows.
        if (sActivityCount > 1) {
            LOG.debug("This is not the taskRoot instance of SplashScreen. Closing it so that the" +
                    " existing task stack will be shown");
            // Checked in onServiceConnected so a duplicate never schedules determineNextActivity.
            _isDuplicateSplashScreen = true;
            finish();
        } else {
            //New Relic Setup of ApplicationId
            Resources resources = getResources();
            AssetManager assetManager = resources.getAssets();
            InputStream inputStream = null;
            try {

                inputStream = assetManager.open("newrelic.properties");

                Properties properties = new Properties();
                properties.load(inputStream);
                String nrToken = properties.getProperty("com.newrelic.application_token");
                if (nrToken != null) {
                    NewRelic.withApplicationToken(nrToken).start(this.getApplication());
                }
            } catch (Throwable e) {
                LOG.error("Unable to open new relic property file");
            } finally {
                Data.closeQuietly(inputStream);
            }
            Intent service = new Intent(this, AugustService.class);
            startService(service);
        }
    }

    boolean _bFaded;

    protected void onServiceConnected() {
        LOG.debug("onServiceConnected...");
        // start a timer for checking for automatic login or empty user
        // When this timeout occurs this activity's determineNextActivity is
        // invoked
        if (!_isDuplicateSplashScreen) {
            // determineNextActivity runs TIMEOUT after the service connects.
            dispatchEventMethod(determineNextActivity, TIMEOUT);
            getService().checkForUpdates();
        }
    }

    // This method is run inside a dispatch event so it is on the UI thread
    public @KeepName void determineNextActivity() {
        Class<?> next;

        Map<String, Object> extraValues = new HashMap<String, Object>();

        if (App.getApi().getAccessToken() != null) {
            if (App.getApi().isAuthenticated()) {
                LOG.info("User is authenticated.");

                //Get houseId and lockId from preference
                String houseId = _service.getLastHouseId();
                String lockId = _service.getLastLockId();

                // Make sure the houses have been fetched before
                // and there is a last lock to prevent inconsistent state
                // when the houses haven't been fetched yet
                Object[] houseData = _service.getUserHouses();
                next = KeychainActivity.class;
                // HouseActivity only when houses have been fetched and a last lock is stored.
                // Otherwise KeychainActivity opens.
                if (houseData != null && lockId != null && houseData.length > 0) {
                    next = HouseActivity.class;
                    extraValues.put("houseId", houseId);
                    extraValues.put("lockId", lockId);
                }

                LOG.info("Proceeding to the " + next.getName());

                // Goto next activity
                callActivityWithParams(next, true, extraValues);

                // Stop tracking the amount of time the user spends before proceeding to the next activity
                Analytics.endTimedEvent(Analytics.Action.TIME_SPLASH_SCREEN);

                checkSignIn();
                return;

            } else {// We were partway through setup but app was killed.
                LOG.warn("User was partway through setup but app was killed.");
            }
        }
        // If the user is not authenticated show the Sign up/Sign in options
        LOG.info("User does not have an authenticated account yet.");

        // This method can run more than once, and the flag keeps the fade-in to a single time.
        if (!_bFaded) {
            // find all views with the 'fade' tag
            List<View> views = findViewsByTag((ViewGroup) getContentView(), "fade");
            // fade views in
            for (View view : views) {
                Animation a = Anim.getFadeIn();
                view.setVisibility(View.VISIBLE);
                view.setAnimation(a);
                a.start();
            }
            _bFaded = true;
        }

        // Stop tracking the amount of time spent on the splash screen
        Analytics.endTimedEvent(Analytics.Action.TIME_SPLASH_SCREEN);
    }

    /**
     * callback: User clicked on "Sign Up". Starts the EULA activity for signing up
     * for a new account.
     *
     * @param view The view that was clicked.
     */
    public void onClickSignUp(View view) {
        LOG.info("User clicked 'Sign Up'");

        Intent i = new Intent(this, EulaActivity.class);
        i.putExtra(EulaActivity.INTENT_ID_USER_TYPE, true);
        startActivity(i);
    }


    /**
     * callback: User clicked on "Sign In". Starts the activity for signing in.
     *
     * @param view The view that was clicked.
     */
    public void onClickSignIn(View view) {
        LOG.info("User clicked 'Sign In'");
        callActivity(SignInActivity.class, false);
    }

    boolean _isDuplicateSplashScreen = false;

    // Lifecycle logging
    @Override
    protected void onStart() {
        LOG.debug("Activity is being started");
        super.onStart();
    }

    @Override
    protected void onResume() {
        LOG.debug("Activity is being resumed");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LOG.debug("Activity is being paused");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LOG.debug("Activity is being stopped");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LOG.debug("Activity {} is being destroyed", sActivityCount--);
        super.onDestroy();
    }

    com.bradalia.util.Callback determineNextActivity = new com.bradalia.util.Callback(this, "determineNextActivity");
}

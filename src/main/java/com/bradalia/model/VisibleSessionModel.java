/*
 * Keeps session state reported by the server: the nest and auto-unlock feature flags, plus whether
 * the user must accept the EULA. The constructor registers the model for app life-cycle events.
 * Activation runs doSessionDiscovery, which sends a platform-features request and, for
 * authenticated users only, a EULA request. Deactivation runs reset, which cancels both. Replies
 * reach the handlers named in the two Callback fields; those handlers store flags and settings and
 * may schedule the EULA screen.
 */
package com.bradalia.model;

import android.content.Context;
import android.content.Intent;

import com.bradalia.api.AugustApi;
import com.bradalia.app.App;
import com.bradalia.app.EulaActivity;
import com.bradalia.app.ILifeCycleListener;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import proguard.annotation.KeepName;

public class VisibleSessionModel implements ILifeCycleListener {
	final static String NEST = "nest";
	final static String AUTOUNLOCK = "autounlock";
	final static String EXPIRATION_DATE = "expirationDate";
	final static String UPDATE_PACKAGE = "updatePackage";
	final static String UPDATE_PACKAGE_DEFAULT = "com.bradalia.luna";

	private static final LogUtil LOG = LogUtil.getLogger(VisibleSessionModel.class);

	/**
	 * Null means not yet known, separate from an explicit false.
	 */
	Boolean isAutoUnlockEnabled = null;
	Boolean isNestEnabled = null;

	AugustApi.Request requestAppFeaturesResponse;
	AugustApi.Request requestEulaNeededResponse;

	Callback onAppFeaturesResponse = new Callback(this, "onAppFeaturesResponse", AugustApi.Response.class);
	Callback onEulaNeededResponse = new Callback(this, "onEulaNeededResponse", AugustApi.Response.class);

	/**
	 * Incremented once per discovery run; only resetCounter sets it back to zero.
	 */
	int counter = 0;

	public VisibleSessionModel() {
		reset();
		App.getApp().addLifeCycleListener(this);
	}

	public Boolean getIsAutoUnlockEnabled() {
		return isAutoUnlockEnabled;
	}
	
	public Boolean getIsNestEnabled() {
		return isNestEnabled;
	}

	@Override
	public void onAppStateChanged(boolean isActive) {
		if (isActive) 
			doSessionDiscovery();
		else 
			reset();
	}
	
	/**
	 * Only the auto-unlock flag is cleared here; isNestEnabled keeps its last value.
	 */
	private void reset() {
		isAutoUnlockEnabled = null;
		cancelRemoteRequest();
	}
	
	public void doSessionDiscovery() {
		++counter;

		// Any request still in flight is cancelled first, so only the newest reply updates the
		// flags.
		if (requestAppFeaturesResponse != null) {
			requestAppFeaturesResponse.cancelRequest();
		}
		requestAppFeaturesResponse = App.getApi().getPlatformFeatures(onAppFeaturesResponse);

		if (App.getApi().isAuthenticated()) {
			if (requestEulaNeededResponse != null) {
				requestEulaNeededResponse.cancelRequest();
			}
			requestEulaNeededResponse = App.getApi().getUserEula(onEulaNeededResponse);
		}
		
		if (App.getApp().getService() != null)
			App.getApp().getService().checkForUpdates();
	}

	@KeepName
	public void onAppFeaturesResponse(AugustApi.Response response) {
		// The request has finished, so its handle is dropped; a later cancel then skips it.
		requestAppFeaturesResponse = null;
		// A failed request makes auto-unlock unknown but leaves the nest flag unchanged.
		if (response.status != AugustApi.Status.SUCCESS) {
			isAutoUnlockEnabled = null;
		} else {
			JSONObject json = (JSONObject)response.payload;
			try {
				LOG.debug("onAppFeaturesResponse Payload:\n"+json.toString(2));
				Iterator<?> keys = json.keys();
				while(keys.hasNext() ) {
					String key = (String)keys.next();
					// nest and autounlock match in any letter case, the other two keys only
					// exactly; for example {"Nest": true, "AUTOUNLOCK": "x"} gives nest true and
					// auto-unlock false through optBoolean's default.
					if (key.equalsIgnoreCase(NEST)) {
						isNestEnabled = json.optBoolean(key, false);
					} else if (key.equalsIgnoreCase(AUTOUNLOCK)) {
						isAutoUnlockEnabled = json.optBoolean(key, false);
					} else if (key.equals(EXPIRATION_DATE)) {
						String dateString = json.optString(key, null);
						if (dateString!=null) {
							 // The parsed instant is stored in milliseconds under
							 // "expirationWarningShown". A parse error is only printed, and the
							 // other keys are still processed.
							 SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm z");
							 Date date = new Date();
							 try {
								long expirationDateInMilliseconds = dateFormat.parse(dateString).getTime();
								App.getSettings().setStoredLongValue("expirationWarningShown", expirationDateInMilliseconds);
							 } catch (ParseException e) {
								e.printStackTrace();
							 }
						}
					} else if (key.equals(UPDATE_PACKAGE)) {
						// The fallback package applies when the value is JSON null.
						String updatePackage = json.optString(key, UPDATE_PACKAGE_DEFAULT);
						App.getSettings().setStoredStringValue("updatePackage", updatePackage);
					}
				}
			} catch (Throwable ex) {
				// Any exception leaves both flags unknown, including a flag already set earlier in
				// the loop.
				isAutoUnlockEnabled = null;
				isNestEnabled = null;
				LOG.error("onAppFeaturesResponse failed to process response", ex);
			}
		}
		
	}

	@KeepName
	public void onEulaNeededResponse(AugustApi.Response rsp) {
		boolean needEula = true;
		requestEulaNeededResponse = null;
		if (rsp.status == AugustApi.Status.SUCCESS) {
			JSONObject payload = (JSONObject)rsp.payload;
			try {
				// getBoolean throws when "approved" is missing or not a boolean; that case, like a
				// failed request, counts as no EULA needed. So the screen opens only on an
				// explicit false.
				Boolean status = payload.getBoolean("approved");
				LOG.info("======EULA approved request is: {}", status);
				needEula = status ? false : true;
				onEualaNeeded(needEula);
			} catch (Throwable ex) {
				LOG.error("Failed to parse EULA response", ex);
				needEula = false;
				onEualaNeeded(needEula);
			}
		} else {
			LOG.error("======EULA approved request failed");
			onEualaNeeded(false);
		}
	}
	
	public void onEualaNeeded(boolean status) {
		// The screen is scheduled only when it is needed and getLauncheOnResume returns null.
		if (status && App.getApp().getLauncheOnResume() == null) {
			final Context context = App.getApp();
			final Intent i = new Intent(context, EulaActivity.class);
            i.putExtra(EulaActivity.INTENT_ID_USER_TYPE, false);
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The one-shot timer cancels itself inside run, so its background thread ends after
            // firing once.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					App.getApp().startActivity(i);
					LOG.info("Started EULA activity");
				}
			};
	        // start the EULA activity after a short delay
			timer.schedule(task, 1000);
		}
	}

	/**
	 * Cancels and clears both handles, so a reply arriving later is not paired with a live request
	 * field.
	 */
	void cancelRemoteRequest() {
        if (requestAppFeaturesResponse != null) {
            requestAppFeaturesResponse.cancelRequest();
            requestAppFeaturesResponse = null;
        }
        if (requestEulaNeededResponse != null) {
            requestEulaNeededResponse.cancelRequest();
            requestEulaNeededResponse = null;
        }
    }

	public int getCounter() {
		return counter;
	}
	public void resetCounter() {
		counter = 0;
	}
}

package com.bradalia.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bradalia.app.App;
import com.bradalia.app.BaseActivity;
import com.bradalia.service.AugustService;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import proguard.annotation.KeepName;

/**
 * Obtains a GCM registration id and caches it in app settings along with the app version it was
 * obtained under. Push messages are delivered through PushReceiver; onReceive here does nothing.
 */
public class PushNotifier extends BroadcastReceiver
{
	private static final LogUtil LOG = LogUtil.getLogger(PushNotifier.class);

	private final static String PROPERTY_APP_VERSION = "GCM_appVersion";  
	public final static String PROPERTY_REG_ID = "GCM_registration_id";
	public final static String PROPERTY_GCM_SENDER_ID = "com.google.android.c2dm.SENDER_ID";

	GoogleCloudMessaging gcm;
	AugustService _context;
	
	String SENDER_ID;
	String regid;

	public PushNotifier(){}

	public PushNotifier(AugustService context)
	{
		_context = context;
		
		// Load persisted settings
		SENDER_ID = App.getSettings().getEncryptedValue(PROPERTY_GCM_SENDER_ID);
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

   	Callback _registerCallback;
	AtomicInteger msgId = new AtomicInteger();
	// Callbacks resolved by method name
	Callback registerInBackground = new Callback(this, "registerInBackground");
	Callback testSend = new Callback(this, "testSend");
	
	public void init(BaseActivity activity, Callback registerCallback)
	{
		_registerCallback = registerCallback;
		
		// Check device for Play Services APK. If check succeeds, proceed with
		//  GCM registration.
		if (checkPlayServices(activity))
		{
			gcm = GoogleCloudMessaging.getInstance(_context);
			// getRegistrationId never returns null. An empty string means a new registration is
			// needed.
			regid = getRegistrationId();
	
			if (regid.isEmpty())
			{
                // Registration blocks on the network, so it runs in the background.
                // _registerCallback is then invoked from that background call.
                activity.runBackground(registerInBackground, null);
			}
			else
			{
				// A cached id that is still valid goes straight to the callback without contacting
				// GCM.
				_registerCallback.execute(regid);
			}
        }
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices(Activity activity)
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				LOG.error("This device is not supported.", new Exception("Google Play Services was not found"));
			}
			// In both failure branches init skips registration; the result of the dialog is not
			// awaited here.
			return false;
		}
		return true;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * settings.
	 *
	 * @param regId registration ID
	 */
	private void storeRegistrationId(String regId)
	{
		// Set GCM fields
		App.getSettings().setStoredStringValue(PROPERTY_REG_ID, regId);
		App.getSettings().setStoredIntValue(PROPERTY_APP_VERSION, App.getApp().getAppVersion());
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or an empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId()
	{
		String registrationId = App.getSettings().getStoredStringValue(PROPERTY_REG_ID);
		if (registrationId == null || registrationId.isEmpty())
		{
			LOG.info("Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = App.getSettings().getStoredIntValue(PROPERTY_APP_VERSION, App.getApp().getAppVersion());
		int currentVersion = App.getApp().getAppVersion();
		
		if (registeredVersion != currentVersion)
		{
			LOG.info("App version changed.  registeredVersion = {}, currentVersion = {}", registeredVersion, currentVersion);
			// An empty result makes init register again.
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * settings.
	 */
	@KeepName
	public void registerInBackground()
	{
		try
		{
			// gcm is still null if this runs without init having passed the Play Services check.
			if (gcm == null)
			{
				gcm = GoogleCloudMessaging.getInstance(_context);
			}
			LOG.info("Registering for Google Cloud Messaging push notifications");
			// An IOException from register leaves nothing stored, so the next init tries again.
			regid = gcm.register(SENDER_ID);
			LOG.info("Got Google Cloud Messaging registrationId = {}", regid);

			// Persist the regID - no need to register again.
			_registerCallback.execute(regid);
			// The callback runs before the id is persisted. If it throws, nothing is stored and
			// the next init re-registers.
			storeRegistrationId(regid);
		}
		catch (IOException ex)
		{
			LOG.warn("Could not register device for push notifications", ex);
		}
	}

	// Send an upstream message.
	@KeepName
	public void testSend()
	{
		try
		{
			Bundle data = new Bundle();
			data.putString("my_message", "Hello World");
			data.putString("my_action", "com.google.android.gcm.demo.app.ECHO_NOW");
			// msgId starts at 0, so the first upstream message id is "1". Ids are unique per
			// PushNotifier instance.
			String id = Integer.toString(msgId.incrementAndGet());
			gcm.send(SENDER_ID + "@gcm.googleapis.com", id, data);
		}
		catch (IOException ex)
		{
			LOG.warn("Could not send push notification", ex);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}

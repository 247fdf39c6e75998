package com.bradalia.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.bradalia.app.BaseActivity;
import com.bradalia.app.CallbackHandler;
import com.bradalia.service.AugustService;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.KeepName;

/**
 * Geofences are kept as three float entries per id in the "__geo_data__" preferences, and
 * crossings are decided here from periodic location updates delivered to IntentReceiver.
 */
public class GeofenceManagerLocationManagerImpl implements GeofenceManagerInterface {
	private static final LogUtil LOG =  LogUtil.getLogger(GeofenceManagerLocationManagerImpl.class);
	final static String ACTION_GEOUPDATE_FIX = "GEOUPDATE_FIX";
	public static final String EXTRA_GEOFENCE_ID = "GEOFENCE_ID";
	/**
	 * All timeouts are in milliseconds: 3 minutes, 10 s, 15 minutes and 30 s.
	 */
	public static final long LOW_POWER_POLL_TIMEOUT = 3 * 60 * 1000;
	public static final long TEST_POWER_POLL_TIMEOUT = 10 * 1000;
	public static final long HIGH_POWER_POLL_TIMEOUT = 15 * 60 * 1000;
	public static final long LOCATION_FIX_TIMEOUT = 30 * 1000;
	public static final long MAXIMUM_ACCURACY_ALLOWED = 1000;

	/**
	 * The receiver is created by the system, so it reaches this manager through this static field.
	 * The most recently constructed instance wins.
	 */
	static GeofenceManagerLocationManagerImpl _currentImpl = null;
	AugustService _context;
	LocationManager _locationManager;
	BroadcastReceiver _receiver;
	BaseActivity _activity;
	boolean _bUseHighPower;

	Callback onTestCompleted = new Callback(this, "onTestCompleted", Location.class);
	Callback onLocationDetermined = new Callback(this, "onLocationDetermined");
	Callback onLocationDeterminedTimeout = new Callback(this, "onLocationDeterminedTimeout", Callback.class);
	int _testStep = 0;
	List<Callback> _enableGeofenceComplete = new ArrayList<Callback>();
	double _lastLat;
	double _lastLon;
	long _highPowerTime = System.currentTimeMillis();
	Map<String, Geofence> _geofences = new HashMap<String, Geofence>();

	public GeofenceManagerLocationManagerImpl() {
		_currentImpl = this;
	}

	public void setContext(AugustService context) {
		_context = context;
		_locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);

	}
	public void setActivity(BaseActivity activity) {
		_activity = activity;
	}

	public void disconnect() {

	}

	public void initGeofences() {
		LOG.info("Initializing {} Geofences", getGeofences().size());
		for (String id : getGeofences()) {
			Geofence geo = getGeofence(id);
			createGeofenceImpl(id, geo.lat, geo.lon, geo.rad);
		}

		if (getGeofences().size() > 0) {
			enableLocationUpdates(true);
		}
	}

	/**
	 * Both GPS and network must be enabled. Otherwise this returns false and onCompleted is never
	 * queued or run.
	 */
	public boolean createGeofence(String id, final Callback onCompleted) {
		LocationManager _locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
		boolean locationEnabled;
		locationEnabled = _locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& _locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		final boolean _locationEnabledFinal = locationEnabled;

		if (_locationEnabledFinal) {
			getLocationFix(true);

			// The id in the callback data marks the request as unanswered. Whichever of fix or
			// timeout handles it first clears it.
			synchronized (_enableGeofenceComplete) {
				Map<String,String> data = new HashMap<String,String>();
                data.put(EXTRA_GEOFENCE_ID, id);
				onCompleted.setData(data);
				_enableGeofenceComplete.add(onCompleted);
			}

			// If no usable fix arrives within 30 s, onLocationDeterminedTimeout gets onCompleted
			// as its argument.
			CallbackHandler.getInstance().runLater(onLocationDeterminedTimeout, LOCATION_FIX_TIMEOUT, onCompleted);
		}
		return _locationEnabledFinal;
	}

	void createGeofenceImpl(String id, double lat, double lon, float radius) {
		if (id != null) {

			LOG.info("Creating geofence {} at ({}, {}), with radius {}", id, lat, lon, radius);

			// Narrowing to float is how coordinates are stored. The "_rad" entry is what makes
			// getGeofences list the id.
			setStoredFloatValue(id + "_lat", (float) lat);
			setStoredFloatValue(id + "_lon", (float) lon);
			setStoredFloatValue(id + "_rad", radius);
		} else {
			LOG.warn("Could not create a geofence with id == null");
		}
	}

	public boolean destroyGeofence(String id) {
		boolean result = false;

		if (id != null) {
			removeStoredValue(id + "_lat");
			removeStoredValue(id + "_lon");
			removeStoredValue(id + "_rad");

			LOG.info("Destroying geofence " + id);

			// This reads storage after the removal, so updates stop only when the last geofence is
			// gone.
			if (getGeofences().size() == 0) {
				enableLocationUpdates(false);
			}
			_context.toggleForeground();
			result = true;
		}

		return result;
	}

	/**
	 * The PendingIntents share request code 0 and differ only by action. That lets a freshly built
	 * one match the registered one in removeUpdates.
	 */
	public void enableLocationUpdates(boolean bUpdates) {
		PendingIntent piPassive = createPendingIntentUpdate("GEOCOORD_PASSIVE");
		PendingIntent piNetwork = createPendingIntentUpdate("GEOCOORD_NETWORK");
		PendingIntent piGPS = createPendingIntentUpdate("GEOCOORD_GPS");
		PendingIntent piMock = null;

		// Debug only: this puts a fake location provider out there
		boolean bDebug = false;
		if (bDebug) {
			piMock = createPendingIntentUpdate("GEOCOORD_MOCK");

			if (_locationManager.getProvider("MOCK") == null && bUpdates) {
				LOG.info("Enabling mock location updates");
				_locationManager.addTestProvider("MOCK", false, false, false, false, false, false, false, 0, 10);

			}
		}

		if (bUpdates) {
			LOG.info("Enabling location updates");

			// Passive and network polling use 3 minutes and 20 m. GPS is requested only through
			// requestHighPowerUpdate, which is why piGPS is removed when disabling.
			_locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, LOW_POWER_POLL_TIMEOUT, 20.f, piPassive);
			_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOW_POWER_POLL_TIMEOUT, 20.f, piNetwork);

			if (bDebug) {
				_locationManager.requestLocationUpdates("MOCK", TEST_POWER_POLL_TIMEOUT, 1.f, piMock);
			}
		} else {
			LOG.info("Disabling location updates");

			_locationManager.removeUpdates(piPassive);
			_locationManager.removeUpdates(piNetwork);
			_locationManager.removeUpdates(piGPS);

			if (bDebug) {
				_locationManager.removeUpdates(piMock);
			}
		}

		if (bDebug && _locationManager.getProvider("MOCK") != null && !bUpdates) {
			LOG.info("Disabling mock location updates");
			_locationManager.removeTestProvider("MOCK");
		}
	}

	@KeepName
	public void onLocationDetermined() {
		// This shares a lock with createGeofence and the timeout so a callback is not queued or
		// answered while the list is walked. The list is emptied after each fix.
		synchronized (_enableGeofenceComplete) {
			for (Callback callback : _enableGeofenceComplete) {
				Map<String, String> data = callback.getData();
				String id = data.get(EXTRA_GEOFENCE_ID);
                Location location = getLocation();
				// A null id means a timeout already answered this request, so it is skipped.
				boolean bExecuteNotResolved = (id != null);
                if (location == null || !bExecuteNotResolved) {
                    LOG.warn("Could not get last known location for geofence {}", id);
                } else {
                    data.put(EXTRA_GEOFENCE_ID, null);
                    // Geofences created from a fix always get a 160 m radius.
                    createGeofenceImpl(id, location.getLatitude(), location.getLongitude(), GeofenceManager.GEOFENCE_RADIUS_METERS);
                    LOG.debug("Creating geofence " + id + " at location " + location + ", radius " + GeofenceManager.GEOFENCE_RADIUS_METERS);
                    enableLocationUpdates(true);
                    _context.toggleForeground();
                }
                if (bExecuteNotResolved) {
                    callback.execute(location != null);
                }
			}
			_enableGeofenceComplete.clear();
		}
		// Cancels both pending single updates from getLocationFix.
		getLocationFix(false);
	}

	@KeepName
	public void onLocationDeterminedTimeout(Callback callback) {
		synchronized(_enableGeofenceComplete) {
			// Failure is reported only if the fix has not answered yet. Clearing the id makes a
			// later fix skip this callback.
			Map<String, String> data = callback.getData();
			if (data.get(EXTRA_GEOFENCE_ID) != null) {
                callback.execute(false);
			}
			data.put(EXTRA_GEOFENCE_ID, null);
		}
		getLocationFix(false);
	}

    /**
     * This takes the first enabled provider with a cached location in getProviders order, not the
     * most accurate one.
     */
    Location getLocation() {
        String bestProvider = null;
        List<String> providers = _locationManager.getProviders(true);
        for (String provider : providers) {
            if (_locationManager.getLastKnownLocation(provider) != null) {
                bestProvider = provider;
                break;
            }
        }
        if (bestProvider == null) {
            return null;
        }
        return _locationManager.getLastKnownLocation(bestProvider);
    }

	void getLocationFix(boolean enable) {
		PendingIntent piUpdate = createPendingIntentUpdate(ACTION_GEOUPDATE_FIX);

		if (enable) {
			// GPS and network share one PendingIntent, so whichever answers first triggers the fix
			// handling. One removeUpdates cancels both.
			_locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, piUpdate);
			_locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, piUpdate);
		} else {
			_locationManager.removeUpdates(piUpdate);
		}
	}

	Geofence getGeofence(String id){
		Geofence geofence = _geofences.get(id);
		if (geofence == null) _geofences.put(id, geofence = new Geofence());

		geofence.lat = getStoredFloatValue(id + "_lat");
		geofence.lon = getStoredFloatValue(id + "_lon");
		geofence.rad = getStoredFloatValue(id + "_rad");

		return geofence;
	}

	boolean doesGeofenceExist(String id) {
		Geofence geo = getGeofence(id);
		// Unset keys read back as 0, so a radius of 0 means the geofence does not exist.
		return geo != null && geo.rad != 0;
	}

	PendingIntent createPendingIntentUpdate(String provider) {
		Intent intent = new Intent(_context, IntentReceiver.class);
		intent.setAction(provider);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pendingIntent;
	}

	public static class IntentReceiver extends BroadcastReceiver {
		public IntentReceiver(){
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatch is by action prefix: GEOFENCE_UPDATE from triggerGeofenceEnter, GEOCOORD_*
			// from polling, and GEOUPDATE_FIX from the single fix.
			if (intent.getAction().startsWith("GEOFENCE_UPDATE")) {
				LOG.debug("GEOFENCE UPDATE");

				try {
					// Missing extras throw here and are caught below.
					Boolean bEnter = intent.getExtras().getBoolean(LocationManager.KEY_PROXIMITY_ENTERING);
					String id = intent.getExtras().getString(EXTRA_GEOFENCE_ID);

						LOG.debug("    : geofence " + id);
						LOG.debug(bEnter ? "    : GEO FENCE ENTER" : "    : GEO FENCE EXIT");
						LOG.debug("    : using override = " + intent.getExtras().getBoolean("com.bradalia.app.service.AugustService.ALERT_GEOFENCE_ENTERED_OVERRIDE"));

						Intent myIntent = new Intent(context, AugustService.class);
						myIntent.setAction("com.bradalia.app.service.AugustService.GEOFENCE_OPERATION");
						myIntent.putExtra("com.bradalia.app.service.AugustService.ALERT_GEOFENCE_ENTERED", bEnter);
						myIntent.putExtra("com.bradalia.app.service.AugustService.ALERT_GEOFENCE_ID", id);
						myIntent.putExtra("com.bradalia.app.service.AugustService.ALERT_GEOFENCE_ENTERED_OVERRIDE", intent.getExtras().getBoolean("com.bradalia.app.service.AugustService.ALERT_GEOFENCE_ENTERED_OVERRIDE"));
						context.startService(myIntent);
				} catch (Exception e) {
					LOG.error("GEO UPDATE error.  Often this is caused by no extra value", e);
				}
			} else if (intent.getAction().startsWith("GEOCOORD")) {
				LOG.debug("GEO COORD update from " + intent.getAction());
				Location location = (Location)intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
				if (location != null) {
					Intent myIntent = new Intent(context, AugustService.class);
					myIntent.setAction("com.bradalia.app.service.AugustService.GEOUPDATE_OPERATION");
					myIntent.putExtra("GEOUPDATE_LOCATION_LATITUDE", location.getLatitude());
					myIntent.putExtra("GEOUPDATE_LOCATION_LONGITUDE", location.getLongitude());
                    myIntent.putExtra("GEOUPDATE_LOCATION_ACCURANCY", location.getAccuracy());
					context.startService(myIntent);
				}

				LOG.debug("Current location from update: " + location);
			} else if (intent.getAction().equals(ACTION_GEOUPDATE_FIX)) {
				LOG.debug("GEOUPDATE_FIX UPDATE");
                // This reads the last known location rather than the broadcast's own. The fix
                // counts only at 80 m or better and nonzero.
                Location location = _currentImpl.getLocation();
                boolean accuracyValid = isAccuracyValid(location);
				if (accuracyValid) {
					CallbackHandler.getInstance().runLater(_currentImpl.onLocationDetermined, 0L);
				}
                else {
                    LOG.warn("fix failed because of low accuracy: accuracy of fix {}, required accuracy {}", location != null ? Float.valueOf(location.getAccuracy()) : null, Float.valueOf(GeofenceManager.GEOFENCE_ACCURACY_DISTANCE));
                }
			}
			else {
				LOG.debug("Unknown update " + intent.getAction());
			}
		}
	}

	Float getStoredFloatValue(String key) {
		return _context.getSharedPreferences("__geo_data__", Context.MODE_PRIVATE).getFloat(key, 0);
	}

	void setStoredFloatValue(String key, Float value) {
		SharedPreferences.Editor editor = _context.getSharedPreferences("__geo_data__", Context.MODE_PRIVATE).edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	void removeStoredValue(String key) {
		SharedPreferences.Editor editor = _context.getSharedPreferences("__geo_data__", Context.MODE_PRIVATE).edit();
		editor.remove(key);
		editor.commit();
	}

	// DEBUG
	public void testGeofenceEnter(String id) {
		Geofence geo = getGeofence(id);
		Location loc = new Location("MOCK");
		loc.setLatitude(geo.lat + 5);
		loc.setLongitude(geo.lon + 2);
		loc.setBearing(0);
		loc.setSpeed(0);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		loc.setAccuracy(10);
		Location lastLoc = new Location(loc);

		loc.setLatitude(geo.lat);
		loc.setLongitude(geo.lon);
		loc.setTime(System.currentTimeMillis() + 20 * 1000);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 20 * 1000 * 1000);
		_testStep = 0;
		if (_locationManager.getProvider("MOCK") != null) {
			_locationManager.setTestProviderEnabled("MOCK", true);
			_locationManager.setTestProviderLocation("MOCK", loc);
		}

		CallbackHandler.getInstance().runLaterOnce(onTestCompleted, TEST_POWER_POLL_TIMEOUT, lastLoc);
	}

	@KeepName
	public void onTestCompleted(Location location) {
		if (_testStep == 0) {
			_locationManager.setTestProviderLocation("MOCK", location);
			CallbackHandler.getInstance().runLaterOnce(onTestCompleted, TEST_POWER_POLL_TIMEOUT, location);
		} else if (_testStep == 1) {
			_locationManager.setTestProviderEnabled("MOCK", false);
		}

		_testStep++;

	}

	/**
	 * Sends an android intent for geofence enter/exit
	 * @param id - geo fence id
	 * @param bReview - whether or not to review data
	 */
	public void triggerGeofenceEnter(String id, boolean bReview) {
		if (doesGeofenceExist(id)) {
			// Don't just trigger geofence enter/leave with out a potential review.
			if (!bReview || reviewGeofenceAtCurrentLocation(id, true)) {
				Intent intent = new Intent(_context, IntentReceiver.class);
				intent.setAction("GEOFENCE_UPDATE");
				// The override is set only when no review was done.
				intent.putExtra("com.bradalia.app.service.AugustService.ALERT_GEOFENCE_ENTERED_OVERRIDE", bReview ? false : true);
				intent.putExtra(EXTRA_GEOFENCE_ID, id);
				intent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same action, so
				// these extras are the ones delivered.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				try {
					LOG.info("Sending explicit geofence trigger for geofence : " + id);
					pendingIntent.send();
				} catch (Exception e) {
					LOG.warn("Error sending geofence trigger", e);
				}
			}
		}
	}

	/**
	 * Only lat, lon and rad are loaded from storage.
	 */
	public class Geofence implements Serializable {
		public float lat;
		public float lon;
		public float rad;

		// Cache last known positions for comparisons when crossing and accuracy check
		public transient double _lastLat;
		public transient double _lastLon;

		public transient boolean _accuracyFailed;
	}

	/**
	 * A crossing needs the current fix inside the radius, the previous one at or beyond it, a
	 * nonzero previous position, and a current accuracy of at most 80 m (isAccuracyValid). An
	 * accuracy of 0 is treated as unknown.
	 */
	public boolean isGeofenceCrossed(String id, double currLat, double currLon, double accuracy) {
		Geofence geo = getGeofence(id);

		if (geo != null) {


			float dist = GeofenceManager.calcDistanceFromLocation(geo.lat, geo.lon, currLat, currLon);
			float prevdist = GeofenceManager.calcDistanceFromLocation(geo.lat, geo.lon, geo._lastLat, geo._lastLon);

			if (dist <= geo.rad && prevdist >= geo.rad && geo._lastLat != 0 && geo._lastLon != 0) {
				if (isAccuracyValid(accuracy)) {

					LOG.debug("isGeoFenceCrossed(): geofence : " + id + " has been crossed. Location [" + currLat + "," + currLon + "], Dist = " + dist + ", prevdist = " + prevdist);
					geo._lastLon = 0;
					geo._lastLat = 0;
					return true;

				} else {

					LOG.debug("isGeoFenceCrossed(): geofence accuracy failure : " + id + ". Location [" + currLat + "," + currLon + "], Dist = " + dist + ", prevdist = " + prevdist + ", acc = " + accuracy);

					requestHighPowerUpdate(geo, currLat, currLon, accuracy);
				}
			}

			LOG.debug("isGeoFenceCrossed(): geofence : " + id + " has not been crossed. Location [" + currLat + "," + currLon + "], Dist = " + dist + ", prevdist = " + prevdist);

			// The position is kept as "previous" only if the fix is clearly outside. Example: dist
			// 300 and accuracy 50 give 250, which is over 160.
			if (accuracy != 0 && dist - accuracy > 160){
				geo._lastLat = currLat;
				geo._lastLon = currLon;
			}
		}

		return false;
	}

	/**
	 * Outside requires distance at or beyond the radius, a nonzero accuracy of at most 1000 m, and
	 * a margin over 160 m. Example: dist 400 with accuracy 200 leaves 200, so it passes; with
	 * accuracy 300 only 100 is left, so a high-power update is requested instead.
	 */
	public boolean isOutsideGeofence(String id, double currLat, double currLon, double accuracy) {
		Geofence geo = getGeofence(id);

		if (geo != null) {
			float dist = GeofenceManager.calcDistanceFromLocation(geo.lat, geo.lon, currLat, currLon);
			if (dist >= geo.rad) {

				if (accuracy != 0  && accuracy <= MAXIMUM_ACCURACY_ALLOWED && dist - Math.abs(accuracy) > 160) {

					LOG.debug("isOutsideGeofence(): geofence : " + id + " is out of range. Location [" + currLat + "," + currLon + ", " + accuracy + "], Dist = " + dist);

					return true;

				} else {
					LOG.debug("isOutsideGeofence(): accurrency failure : " + id + " is in range. Location [" + currLat + "," + currLon + ", " + accuracy + "]");

					requestHighPowerUpdate(geo, currLat, currLon, accuracy);
				}
			} else {

				LOG.debug("isOutsideGeofence(): geofence : " + id + " is in range. Location [" + currLat + "," + currLon + ", " + accuracy + "], Dist = " + dist);
			}
		}

		return false;
	}

	public boolean reviewGeofenceAtCurrentLocation(String id, boolean bEntered) {
		Location curr = getLocation();
		return curr != null ? (bEntered ? isGeofenceCrossed(id, curr.getLatitude(), curr.getLongitude(), curr.getAccuracy()) : isOutsideGeofence(id, curr.getLatitude(), curr.getLongitude(), curr.getAccuracy())) : false;
	}

	public void reviewGeofences(boolean bForce, double currLat, double currLon, double accuracy){
		for (String id : getGeofences()) {
			// Either check firing sends the trigger without review.
			if (isGeofenceCrossed(id, currLat, currLon, accuracy) || isOutsideGeofence(id, currLat, currLon, accuracy)){
				triggerGeofenceEnter(id, false);
			}
		}

		_lastLat = currLat;
		_lastLon = currLon;
	}

	public static boolean isAccuracyValid(Location location) {
		// An accuracy of 0 is treated as missing, not perfect.
		return location != null && location.getAccuracy() <= GeofenceManager.GEOFENCE_ACCURACY_DISTANCE && location.getAccuracy() != 0;
	}

    public static boolean isAccuracyValid(double accuracy) {
        return accuracy <= GeofenceManager.GEOFENCE_ACCURACY_DISTANCE && accuracy != 0;
    }

	/**
	 * Ids come only from keys ending in "_rad". Their order follows the preferences map, not
	 * creation.
	 */
	public List<String> getGeofences() {
		List<String> geofences = new ArrayList<String>();

		Map<String, ?> geodata = _context.getSharedPreferences("__geo_data__", Context.MODE_PRIVATE).getAll();
		for (String key : geodata.keySet()) {
			if (key.endsWith("_rad")) {
				String[] parts = key.split("_rad");
				if (parts != null && parts[0] != null) {
					geofences.add(parts[0]);
				}
			}
		}

		return geofences;
	}

	/**
	 * Enabling only sets the flag. Disabling also cancels any pending GPS single update.
	 */
	public boolean enableHighPowerUpdates(boolean bUseHighPower) {
		_bUseHighPower = bUseHighPower;

		PendingIntent piPassive = createPendingIntentUpdate("GEOCOORD_GPS");
		if (!_bUseHighPower) {
			_locationManager.removeUpdates(piPassive);
		}

		return true;
	}

	public void requestHighPowerUpdate(Geofence geo, double lat, double lon, double acc) {
		// Only one GPS single update per 15 minutes, and only while high power is enabled.
		// _highPowerTime starts at construction, so none is sent in the first 15 minutes.
		if (_bUseHighPower &&  (System.currentTimeMillis() - _highPowerTime > HIGH_POWER_POLL_TIMEOUT)) {
			PendingIntent piPassive = createPendingIntentUpdate("GEOCOORD_GPS");
			_locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, piPassive);
			_highPowerTime = System.currentTimeMillis();

			LOG.info("Requesting high power update");
		}
	}
}

/*
 * Gives geofence operations one entry point by forwarding every interface method to a single
 * location-manager-based implementation. It also holds shared constants and a static great-circle
 * distance helper. The context setters and all geofence calls reach the same delegate object.
 * clearGeofences builds on getGeofences and destroyGeofence to remove every id that is listed.
 */
package com.bradalia.location;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.bradalia.app.BaseActivity;
import com.bradalia.service.AugustService;
import com.bradalia.util.Callback;

import java.util.List;

public class GeofenceManager implements GeofenceManagerInterface {

	public static final String ACTION_GEOFENCE_UPDATE = "GEOFENCE_UPDATE";
	public static final String ACTION_GEOFENCE_GEOCOORD = "GEOCOORD_UPDATE";
	public static final String ACTION_GEOCOORD_MOCK = "GEOCOORD_MOCK";
	public static final String ACTION_GEOCOORD_GPS = "GEOCOORD_GPS";
	public static final String ACTION_GEOCOORD_NETWORK = "GEOCOORD_NETWORK";
	public static final String ACTION_GEOCOORD_PASSIVE = "GEOCOORD_PASSIVE";

	public static final String GEOFENCE_TAG = "GEO";
	public static final String REQUEST_GEOFENCE_UPDATE = "update_geofence";
	public static final String REQUEST_GEOFENCE_ID = "geofence_id";
	public static final int REQUEST_CONNECTION_FAILURE_RESOLUTION = 12298;
	
	public static final String GEOFENCE_DATA = "__geo_data__";
	public static final float GEOFENCE_RADIUS_METERS = 160;
	public static final float GEOFENCE_ACCURACY_DISTANCE = 80;
	public static final float GEOFENCE_MINIMUM_DISTANCE = 20;
	public static final long GEOFENCE_UPDATE_TIMEOUT = 300000;

	public static final int REQUEST_ENABLE_GEOFENCE = 12299;

	/**
	 * This is the sole delegate, so replacing the backend means changing only this initializer.
	 */
	GeofenceManagerInterface _impl = new GeofenceManagerLocationManagerImpl();
	
	@Override
	public void setActivity(BaseActivity activity) {
		_impl.setActivity(activity);
	}

	@Override
	public void setContext(AugustService service) {
		_impl.setContext(service);
	}
	
	@Override
	public void initGeofences() {
		_impl.initGeofences();
	}

	@Override
	public boolean createGeofence(String lockId, Callback callback) {
		return _impl.createGeofence(lockId, callback);
	}

	@Override
	public boolean destroyGeofence(String lockId) {
		return _impl.destroyGeofence(lockId);
	}

	@Override
	public void testGeofenceEnter(String lockId) {
		_impl.testGeofenceEnter(lockId);
	}

	@Override
	public void triggerGeofenceEnter(String lockId, boolean review) {
		_impl.triggerGeofenceEnter(lockId, review);
	}

	@Override
	public void disconnect() {
		_impl.disconnect();
	}

	@Override
	public List<String> getGeofences() {
		return _impl.getGeofences();
	}

	/**
	 * Multiplies degrees by π/180; for example, 180 gives π.
	 */
	public static double toRadians(double x) {
		return Math.PI / 180.0 * x;
	}

	/**
	 * Haversine distance in meters between two points given in degrees, treating the earth as a
	 * sphere of radius 6371000 m. For example, two points 0.001° of latitude apart on one meridian
	 * give dLat ≈ 1.745e-5 rad, a ≈ 7.6e-11 and c ≈ 1.745e-5, so the result is about 111 m.
	 */
	public static float calcDistanceFromLocation(double lat_a, double lng_a, double lat_b, double lng_b) {
		final double earthRadius = 6371000; //meters
		final double dLat = toRadians(lat_b - lat_a);
		final double dLng = toRadians(lng_b - lng_a);
		final double la_a = toRadians(lat_a);
		final double la_b = toRadians(lat_b);
		// The cosine factors shrink the longitude term away from the equator, because meridians
		// converge toward the poles.
		final double a = sin(dLat / 2.0) * sin(dLat / 2.0) + sin(dLng / 2.0) * sin(dLng / 2.0) * cos(la_a) * cos(la_b);
		// c is the central angle in radians, taken from the atan2 form of the haversine formula.
		final double c = 2 * atan2(sqrt(a), sqrt(1 - a));
		return (float)(earthRadius * c);
	}

	@Override
	public void reviewGeofences(boolean entered, double latitude, double longitude, double accuracy) {
		_impl.reviewGeofences(entered, latitude, longitude, accuracy);
	}

	@Override
	public boolean reviewGeofenceAtCurrentLocation(String lockId, boolean entered) {
		return _impl.reviewGeofenceAtCurrentLocation(lockId, entered);
	}

	@Override
	public boolean enableHighPowerUpdates(boolean enable) {
		return _impl.enableHighPowerUpdates(enable);
	}

	public void clearGeofences() {
		// A null list means there is nothing to clear. Each listed id goes to destroyGeofence, and
		// its boolean result is ignored.
		List<String> geofences = getGeofences();
		if(geofences != null)
			for(String geofenceid : geofences) {
				destroyGeofence(geofenceid);
			}
	}
}

/*
 * Declares the geofence operations callers rely on: context setup, per-lock create and destroy,
 * test and real enter triggers, location reviews and high-power updates. GeofenceManager
 * implements it by forwarding each call to another implementation.
 */
package com.bradalia.location;

import com.bradalia.app.BaseActivity;
import com.bradalia.service.AugustService;
import com.bradalia.util.Callback;

import java.util.List;

public interface GeofenceManagerInterface {
	void setActivity(BaseActivity activity);
	void setContext(AugustService service);
	void initGeofences(); 
	boolean createGeofence(String lockId, Callback callback); 
	boolean destroyGeofence(String lockId);	
	void testGeofenceEnter(String lockId);
	void triggerGeofenceEnter(String lockId, boolean review);
	void disconnect();
	List<String> getGeofences();
	void reviewGeofences(boolean enter, double latitude, double longitude, double accuracy);
	boolean reviewGeofenceAtCurrentLocation(String geofenceId, boolean entered);
	boolean enableHighPowerUpdates(boolean enable);
}

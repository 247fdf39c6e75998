package com.bradalia.app;

import com.bradalia.api.AugustApi;
import com.bradalia.service.AugustService;
import com.bradalia.util.Analytics;
import com.bradalia.util.Callback;

import proguard.annotation.KeepName;

/**
 * Receives the sign-in callbacks. setCurrentActivity must be called before they fire, because both
 * handlers use _activity.
 */
public class PostSignInHandler {
	
	AugustService _service = null;
	BaseActivity _activity = null;
	boolean _waitForRequests;
	
    Callback onSignInComplete = new Callback(this, "onSignInComplete");
    AugustApi.ApiCallback onSignInError = new AugustApi.ApiCallback(this, "onSignInError");
	
    
	public PostSignInHandler(AugustService servce_) {
		
		_service = servce_;
	}
	
	
	public void setCurrentActivity(BaseActivity activity) {
		
		_activity = activity;		
	}
	

    public void postSignIn() {
    	
    	//
    	// session discovery only runs while the session counter is still zero
    	//
    	if (App.getApp().getVisibleSessionModel().getCounter() == 0) {
    		
    		App.getApp().getVisibleSessionModel().doSessionDiscovery();
    	}
		_activity.runUIMethod(new Callback(_activity, "updateSignInComplete"));
	}
	
	
	public void setWaitForRequests(boolean waitForRequests) {
		
		_waitForRequests = waitForRequests;
	}
	
	
	public boolean getWaitForRequests() {
		
		return _waitForRequests;
	}
	
	
    @KeepName
    public void onSignInComplete() {
    	
    	if (_service.isUserComplete())
    	{
        	// A complete user with no account loaded is signed out, and postSignIn does not run
        	// afterwards.
        	if (_service.getUserAccount() == null) {
        		
        		// no user account loaded
        		///
    			_service.signOut(_activity);
        	} else {
        		postSignIn();
        	}
    	}
	    // IMPORTANT:
	    // the service is notifying the UI that it has completed its network
	    // validation, so regardless of the outcome, we're going to report
	    // that the time has ended
	    ///
	    Analytics.endTimedEvent(Analytics.Action.TIME_KEYCHAIN_LOAD_NETWORK);
    }
    
    
    /**
     * Order: sign out, report the error on the UI, then return to SplashScreen.
     */
    @KeepName
	public void onSignInError(AugustApi.Response resp_) {
    	
    	_service.signOut(_activity);
    	_activity.runUIMethod(new Callback(_activity, "updateSignInError"));
    	_activity.callActivity(SplashScreen.class, true);
	}


	public Callback getOnSignInComplete() {
		return onSignInComplete;
	}
	
	
	public AugustApi.ApiCallback getOnSignInError() {
		return onSignInError;
	}
}

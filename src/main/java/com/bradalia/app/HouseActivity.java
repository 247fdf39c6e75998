/*
 * Runs the lock control screen for one house and lock, whose ids arrive as intent extras, and
 * slides between lock, activity log, people and settings panes by button or horizontal fling. It
 * wires the lock dial, settings, guestbook, activity log, people and OTA fragments, and pushes the
 * current Bluetooth lock connection into three of them. Once the service connects, it loads house
 * and lock data, checks the user's role and access rules, scans for or revives the lock, and
 * connects only while authorized and in the foreground. Changing pane through updatePane decides
 * whether the lock connection is kept, opened or dropped.
 */
package com.bradalia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalia.ble.BLEDevice;
import com.bradalia.lock.AugustLockComm;
import com.bradalia.lock.AugustLockSettings;
import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustHouse;
import com.bradalia.model.AugustLock;
import com.bradalia.model.AugustRule;
import com.bradalia.ui.AdvSwitch;
import com.bradalia.ui.CustomLayout;
import com.bradalia.ui.fragment.ActivityLogFragment;
import com.bradalia.ui.fragment.GuestbookFragment;
import com.bradalia.ui.fragment.LockDialFragment;
import com.bradalia.ui.fragment.LockSettingsFragment;
import com.bradalia.ui.fragment.OTAFragment;
import com.bradalia.ui.fragment.PeopleFragment;
import com.bradalia.util.Analytics;
import com.bradalia.util.Anim;
import com.bradalia.util.Callback;
import com.bradalia.util.Geom;
import com.bradalia.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.KeepName;

/**
 * This class doubles as the Lock Control page and visual amalgamation of other panels
 */
public class HouseActivity extends LockActivity implements AdapterView.OnItemClickListener, IPowerOff {
	private final static LogUtil LOG = LogUtil.getLogger(HouseActivity.class);
	public static final String INTENT_PARAM_HOUSE_ID = "houseId";
	public static final String INTENT_PARAM_CURRENT_PANEL = "Panel";
	/**
	 * Request code matched in onActivityResult when the auto-unlock screen returns.
	 */
	public static final int AUTO_UNLOCK_RESULT = 3001;

	/**
	 * Tab ids passed to updateActivityTab; they are the same ids its switch matches.
	 */
	final static int TAB_GUESTBOOK = R.id.tab_guestbook;
	final static int TAB_LOG = R.id.tab_activity;

	//panel indexes
	final static int
		LOCK_PANEL_SETTINGS = 0,
		LOCK_PANEL_MAIN = 1;
	/**
	 * LOCK_PANEL_* index _lockPanel, and PANEL_* index _layoutPanel from left to right; the fling
	 * code compares panels with < and >, so the order 0, 1, 2 must hold.
	 */
	final static int
		PANEL_ACTIVITY = 0,
		PANEL_LOCK = 1,
		PANEL_PEOPLE = 2;

	/**
	 * The panes this activity can show
	 */
	public static enum Pane { LOCK, ACTIVITY, GUESTS, SETTINGS, EVERLOCK_SETTINGS };
	public static enum AuthorizationState { UNKNOWN, AUTHORIZED, UNAUTHORIZED }
	/**
	 * Starts UNKNOWN; while UNKNOWN or UNAUTHORIZED, requestConnection and updateLock call
	 * determineAccess, and connectLockImpl connects only once it is AUTHORIZED.
	 */
	AuthorizationState _authorizedState = AuthorizationState.UNKNOWN;

	/**
	 * How far between the Y and X velocities in a fling are relevant
	 * to treat the gesture as up/down (Y), or left/right (X). 
	 */
	static final float FLING_DIRECTION_THRESHOLD_RATIO = 2.5f;

	static final long RESCAN_TIMEOUT = 1000L;
	
	/**
	 * Written only at the end of updatePane; shouldReconnectToLock, onBackPressed and onClickNext
	 * read it to pick their behaviour.
	 */
	Pane _currPane = Pane.LOCK;
	
	//panel containers
	CustomLayout
		_lockPanel, 
		_layoutPanel;
	
	//panel fragments
	LockDialFragment _lockDialFragment;
	LockSettingsFragment _settingsFragment;
	GuestbookFragment _guestbookFragment;
	ActivityLogFragment _activityLogFragment;
	PeopleFragment _peopleFragment;
	OTAFragment _otaFragment;
	
	Callback updateLockView = new Callback(this, "updateLockView");
	Callback onRescan = new Callback(this, "onRescan");
	Callback onDetermineAccessRightsResponse = new Callback(this, "onDetermineAccessRightsResponse", List.class);
    
	String _houseId = null;
	AugustRule _currentRule = null;
	
	Map _cachedLockData;
	AugustHouse _house;
		
	/**
	 * Filled once in onCreate with views tagged "affordance" under _layoutPanel; every ACTION_DOWN
	 * is tested against this list.
	 */
	List<View> _affordances;
	int _currActivityTab = R.id.tab_activity;

	/**
	 * Gates onRescan, so a rescan callback does nothing when this is false.
	 */
	boolean isBluetoothMode = true;
	
	GestureDetector
		_gestureDetectorLeftRight, 
		_gestureDetectorUpDown;
	/**
	 * Set when a down lands in an affordance's swipe band and cleared on ACTION_UP; while null,
	 * move and up events go straight to the normal view dispatch.
	 */
	View _gestureView;
	/**
	 * Scratch buffer reused on each touch for getLocationOnScreen, holding x at index 0 and y at
	 * index 1.
	 */
	int[] _locationScreen = new int[2];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.house);

		_lockPanel = (CustomLayout) findViewById(R.id.lock_layout);
		// The lock panel always opens on its main panel; settings slide in from
		// LOCK_PANEL_SETTINGS later.
		_lockPanel.applyFlexLayout(LOCK_PANEL_MAIN);

		_layoutPanel = (CustomLayout) findViewById(R.id.panel_layout);
		
		if (hasIntents()) {
		    Intent intent = getIntent();
		    // Without a Panel extra the layout panel shows index 1, the lock panel of
		    // _layoutPanel.
		    Integer panel = intent.getExtras().getInt(INTENT_PARAM_CURRENT_PANEL, LOCK_PANEL_MAIN); 
			_layoutPanel.applyFlexLayout(panel);
			// The house and lock ids come only from the extras; without intents _houseId stays
			// null and the later lookups in onServiceConnected fail into its recovery path.
			_houseId = (String)getIntent().getExtras().get(INTENT_PARAM_HOUSE_ID);
			_lockId = (String)getIntent().getExtras().get("lockId");
		}
		
		Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_SCAN);
		Analytics.beginTimedEvent(Analytics.Action.TIME_LOCK_USER);

		//set up gesture tracking
		_gestureDetectorLeftRight = new GestureDetector(this, new GestureListener(true));
		_gestureDetectorUpDown = new GestureDetector(this, new GestureListener(false));
		// Must run after setContentView and the _layoutPanel lookup, since it searches that view
		// tree.
		_affordances = findViewsByTag(_layoutPanel, "affordance");

		// grab panel fragments
		_lockDialFragment = (LockDialFragment)getFragmentManager().findFragmentById(R.id.lock_dial_fragment);
		// getCurrentLock() may still be null here; the setCurrentLock override later hands the
		// found lock to the dial, settings and OTA fragments.
		_lockDialFragment.lockId = _lockId;
		_lockDialFragment.bluetoothLockComm = getCurrentLock();
		_settingsFragment = (LockSettingsFragment)getFragmentManager().findFragmentById(R.id.lock_settings_fragment);
		_settingsFragment.houseId = _houseId;
		_settingsFragment.bluetoothLockComm = getCurrentLock();
		_guestbookFragment = (GuestbookFragment)getFragmentManager().findFragmentById(R.id.guestbook_fragment);
		_guestbookFragment.houseId = _houseId;
		_activityLogFragment = (ActivityLogFragment)getFragmentManager().findFragmentById(R.id.activityLog_fragment);
		_activityLogFragment.lockId = _lockId;
		_peopleFragment = (PeopleFragment)getFragmentManager().findFragmentById(R.id.people_fragment);
		_peopleFragment.lockId = _lockId;
		_otaFragment = (OTAFragment)getFragmentManager().findFragmentById(R.id.ota_fragment);
		_otaFragment.bluetoothLockComm = getCurrentLock();

		// Needs the fragments looked up above, because updateActivityTab shows and hides their
		// views.
		updateActivityTab(_currActivityTab);
		
        init();

		DebugSettings ds = App.getSettings().loadDebugSettings();
		// The auto-unlock debug control is shown only when the stored debug settings enable it.
		if (ds.enableAutoUnlockDebug) {
			findViewById(R.id.autounlockDebug).setVisibility(View.VISIBLE);
		
		}
	}
	public LockSettingsFragment getLockSettingsFragment(){
		return _settingsFragment;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch is handled by an affordance's children first, then by the horizontal swipe
		// detector inside an affordance's band, and otherwise by normal dispatch.
		boolean bRetval = false;
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			//pass on the event to the child views of a touched affordance
			
			//handle left and right on the affordances
			for (View v : _affordances) {
				// First pass: a down inside an affordance's own bounds goes to normal dispatch so
				// its child views can take it.
				if (Geom.withinView(v, (int)ev.getX(), (int)ev.getY())) {
					bRetval = super.dispatchTouchEvent(ev);
					break;
				}
			}
			
			//if no child handled the event, detect our own left and right actions
			if (!bRetval) {
				for (View v : _affordances) {
					//calculate the rectangle around the affordance
					v.getLocationOnScreen(_locationScreen);
					// Centres a band half the panel height tall on the affordance: with y 400,
					// height 100 and a panel 800 high, top is 400 + (100 - 400) / 2 = 250, so the
					// band covers 250 to 650 around centre 450.
					int top = _locationScreen[1] + ((v.getHeight()-(_layoutPanel.getHeight()/2))/2);
					
					//if within boundaries of panel
					if (Geom.withinRect(_locationScreen[0], top, (v.getWidth()*2), (_layoutPanel.getHeight()/2), (int)ev.getX(), (int)ev.getY())) {
						// The band is twice the affordance's width; claiming the down here makes
						// later events of this gesture go to the left-right detector.
						bRetval = true;
						_gestureDetectorLeftRight.onTouchEvent(ev);
						_gestureView = v;
						break;
					}
				}
			}
		}
		else if (_gestureView != null) {
			// _gestureView is only ever set from _affordances, so continuing events reach the
			// left-right detector.
			if (_affordances.indexOf(_gestureView) != -1) {
				bRetval = _gestureDetectorLeftRight.onTouchEvent(ev);
			}
			else {
				bRetval = _gestureDetectorUpDown.onTouchEvent(ev);
			}
			// Ends the gesture so the next events fall back to normal dispatch until a new down is
			// claimed.
			if (ev.getAction() == MotionEvent.ACTION_UP) _gestureView = null;
		}
		
		if (!bRetval) {
			bRetval = super.dispatchTouchEvent(ev);
		}
		
		return bRetval;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any lock connection when the screen is destroyed; prepareLockConnection(false)
		// disconnects only if a current lock exists.
		prepareLockConnection(false);
	}
	
	@Override
	public void onScreenOff(boolean isScreenOff) {
		// Screen off pauses and screen on resumes, using the paused flag to avoid pausing or
		// resuming twice.
		if (!paused && isScreenOff) {
			this.onPause();
		}
		else if (paused && !isScreenOff) {
			this.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The connection is dropped on pause unless isDontDisconnect() asks to keep it.
		if (!isDontDisconnect()) {
			prepareLockConnection(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Nothing is reloaded or reconnected if the lock id no longer resolves to a known lock.
		if (AugustLock.find(_lockId) != null) {
			if (_service != null) {
				// With the service already bound, onServiceConnected is run again so house, role
				// and lock views refresh on each resume.
				onServiceConnected();
			}
	
			if (getCurrentLock() != null) {
				// Reconnects only on the lock and settings panes; on the activity or people pane
				// the lock is disconnected instead.
				prepareLockConnection(shouldReconnectToLock());
			}
		}
	}
	
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		try {
			//show them how to operate the house activity (aka the lock page)
			boolean coachMarksShownOnLockPage = App.getSettings().getStoredBooleanValue("COACH_MARKS_houseActivity_lockPage", false);
			if (!coachMarksShownOnLockPage) {
				LOG.info("Showing coach marks for how to operate the HouseActivity");
				View coachView = findViewById(R.id.coach_marks_layout);
				coachView.setVisibility(View.VISIBLE);
				App.getSettings().setStoredBooleanValue("COACH_MARKS_houseActivity_lockPage", true);//user saw coach marks
	
				// if the user isn't the manager, hide invite text and arrow,
				// and change the first line of guestbook coach text
				if(!isCurrentUserManager()) {
					findViewById(R.id.coach_invite_text).setVisibility(View.GONE);
					findViewById(R.id.coach_invite_arrow).setVisibility(View.GONE);
					TextView guest_text = ((TextView)findViewById(R.id.coach_guestbook_text));
					guest_text.setText(R.string.LOCK_how_to_view_guestbook_as_guest);
				}
			}
	
			LOG.debug("HouseID: " + _houseId);
	
			_house = getService().getUserHouseById(_houseId);
			// Missing house or lock data is thrown so the catch below clears the caches and
			// restarts from the splash screen.
			if (_house==null || AugustLock.find(_lockId) == null) throw new IllegalStateException("House activity lock data was invalid.");
	
			updateLock();
					
			//set the house name
			TextView houseName = (TextView)findViewById(R.id.houseName);
			houseName.setText((String)_house.get("HouseName"));
			
			//set the house image
			View vFormTop = findViewById(R.id.form_top);
			ImageView houseImage = (ImageView)vFormTop.findViewById(R.id.imageView);			
			prepareImage(houseImage, _house, R.drawable.house_default);
			
			//set settings based on current user type
			final String userType = getUserRole();
			if (userType==null) throw new IllegalStateException("NO USER ROLE FOUND IN Lock");
			
			// Only the "superuser" role keeps the lock control view and loads lock settings and
			// OTA progress; every other role has it hidden.
			if (!userType.equals("superuser")) {  //disable settings as appropriate to user access
				findViewById(R.id.lockControl).setVisibility(View.GONE);
			}
			else {
				_settingsFragment.lockId = AugustLock.find(_lockId).getId();
				_settingsFragment.loadLockSettings();
				_otaFragment.lockId = AugustLock.find(_lockId).getId();
				updateOtaFragment();
			}
			
			_peopleFragment.setUserType(currentUserType());
			// Started on the people panel (Panel=2, as the invite screens go back up): that pane is
			// the current one, and its list is loaded as when it is opened by hand.
			if (getCurrentLayoutPanel() == PANEL_PEOPLE && !_peopleFragment.hasData()) {
				updatePane(Pane.GUESTS);
				_peopleFragment.fetchLockGuests(true);
			}
			
			//start scanning if there is no current lock yet
			if (getCurrentLock() == null && App.getApp().isAppInForground()) startScan();

			// The dial gets the lock id last, after updateLock may have set or revived the current
			// lock.
			_lockDialFragment.lockId = AugustLock.find(_lockId).getId();
			_lockDialFragment.updateLockView();

		} catch (IllegalStateException e) {
			LOG.error("Error inside onServiceConnected.  Refreshing lock and house data: ",e);
			// Clearing the cached data first makes the splash screen reload houses and locks from
			// scratch.
			_service.clearCachedLockAndHouseData();
			
			//return to the Splash Screen to force a fresh load of house and lock data
			this.callActivityAndClearStack(SplashScreen.class);
		}
	}

	public void updateOtaFragment() {
		if(_otaFragment != null){
			_otaFragment.updateProgress();
		}
	}

	/**
	 * Reads "UserType" from the lock record; callers treat a null result as no role.
	 */
	String getUserRole() {
		return (String)AugustLock.find(_lockId).get("UserType");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case AUTO_UNLOCK_RESULT:
				AdvSwitch switchView = (AdvSwitch) findViewById(R.id.useAutoUnlock);

				// Set it to off first
				switchView.setValue(false);
				if (resultCode == RESULT_OK) {
					// Set the switch on and apply the setting
					switchView.setValue(true);
					// The switch is forced off first, so a cancelled or failed result leaves
					// auto-unlock off; only RESULT_OK turns it on and applies it.
					_settingsFragment.handleAutoUnlockSetting(switchView);
				}
				break;
		}
	}
	
	public String currentUserType(){
		return getUserRole();
	}
	public boolean isCurrentUserOwner() {
		String type = currentUserType();
		// A user with no role is neither owner nor manager.
		return type!=null? AugustGuest.isOwnerType(type) :false;
	}
	public boolean isCurrentUserManager(){
		String type = currentUserType();
		return type!=null? AugustGuest.canAddGuest(type) :false;
	}
	public AuthorizationState getAuthorizationState() {
		return _authorizedState;
	}
	
	public AugustRule getCurrentRule() {
		return _currentRule;
	}
	
	/**
	 * Short.decode accepts decimal, 0x or # hex and leading-zero octal, so "0x10" gives 16; text
	 * such as "abc" or an out-of-range "40000" throws and def is returned.
	 */
	public short decodeShortFromText(int id, short def) {
		String s = ((EditText)findViewById(id)).getText().toString();
		
		short v = def;
		try {
			v = Short.decode(s);
		} catch (Exception e) {
			//getting here because format is not a proper number
		}
		
		return v;
	}
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Geom.toggleVisibility(parent);
	}
	
	public void updateActivityTab(int activityTab) {
		_currActivityTab = activityTab;
		
		// Shows one of the two fragments, marks the matching icon selected and fades the shown
		// view in over 300 ms; an unknown id changes only _currActivityTab.
		switch (activityTab) {
		case R.id.tab_activity:
			((TextView)findViewById(R.id.activityTabName)).setText(getString(R.string.ACTIVITY));
			findViewById(R.id.icon_activity).setSelected(true);
			findViewById(R.id.icon_guestbook).setSelected(false);
			_activityLogFragment.getView().setVisibility(View.VISIBLE);
			_guestbookFragment.getView().setVisibility(View.GONE);
		
			_activityLogFragment.getView().clearAnimation();
			_activityLogFragment.getView().setAnimation(Anim.getFadeIn(300L));
			break;
			
		case R.id.tab_guestbook:
			((TextView)findViewById(R.id.activityTabName)).setText(getString(R.string.GUESTBOOK));
			findViewById(R.id.icon_activity).setSelected(false);
			findViewById(R.id.icon_guestbook).setSelected(true);
			_activityLogFragment.getView().setVisibility(View.GONE);
			_guestbookFragment.getView().setVisibility(View.VISIBLE);
	
			_guestbookFragment.getView().clearAnimation();
			_guestbookFragment.getView().setAnimation(Anim.getFadeIn(300L));

			// The guestbook is fetched only the first time it is shown with no data.
			if (!_guestbookFragment.hasData()) {
				_guestbookFragment.fetchGuestbook(true);
			}
			break;
		}
	}
	
	public void onClickActivityTab(View v) {
		LOG.info("User clicked Activity Tab");
		// The activity icon maps to the log tab; any other clicked view maps to the guestbook tab.
		updateActivityTab(v.getId() == R.id.icon_activity ? TAB_LOG : TAB_GUESTBOOK);
	}

	@Override
	public void onClickBack(View v) {
		LOG.info("User clicked 'back' button");
		Map params = new HashMap();

		// As the task root there is no screen to go back to, so a house with more than one lock
		// goes to the lock picker for that house and otherwise to the keychain.
		if (isTaskRoot()) {
			if (getService().getUserLocksByHouseId(_houseId).size() > 1) {
				params.put(INTENT_PARAM_HOUSE_ID, _houseId);
				this.callActivityWithParams(LockPickerActivity.class, true, params);
			}
			else {
				callActivity(KeychainActivity.class, true);
			}
		}
		else {
			super.onClickBack(v);
		}
	}

	public void onClickSendAutoUnlockLogs(View v) {
		// Zips the logs into the external cache and sends them as a file attachment, with app
		// version, device maker, model and OS release in the body, through a chooser.
		File zippedLogs = LogUtil.getZippedLogs(App.getApp().getExternalCacheDir(), null);

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/html");
		String[] recipients = new String[]{"autounlock@vendor.example"};
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Acme Android Autounlock log files");
		intent.putExtra(Intent.EXTRA_TEXT, String.format("Acme App version: " + App.getApp().getAppVersion() + "\nPhone: " + Build.MANUFACTURER + " - " + Build.MODEL + "\nAndroid OS version: " + Build.VERSION.RELEASE));

		Uri bugreporturi =  Uri.parse("file://"+zippedLogs.getAbsolutePath());
		intent.putExtra(Intent.EXTRA_STREAM, bugreporturi);

		startActivity(Intent.createChooser(intent, "Send Email"));
	}

	@Override
	public void onConnectTimeout(AugustLockComm device) {
		super.onConnectTimeout(device);
		// After a connect timeout, a lock that is still current is retried through the normal
		// authorization checks.
		if (getCurrentLock() != null) requestConnection();
	}
	
	@Override
	public void onScanTimeout() {
		super.onScanTimeout();
	}

	@KeepName //due to usage in reflected Callback
	public void onRescan() {
		//rescan for locks while in bluetooth mode
		if(!this.isDestroyed() && isBluetoothMode()){
			LOG.debug("Beginning rescan...");
			startScan();
		}
	}
	
	public void determineAccess() {
		final String userType = getUserRole();
		// A lock with no role fails here the same way as in onServiceConnected.
		if (userType==null) throw new IllegalStateException("NO USER ROLE FOUND IN Lock");
		
		//always determine rights for a limited access user
		if (AugustGuest.isLimitedType(userType)) {
			getService().determineAccessRights(_lockId, onDetermineAccessRightsResponse);
		}
		//other users don't have limits
		else {
			//determine features from Lock instead
			App.getApi().getLockInfo(_lockId, onLockInfoResponse).continueOnFailure = isOfflineKeyAvailable();

			// Users without limits are authorized at once, without waiting for the lock info
			// reply, so connectLock can proceed.
			_authorizedState = AuthorizationState.AUTHORIZED;
		}
	}
	
	public void connectLock() {
		connectLockImpl(true);
	}
	protected void connectLockImpl(boolean bExtras) {
		// Connects only when authorized, a lock was found and the app is in the foreground;
		// otherwise the call does nothing.
		if (_authorizedState == AuthorizationState.AUTHORIZED && getCurrentLock() != null && App.getApp().isAppInForground()) {
            initCurrentLock(getCurrentLock(), AugustLockComm.ConnectionStrategy.CONNECTION_COMPLEX);
            connectToLockAndRequestStatus(true);
		}
	}
	
	@Override
	public void onScanResult(AugustLockComm device) {
		// A scan result is handled the same way as a status update.
		onUpdateLockStatus(device);
	}
	
	@Override
	public void onUpdateLockStatus(AugustLockComm comm) {
		// Ignores updates for other locks: only a comm whose name equals _lockId is handled, and a
		// null comm is skipped.
		if ((comm!= null) ? _lockId.equals(comm.getName()):false) {
			
			if (comm.isAvailable()) {
				//We think we should reconnect if we're in the lock page, or in the settings page.
				boolean bShouldReconnect = shouldReconnectToLock();
				
				//set current lock
				if (getCurrentLock() == null) {
					LOG.debug("onUpdateLockStatus(): the lock for this house was found - " + comm.getName() + ", bShouldReconnect = " + bShouldReconnect + ", currpane = " + _currPane);
					// The first available matching lock becomes current and is pushed to the
					// fragments through setCurrentLock.
					setCurrentLock(comm);
					updateOtaFragment();
				}
				
				//reconnect if possible
	        	if (comm.isAvailableAndNotInUse()) {
					// The scan is stopped once the wanted lock is usable, before connecting.
					if (getService().getLockManager().isScanning()) {
						stopScan();
					}
					
					// No new connection is set up while one is already in progress.
					if (!isActivelyConnectingToLock()) {
						updateLock();
						
						prepareLockConnection(bShouldReconnect);
	
						Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_SCAN);
					}
				}
		    }
			
			LOG.debug("onUpdateLockStatus(): Device state (" + comm.getName() + ") = " + (comm.getDeviceState() != null ? comm.getDeviceState().name() : " Device State is null"));

			// The view is refreshed for every update of this lock, available or not.
			runUIMethod(updateLockView);
		}
	}
	
	protected boolean shouldReconnectToLock() {
		// Lock and both settings panes need the lock connected; activity and people panes do not.
		return (_currPane == Pane.LOCK || _currPane == Pane.SETTINGS || _currPane == Pane.EVERLOCK_SETTINGS);
	}

	private void requestConnection() {
		AugustLockComm lock = getCurrentLock();
		// Only an available lock not in use is connected; otherwise the request is dropped.
		if(lock != null && lock.isAvailableAndNotInUse()){
			//before connecting, determine if user has expired
			if (_authorizedState == AuthorizationState.UNAUTHORIZED || _authorizedState == AuthorizationState.UNKNOWN || (lock != null && lock.getState() == AugustLockComm.State.UNAUTHORIZED_ERROR)) {
				determineAccess();
			}
			else {
				connectLock();
			}
		}
	}
	
	/**
	 * Connects or disconnects the current lock, then always refreshes the lock view, even when
	 * there is no lock.
	 */
	public void prepareLockConnection(boolean connect) {
		AugustLockComm currentLock = getCurrentLock();
		if (currentLock != null) {
			if (connect) {
				requestConnection();
			}
			else {
				disconnect();
			}
		}
		
		runUIMethod(updateLockView);
	}
	
	/**
	 * the callback that loads the screen info into the session
	 */
	@KeepName //due to usage in reflected Callback
	public void updateLockView() {
		// A queued refresh can run after destroy, so it is skipped then.
		if (!this.isDestroyed()) {
			_lockDialFragment.updateLockView();
			_settingsFragment.loadLockSettings();
			updateOtaFragment();
		}
	}
	
	public int getCurrentLayoutPanel() { return _layoutPanel.getCurrentPanel(); }
	public int getCurrentLockPanel() { return _lockPanel.getCurrentPanel(); }
	
	public void updateLock() {
		// Stores the last house and lock ids before reading the lock's settings.
		_service.setLastHouseAndLockIds(_houseId, _lockId);
		//make sure the current lock is configured properly for connecting
		//fetch lock info
		AugustLockSettings lockSettings =  _service.getLockManager().getLockSettings(_lockId);

		//determine offline key availability and set current lock
		String offlineKey = lockSettings.offlineKey;
		String macAddr = lockSettings.macAddress;
		AugustLockComm lock = getCurrentLock();
		// With an offline key and MAC address stored, the lock is taken from the lock manager
		// without scanning, its BLE device is marked available and disconnected, and it connects
		// as authorized without asking the server.
		if(lock == null && offlineKey !=null && macAddr!=null){
			setCurrentLock(_service.getLockManager().getLockById(_lockId));
			LOG.debug("Current lock {} deserialized. MAC {}. offline keys available",_lockId,lockSettings.macAddress);
			BLEDevice bled = _service.getLockManager()._bleComm.findBLEDDeviceByLockId(_lockId);
			bled.setScanState(BLEDevice.BLEDeviceScanState.AVAILABLE);
			bled.setState(BLEDevice.BLEDeviceState.DISCONNECTED);
			_authorizedState = AuthorizationState.AUTHORIZED;
			prepareLockConnection(true);
			
		}else{

			// Otherwise a missing lock starts a scan, and access is checked again if not yet
			// authorized or the lock reported an authorization error.
			if (lock == null) startScan();
			
			//ensure access rights are up to date
			if (_authorizedState == AuthorizationState.UNAUTHORIZED || _authorizedState == AuthorizationState.UNKNOWN || (lock != null && lock.getState() == AugustLockComm.State.UNAUTHORIZED_ERROR)) {
				determineAccess();
			}
		}
	}

	@Override
	public void onUpdateLocks() {
		AugustLockComm lock = getCurrentLock();
		// Refreshes only when a current lock is available.
		if (lock != null && lock.isAvailable()) runUIMethod(updateLockView);
	}

	public void hideShowNavButtons(boolean show) {
		findViewById(R.id.navToLockFromLog).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.navToLockFromPeople).setVisibility(show ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.navToLog).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.navToPeople).setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		// Back on a side pane closes that pane; only on the lock pane does it leave the activity.
		switch (_currPane) {
		case LOCK:
			super.onBackPressed();
			break;
			
		case SETTINGS:
			_settingsFragment.onClickSettingsClose(null);
			break;

		case ACTIVITY:
			onClickHideActivity(null);
			break;

		case GUESTS:
			onClickHidePeople(null);
			break;

		case EVERLOCK_SETTINGS:
			_settingsFragment.onClickHideEverlockSettings(null);
			break;
		}
	}
	
	public void onClickSettingsOpen(View v) {
		//prepare screen to transition
		enableContent(false);
		hideShowNavButtons(false);
		//slide the entire panel
		transitionId = R.anim.slide_preferences_down;
		// transitionId tells onAnimationStart which way the settings slide, so it hides the lock
		// control on the way down.
		transition = _lockPanel.applyFlexAnimation(LOCK_PANEL_SETTINGS, this);
		_lockPanel.startAnimation(transition);
		
		updatePane(Pane.SETTINGS);
	}

	@Override
	public void onUpdateNext() { /** not used **/ }
	@Override
	public void updateNextButton() { /** not used **/ }
	@Override
	public void onClickNext(View v) {
		//in the settings pane, save the edited lock name
		switch (_currPane) {
		// Only the settings pane saves the edited lock name here; the other panes ignore Next.
		case SETTINGS:
			_settingsFragment.onUpdateLockName(false);
			dismissKeyboard();
			break;
		}
	}

	
	public void updatePane(Pane pane) {
		// The first switch asks whether the pane being left already kept the lock connected; the
		// second uses that to connect or disconnect for the new pane.
		boolean needsStayConnected = false;
		
		switch (_currPane) {
		case LOCK:
			// Leaving the lock pane counts as connected only in Bluetooth operation mode.
			needsStayConnected = _lockDialFragment.operationMode() == LockDialFragment.OperationMode.BLUETOOTH;
			_lockDialFragment.setIsActivePane(false);
			break;			
		case ACTIVITY:
			needsStayConnected = false;
			break;
		case GUESTS:
			needsStayConnected = false;
			break;
		case SETTINGS:
		case EVERLOCK_SETTINGS:
			needsStayConnected = true;
			break;
		default:
			LOG.error("Unrecognized pane {} inside updatePane",pane);
			break;
		}
		
		switch (pane) {
		case LOCK:
			_lockDialFragment.setIsActivePane(true);
			break;
		case SETTINGS:
			TextView wifiSettingsLabel = (TextView)findViewById(R.id.wifi_settings_label);
			
			//Set the text on the "wifi settings" button depending on if the lock currently is associated with a bridge.
			AugustLock lock = AugustLock.find(_lockId);
			if (lock != null) {
				if (lock.bridgeId() == null ) {
					wifiSettingsLabel.setText(R.string.LOCK_SETTINGS_wifi_add);
				}
				else {
					wifiSettingsLabel.setText(R.string.LOCK_SETTINGS_wifi_settings);
				}
			}
			// Entering settings requests a connection only if the previous pane did not keep one:
			// lock in Bluetooth mode to settings needs none.
			if (!needsStayConnected) {
				requestConnection();
			}
			break;
		case ACTIVITY:
			updateActivityTab(_currActivityTab);
			// Moving from a connected pane to the activity pane disconnects; from the people pane
			// nothing changes.
			if (needsStayConnected) {
				disconnect();
			}
			break;
		case GUESTS:
			if (needsStayConnected) {
				disconnect();
			}
			break;
		case EVERLOCK_SETTINGS:
			if (!needsStayConnected) {
				requestConnection();
			}
			break;
		default:
			LOG.warn("Unrecognized pane {} inside updatePane",pane);
			break;
		}
		
		// Assigned last because the first switch must read the pane being left.
		_currPane = pane; 
	}
	
	public void onClickShowActivity(View v) {		
		LOG.info("User clicked 'Show Activity'");
		enableContent(false);
		hideShowNavButtons(false);

		CustomLayout c = (CustomLayout)findViewById(R.id.panel_layout);
		transition = c.applyFlexAnimation(PANEL_ACTIVITY, this);
		c.startAnimation(transition);
		
		// The log is refetched every time the activity pane opens.
		updatePane(Pane.ACTIVITY);
		
		//make sure log is showing most recent data
		_activityLogFragment.fetchLockLog(true);
		}
	
	public void onClickHideActivity(View v) {		
		LOG.info("User clicked 'Hide Activty'");		
		enableContent(false);
		hideShowNavButtons(false);

		CustomLayout c = (CustomLayout)findViewById(R.id.panel_layout);
		// Slides back to the lock panel, and updatePane may reconnect from here.
		transition = c.applyFlexAnimation(PANEL_LOCK, this);
		c.startAnimation(transition);
		
		updatePane(Pane.LOCK);
	}
	
	public void onClickShowPeople(View v) {
		LOG.info("User clicked 'Show People'");
		enableContent(false);
		hideShowNavButtons(false);

		// Slides to the people panel; the guest list is fetched only if empty.
		transition = _layoutPanel.applyFlexAnimation(PANEL_PEOPLE, this);
		_layoutPanel.startAnimation(transition);
		
		updatePane(Pane.GUESTS);
	
		//if no data yet, fetch now
		if (!_peopleFragment.hasData()) {
			_peopleFragment.fetchLockGuests(true);
		}
	}
	
	public void onClickHidePeople(View v) {
		LOG.info("User clicked 'Hide People'");		
		enableContent(false);
		hideShowNavButtons(false);

		transition = _layoutPanel.applyFlexAnimation(PANEL_LOCK, this);
		_layoutPanel.startAnimation(transition);
		
		updatePane(Pane.LOCK);
	}
	
	/**
	 * closes the settings view after a lock name change
	 */
	public void onUpdateSettingsClose() {
		enableContent(false);

		// Opposite of onClickSettingsOpen: slides the lock panel back to main and shows the lock
		// control at animation start.
		transitionId = R.anim.slide_preferences_up;
		transition = _lockPanel.applyFlexAnimation(LOCK_PANEL_MAIN, this);
		_lockPanel.startAnimation(transition);
		
		updatePane(Pane.LOCK);
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		super.onAnimationStart(animation);
		// Only the tracked pane transition affects lock control visibility; other animations are
		// ignored.
		if (animation == transition) {
			switch (transitionId) {
				case R.anim.slide_preferences_down:
					findViewById(R.id.lockControl).setVisibility(View.INVISIBLE);
					break;
				
				case R.anim.slide_preferences_up:
					findViewById(R.id.lockControl).setVisibility(View.VISIBLE);
					break;
					
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		super.onAnimationEnd(animation);
		if (animation == transition) {
			// Content input is re-enabled after each pane transition, and nav buttons return
			// except on the settings panel.
			enableContent(true);
			if (_lockPanel.getCurrentPanel() != LOCK_PANEL_SETTINGS) hideShowNavButtons(true);
		}
	}

	@KeepName //due to usage in reflected Callback
	public void onDetermineAccessRightsResponse(List<AugustRule> rules) {
		// A null rule list clears the current rule and leaves the authorization state unchanged.
		_currentRule = null;
		
		AugustLockComm currLock = getCurrentLock(); 
		if (rules != null) {
			boolean bValid = false;
			
			//handle multiple rules, keeping the one with the earliest start time
			
			for (AugustRule r : rules) {
				// Authorization needs just one valid rule among all returned.
				bValid |= r.isValid();
				// Keeps the rule with the earliest start: starts of 5000 and 2000 ms keep the 2000
				// one, whatever its validity.
				if (_currentRule == null || (r.getRuleStartTime().getTimeInMillis() < _currentRule.getRuleStartTime().getTimeInMillis())) {
					_currentRule = r;
				}
			}
						
			// Valid rules authorize and connect; otherwise the lock is marked unauthorized and the
			// view refreshed.
			if (bValid) {
				//handle a valid response
				_authorizedState = AuthorizationState.AUTHORIZED;
				connectLock();
			}
			else {
				//handle an expired response coming back
				_authorizedState = AuthorizationState.UNAUTHORIZED;
				if (currLock != null) currLock.setState(AugustLockComm.State.UNAUTHORIZED);
				runUIMethod(updateLockView);
			}
		}
	}

	public boolean isBluetoothMode() {
		return isBluetoothMode;
	}

	public void setBluetoothMode(boolean isBluetoothMode) {
		this.isBluetoothMode = isBluetoothMode;
	}

	public Pane getCurrPane() {
		return _currPane;
	}
	@Override
	protected void setCurrentLock(AugustLockComm comm) {
		super.setCurrentLock(comm);
		// Keeps the settings, dial and OTA fragments using the same lock as the activity.
		_settingsFragment.bluetoothLockComm = comm;
		_lockDialFragment.bluetoothLockComm = comm;
		_otaFragment.bluetoothLockComm = comm;
	}

	/**
	 * bXaxis picks the axis this listener reacts to: true for left-right, false for up-down.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		boolean bXaxis;
		
		public GestureListener(boolean bXaxis_) {
			bXaxis = bXaxis_;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down lets GestureDetector keep tracking, so onFling can fire.
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			//only allow very "horizontal" fling movement
			float threshold = bXaxis ? velocityX/velocityY : velocityY/velocityX;
			float velocityMajor = bXaxis ? velocityX : velocityY;
			if (Math.abs(threshold) > FLING_DIRECTION_THRESHOLD_RATIO) {
				LOG.info("User performed a swipe/fling. velocity = ({}, {})", velocityX, velocityY);
				
				int panel = bXaxis ? getCurrentLayoutPanel() : getCurrentLockPanel();
				
				//fling right
				if (velocityMajor > 0 && panel > PANEL_ACTIVITY) {
					if (bXaxis) {
						if (panel == PANEL_LOCK) onClickShowActivity(_gestureView);
						else if (panel == PANEL_PEOPLE) onClickHidePeople(_gestureView);						
					}
				}
				//fling left
				else if (velocityMajor < 0 && panel < PANEL_PEOPLE) {
					if (bXaxis) {
						if (panel == PANEL_LOCK) onClickShowPeople(_gestureView);
						else if (panel == PANEL_ACTIVITY) onClickHideActivity(_gestureView);
					}
				}
			}
			// The fling is always reported as consumed, even when no pane change happens.
			return true;
		}
	}
}

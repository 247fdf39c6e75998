/*
 * Sends usage events, performance timings and screen views to Google Analytics through one static
 * EasyTracker, which init must set first. Timed measurements take two calls: beginTimedEvent
 * stores a start Date per Action in _eventStartTimes, and endTimedEvent removes it, computes the
 * elapsed milliseconds and sends a timing hit. That hit is tagged "timeout" or "none" depending on
 * the Action's threshold. Plain and value events come from the Action's category and name. The
 * event, lifecycle and screen methods quietly do nothing while the tracker is still null, but
 * endTimedEvent expects init to have run.
 */
package com.bradalia.util;

import android.app.Activity;
import android.content.Context;

import com.bradalia.api.AugustApi;
import com.bradalia.app.App;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Analytics {
	private static final LogUtil	LOG					= LogUtil.getLogger(Analytics.class);
	/**
	 * Sent as the Google Analytics event category by logValueEvent for the COUNT_ constants.
	 */
	private static final String		CATEGORY_COUNT		= "counts";
	/**
	 * Event category for the VALUE_ constants, whose numbers go in the event's value field.
	 */
	private static final String		CATEGORY_VALUES		= "values";
	private static final long		MAX_TIME_SPLASH_SCREEN = 5000;	// msec
	private static final long		MAX_TIME_LOCK_SCAN = 30000;	// msec
	private static final long		MAX_TIME_LOCK_CONNECTION = 20000;	// msec
	/**
	 * Threshold for the user-click timings TIME_KEYCHAIN_HOUSE_CLICK and TIME_LOCK_CLICK.
	 */
	private static final long		MAX_TIME_LOCK_CLICK = 5000;	// msec
	
	private static final long		MAX_TIME_LOCK_USER 	= 30000;		// msec
	private static final long		MAX_TIME_OPERATE_USER = 60000;
	
	/**
	 * Stays null until init runs; most senders below check for null before using it.
	 */
	static EasyTracker				_easyTracker;
	
	@SuppressWarnings("unused")
	static AugustApi				_augustApi;
	
	/**
	 * Each constant's name() is what reaches Google Analytics, as the timing variable or the event
	 * action; the description text is not sent by any method here.
	 */
	public enum Action { 
		BLE_BEGIN_SCAN("Bluetooth: Begin Scan"),
		BLE_END_SCAN("Bluetooth: End Scan"), 
		
		BLE_START_APP("Open app"), 
		BLE_MAIN_ACTIVITY("Show keychain"), 
		
		BLE_OPERATION("BLE Operation"),
		BLE_OPERATION_ERROR("BLE Operation Error"),
		
		LOCK_ACTION_OPEN("Open lock"),
		LOCK_ACTION_CLOSE("Close lock"),
		
		/**
		 * A timeout of 0 turns off the threshold check in endTimedEvent, so this timing is always
		 * tagged "none".
		 */
		TIME_SPLASH_SCREEN("Time between app is first opened and splash screen is dismissed.", null, "openApp", null, 0),
		TIME_KEYCHAIN_LOAD_NETWORK("Total network time of all requests during the splash screen process.", null, null, "keychainLoadComplete", 0),
		
		TIME_KEYCHAIN_HOUSE_CLICK("The user time to click on a house in the keychain.", null, null, "userHouseClick", MAX_TIME_LOCK_CLICK),
		
		/**
		 * With a 30000 ms threshold, a scan lasting 31000 ms is logged as a warning and tagged
		 * "timeout"; one lasting 30000 ms is not.
		 */
		TIME_LOCK_SCAN("Time between lock screen is first shown and the lock scan is complete after finding the lock.", null, "startScan", "discoverPeripheral", MAX_TIME_LOCK_SCAN),

		TIME_LOCK_NETWORK("Total network time involved to determine if a user has access to the lock.", null, "getLockData", "receivedLockData", MAX_TIME_LOCK_CONNECTION),
		
		TIME_LOCK_CONNECTION("Time between first connection attempt until a secure connection is actually established (with error reconnections).", null, null, null, MAX_TIME_LOCK_CONNECTION),
		TIME_LOCK_CONNECTION_BLE_CONNECTION("Total network time involved during the connection phase, part 1.", null, "bleConnection", "bleConnectionComplete", MAX_TIME_LOCK_CONNECTION),
		TIME_LOCK_CONNECTION_DISCOVER_SERVICES("Total network time involved during the connection phase, part 1.", null, "discoverService", "discoverServiceComplete", MAX_TIME_LOCK_CONNECTION),
		TIME_LOCK_CONNECTION_DISCOVER_CHARACTERISTICS("Total network time involved during the connection phase, part 1.", null, "discoverCharacteristics", "discoverCharacteristicsComplete", MAX_TIME_LOCK_CONNECTION),
		TIME_LOCK_CONNECTION_NETWORK_1("Total network time involved during the connection phase, part 1.", null, "getInitiateComm", "receivedInitiateCommPacket", MAX_TIME_LOCK_CONNECTION),
		TIME_LOCK_CONNECTION_COMM_1("Total network time involved during the connection phase, part 1.", null, "writeMobileKeys", "mobileKeysResponse", MAX_TIME_LOCK_CONNECTION),
		TIME_LOCK_CONNECTION_NETWORK_2("Total network time involved during the connection phase, part 2.", null, "getLockRands", "receivedLockRands", MAX_TIME_LOCK_CONNECTION),
		TIME_LOCK_CONNECTION_COMM_2("Total network time involved during the connection phase, part 2.", null, "writeInitiateCommPacket", "initiateCommResponse", MAX_TIME_LOCK_CONNECTION),
		
		TIME_LOCK_STATE("Time between connection established, sending lock status request and displaying lock status.", null, null, null, MAX_TIME_LOCK_CONNECTION), 
		TIME_LOCK_STATE_COMM("Time between connection established, sending lock status request and displaying lock status.", null, "getLockState", "lockStateResponse", MAX_TIME_LOCK_CONNECTION), 
		
		TIME_LOCK_OPERATE_COMM("Time between connection established, sending lock status request and displaying lock status.", null, null, null, MAX_TIME_LOCK_CONNECTION),

		TIME_LOCK_CLICK("Total time from lock screen being shown and the user lock/unlock request is executed.", null, "attemptOperate", "lockStateChange", MAX_TIME_LOCK_CLICK),
		TIME_LOCK_USER("Total time from lock screen being shown and the user lock/unlock request is executed.", null, null, null, MAX_TIME_LOCK_USER),
		TIME_OPERATE_USER("Total time from lock screen being shown and the user lock/unlock request is executed.", null, null, null, MAX_TIME_OPERATE_USER),
		
		/**
		 * Built with the two-argument constructor, so logEvent sends them under the "counts"
		 * category with no tags and no timeout.
		 */
		COUNT_LOCK_RECONNECTION_ATTEMPTS("Number of connection attempts during the connection process.", CATEGORY_COUNT),
		COUNT_LOCK_CONNECTION_ERRORS("Number of connection errors during the connection process.", CATEGORY_COUNT),

		COUNT_LOCK_SEND_LOG_REPORT("Number of send log report messages.", CATEGORY_COUNT),
		
		COUNT_GUESTBOOK_SUBMIT("Number of guestbook submissions.", CATEGORY_COUNT),
		
		VALUE_LOCK_STALL_CCW("Stall CCW position", CATEGORY_VALUES),
		VALUE_LOCK_STALL_CW("Stall CW position", CATEGORY_VALUES),

		/**
		 * The quoted second argument fills the category field, so events for these constants carry
		 * that text as their category; their timeout is 0.
		 */
		TIME_REMOTE_OPERATION_SUCCESS("Time in ms from Remote operation started by user to operation successfully completed", "Remote Operation Successed"),
		TIME_REMOTE_OPERATION_FAILED("Time in ms from Remote operation started by user to operation failed", "Remote Operation Failed"),
		
		TIME_VENUS_SETUP_SUCCESS("Time in ms from Venus setuo operation started by user to setup successfully completed", "Venus Setup Successed"),
		TIME_VENUS_SETUP_FAILED("Time in ms from Remote operation started by user to operation failed", "Venus Setup Failed");
		
		final String	description;
		final String	category;	
		final String	startTag;
		final String	endTag;
		final long		timeout;
		
		/**
		 * Leaves category null, so events for these constants are sent with no category.
		 */
		Action(String d) {
			description = d;
			category = null;
			startTag = null;
			endTag = null;
			timeout = 0;
		}
		Action(String d, String c) {
			description = d;
			category = c;
			startTag = null;
			endTag = null;
			timeout = 0;
		}
		/**
		 * t is a threshold in milliseconds that endTimedEvent compares against; 0 disables the
		 * comparison.
		 */
		Action(String d, String c, String s, String e, long t) {
			description = d;
			category = c;
			startTag = s;
			endTag = e;
			timeout = t;
		}
		
		/**
		 * Returns the constant name rather than the description, so log output and string use show
		 * names such as TIME_LOCK_SCAN.
		 */
		@Override
		public String toString() { return name(); }
	}
	
	/**
	 * Holds at most one pending start time per Action. Every read and write synchronizes on the
	 * map itself, so begin and end calls from different threads do not corrupt it.
	 */
	public static Map<Action, Date>	_eventStartTimes = new HashMap<Action, Date>();
	
	/**
	 * <p>
	 * init.
	 * </p>
	 * 
	 * @param context
	 *            a {@link android.content.Context} object.
	 */
	public static void init(Context context) {
		// Must run before endTimedEvent, which calls the tracker without a null check.
		_easyTracker = EasyTracker.getInstance(context);
		_augustApi = App.getApi();
	}
	
	/**
	 * <p>
	 * beginTimedEvent.
	 * </p>
	 * 
	 * @param action
	 *            a {@link com.bradalia.util.Analytics.Action} object.
	 */
	public static void beginTimedEvent(Action action) {
		// The start time is taken before the lock is acquired, so time spent waiting for the lock
		// is not counted.
		Date start = new Date();
		LOG.debug("Starting timed event {} at {}", action.name(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(start));
		synchronized (_eventStartTimes) {
			// A second begin for the same action replaces the earlier start, so the measured span
			// starts at the latest begin.
			if (_eventStartTimes.containsKey(action)) {
				LOG.warn("beginTimedEvent({}) called when we're already timing this action.  Old start time will be discarded.", action.name());
			}
			_eventStartTimes.put(action, start);
		}
	}
	
	/**
	 * <p>
	 * endTimedEvent.
	 * </p>
	 * 
	 * @param action
	 *            a {@link com.bradalia.util.Analytics.Action} object.
	 */
	public static void endTimedEvent(Action action) {
		Date end = new Date();
		LOG.debug("Ending timed event {} at {}", action.name(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(end));
		Date start;
		synchronized (_eventStartTimes) {
			// Removing the entry pairs each begin with exactly one end; a second end finds null,
			// logs a warning and sends nothing.
			start = _eventStartTimes.remove(action);
			if (start == null) {
				LOG.warn("endTimedEvent({}) called when no timed event was pending", action.name());
				return;
			}
		}
		// For example, a start of 1000 ms and an end of 4500 ms gives a timeDelta of 3500.
		long timeDelta = end.getTime() - start.getTime();
		boolean timeout = false;
		// Only a strictly greater delta counts as a timeout, and only when a threshold is set.
		if (action.timeout != 0 && timeDelta > action.timeout) {
			LOG.warn("Event {} took {} ms, which is longer than the timeout ({} ms)", action.name(), timeDelta, action.timeout);
			timeout = true;
		}
		// Set on the tracker right before the timing hit is built and sent, so that hit carries
		// the current timeout flag.
		_easyTracker.set(Fields.customDimension(1), timeout ? "timeout" : "none"); // The first Custom Dimension is Timeout
		// The category is fixed to "performance_timing", the variable is the action name and no
		// label is given.
		MapBuilder event = MapBuilder.createTiming("performance_timing", timeDelta, action.name(), null);
		_easyTracker.send(event.build());
	}
	
	/**
	 * <p>
	 * logEvent.
	 * </p>
	 * 
	 * @param action
	 *            a {@link com.bradalia.util.Analytics.Action} object.
	 */
	public static void logEvent(Action action) {
		// Sends an event with neither a value nor a label.
		logValueEvent(action, null);
	}
	
	/**
	 * <p>
	 * logValueEvent.
	 * </p>
	 * 
	 * @param action
	 *            a {@link com.bradalia.util.Analytics.Action} object.
	 * @param value
	 *            a {@link java.lang.Long} object.
	 */
	public static void logValueEvent(Action action, Long value) {
		logValueEvent(action, value, null);
	}
	
	/**
	 * <p>
	 * logValueEvent.
	 * </p>
	 * 
	 * @param action
	 *            a {@link com.bradalia.util.Analytics.Action} object.
	 * @param value
	 *            a {@link java.lang.Long} object.
	 * @param label
	 *            a {@link java.lang.String} object.
	 */
	public static void logValueEvent(Action action, Long value, String label) {
		LOG.debug("Adding analytics for action {}, value = {} label {}", action.name(), value, label);
		// Category comes from the Action and may be null; the action field is the constant name.
		MapBuilder eventBuilder = MapBuilder.createEvent(action.category, action.name(), label, value);
		// Events logged before init are dropped instead of being queued.
		if (_easyTracker != null) {
			_easyTracker.send(eventBuilder.build());
		}
	}
	
	/* Helper functions */
	
	/**
	 * <p>
	 * onActivityStart.
	 * </p>
	 * 
	 * @param activity
	 *            a {@link android.app.Activity} object.
	 */
	public static void onActivityStart(Activity activity) {
		// Passes Activity lifecycle changes to EasyTracker's automatic activity tracking once init
		// has run.
		if (_easyTracker != null) {
			_easyTracker.activityStart(activity);
		}
	}
	
	/**
	 * <p>
	 * onActivityStop.
	 * </p>
	 * 
	 * @param activity
	 *            a {@link android.app.Activity} object.
	 */
	public static void onActivityStop(Activity activity) {
		if (_easyTracker != null) {
			_easyTracker.activityStop(activity);
		}
	}
	
	/**
	 * <p>
	 * onScreenView.
	 * </p>
	 * 
	 * @param screenName
	 *            a {@link java.lang.String} object.
	 */
	public static void onScreenView(String screenName) {
		if (_easyTracker != null) {
			// Stores the screen name in the tracker's "&cd" field and then sends an app-view hit,
			// so that hit is reported under this screen.
			_easyTracker.set("&cd", screenName);
			_easyTracker.send(MapBuilder.createAppView().build());
		}
	}
}

/*
 * Drives the lock dial screen for one lock (lockId), which it operates either over a Bluetooth
 * link or through remote API calls, with a third DISABLED mode while the pane is inactive.
 * onResume and onPause call setIsActivePane, which registers for lock updates and moves between
 * BLUETOOTH and DISABLED. The remote toggle flips between BLUETOOTH and REMOTE through
 * setOperationMode, which tears down the old mode before starting the new one. In BLUETOOTH mode,
 * lockUpdated rebuilds the dial and status text from the link state each time. In REMOTE mode, a
 * status request, lock/unlock requests and a 30-second status poll feed RemoteOperateState, which
 * sets the dial image and text. Dial clicks also feed a response-time log, a feedback prompt
 * counter and optional home/away prompts.
 */
package com.bradalia.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.app.App;
import com.bradalia.app.DebugSettings;
import com.bradalia.app.FeedbackChooser;
import com.bradalia.app.HouseActivity;
import com.bradalia.app.R;
import com.bradalia.lock.AugustLockComm;
import com.bradalia.model.AugustHouse;
import com.bradalia.model.AugustLock;
import com.bradalia.model.AugustRule;
import com.bradalia.service.ILockUpdateListener;
import com.bradalia.ui.LockImageView;
import com.bradalia.util.Analytics;
import com.bradalia.util.Callback;
import com.bradalia.util.Data;
import com.bradalia.util.DateFormatter;
import com.bradalia.util.DebugStats;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import proguard.annotation.KeepName;

public class LockDialFragment extends HouseBaseFragment implements ILockUpdateListener {


	/**
	 * Link to the lock used in BLUETOOTH mode; a null value is handled as no link, which gives an
	 * UNAVAILABLE status and makes dial clicks do nothing.
	 */
	public AugustLockComm bluetoothLockComm;

	/**
	 * BLUETOOTH and REMOTE are the modes the user can pick; DISABLED is set while the pane is
	 * inactive, and in it dial clicks and the dial refresh only log a warning.
	 */
	public enum OperationMode {
		BLUETOOTH,
	   	REMOTE,
	   	DISABLED,
	}
	/**
	 * Starts as BLUETOOTH, so the first setIsActivePane(true) finds the mode unchanged and
	 * setOperationMode returns early without calling connectBluetooth.
	 */
	OperationMode operationMode = OperationMode.BLUETOOTH;
	/**
	 * Last remote state; null until setRemoteOperateState is first called, and onClickLock treats
	 * a null state as a failed fetch.
	 */
	RemoteOperateState remoteState;

	ImageButton remoteOperateToggle;

	/**
	 * Static and bound to the main looper, so delayed status requests and polls run on the UI
	 * thread; the handler is shared by every instance of this fragment.
	 */
	static final         Handler        handler                   = new Handler(Looper.getMainLooper());
	private static final LogUtil        LOG                       = LogUtil.getLogger(LockDialFragment.class);
	LockImageView       dialView;
	TextView            lockNameView;
	TextView            lockStatusView;
	TextView            lockAccessTimesView;
	View                lowBatteryView;
	/**
	 * Set to the view creation time; decideToShowFeedbackDialog stores it as one of the recorded
	 * operation times.
	 */
	long                _firstUserOperationTimeout;
	// show the low battery alert at most once every ten minutes
	static final long BATTERY_ALERT_PERIOD_MS = 600000L;

    /**
     * Zero until the first alert, so the first low-battery reading always passes the ten-minute
     * check.
     */
    long batteryAlertLastShownMs;

    /**
     * Pending 30-second status poll posted to handler; each startRemoteStatusTimer call replaces
     * it, and cancelRemoteStatusTimer removes only the task currently held here.
     */
    TimerTask remoteStatusTimerTask;
	/**
	 * In-flight remote request; non-null means a response is still awaited, and leaving REMOTE
	 * mode uses this to record the request as cancelled.
	 */
	AugustApi.Request requestRemote;
	/**
	 * Each callback pairs this fragment with a handler method named by a string, so these strings
	 * must match the method names below.
	 */
	Callback          onRemoteOperateResponse      = new Callback(this, "onRemoteOperateResponse", AugustApi.Response.class);
	AugustApi.ApiCallback onCheckNestStatusAway = new AugustApi.ApiCallback(this, "onCheckNestStatusAway");
	Callback              onAcceptSetNestHomeStatus    = new Callback(this, "onAcceptSetNestHomeStatus");
	AugustApi.ApiCallback onNestStatusChangedToHome = new AugustApi.ApiCallback(this, "onNestStatusChangedToHome");

    AugustApi.ApiCallback onCheckNestStatusHome     = new AugustApi.ApiCallback(this, "onCheckNestStatusHome");
    Callback              onAcceptSetNestAwayStatus = new Callback(this, "onAcceptSetNestAwayStatus");

    AugustApi.ApiCallback onNestStatusChangedToAway = new AugustApi.ApiCallback(this, "onNestStatusChangedToAway");

	/**
	 * Set once a home or away prompt has been shown and cleared when the pane goes inactive, so at
	 * most one such prompt appears per active period.
	 */
	boolean     nestPrompted    = false;

    /**
     * Filled by the LockState constructors as each constant is created; loading LockState, for
     * example through getStatusTextForBluetoothState, fills it before the first lookup. Link
     * states with no LockState, such as OPENED or CLOSED, look up as null.
     */
    static Map<AugustLockComm.State, LockState> _bluetoothStateToState = new HashMap<AugustLockComm.State, LockState>();
    private static final int IDLE_TIME = 30;
	boolean _bFirstOperation = true;
    /**
     * Maximum number of timing records kept in debugHashMap.
     */
    private final       int         STAT_LENGTH           = 10;
    /**
     * Send time of the latest remote request; response times are measured from it.
     */
    private       long        REMOTE_COMMAND_START  = 0;
    /**
     * Keyed by record time; insertion order lets addStatRecord drop the oldest entry first and the
     * long-press dialog list records oldest first.
     */
    Map<Long, DebugStats> debugHashMap          = new LinkedHashMap<Long, DebugStats>();

	public LockDialFragment() {

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.lock, container, false);

		dialView = (LockImageView) view.findViewById(R.id.lockView);
		dialView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickLock(view);
			}
		});
		// A long press shows the stored remote timing stats only in REMOTE mode with the debug
		// setting on. It returns true in every case, so the press is always consumed.
		dialView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				DebugSettings settings = App.getSettings().loadDebugSettings();

				if (settings.enableShowVenusStats && operationMode == OperationMode.REMOTE) {

					LOG.debug("Show timing stats");

					Iterator<Long> longIterator = debugHashMap.keySet().iterator();
					int count = 0;
					StringBuilder sb = new StringBuilder(1000);
					while (longIterator.hasNext()) {
						Long key = longIterator.next();
						DebugStats hashMapForStats = debugHashMap.get(key);
						String ss = hashMapForStats.toString();
						sb.append(ss).append("\n");
						LOG.debug("{} {}", ++count, hashMapForStats.toString());
					}

					getHouseActivity().showAlertDialog("Remote Operations Stats", sb.toString());
				}
				return true;
			}
		});
		// Tapping the coach-marks overlay hides it.
		final View coach = view.findViewById(R.id.coach_marks_layout);
		coach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickCoachMarks(coach);
			}
		});

		remoteOperateToggle = (ImageButton) view.findViewById(R.id.lockRemoteSwitchButton);
		remoteOperateToggle.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View view) {
				onClickRemoteSwitch(view);
			}
		});

		lockNameView        = (TextView) view.findViewById(R.id.lockName);
		lockStatusView      = (TextView) view.findViewById(R.id.lockStatus);
		lockAccessTimesView = (TextView) view.findViewById(R.id.lockAccessTimes);
		lowBatteryView = view.findViewById(R.id.battery);
		_firstUserOperationTimeout = System.currentTimeMillis();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setIsActivePane(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		setIsActivePane(false);
	}

	/**
	 * On activation, updateLockView runs while the mode is still the old one; then the update
	 * listener is registered and the mode is set to BLUETOOTH. On deactivation, DISABLED is set
	 * before the listener is removed, which cancels any remote request and poll. nestPrompted is
	 * cleared so the next active period may prompt again. The service's network retry popup is
	 * suppressed only while this pane is active.
	 */
	public void setIsActivePane(boolean isPaneActive) {

		if (isPaneActive) {
			LOG.info("Lock Dial is now the active pane in the HouseActivity");
            if (App.getApp().getService() != null) {
                App.getApp().getService().disableNetworkRetryPopup(true);
            }
			updateLockView();
			if (getService() != null) {
				getService().addLockUpdateListener(this, lockId);
			}
			setOperationMode(OperationMode.BLUETOOTH);
			updateBridgeInfo();
		} else {
			LOG.info("Lock Dial is no longer the active pane in the HouseActivity");
            if (App.getApp().getService() != null) {
                App.getApp().getService().disableNetworkRetryPopup(false);
            }
			setOperationMode(OperationMode.DISABLED);
			if (getService() != null) {
				getService().removeLockUpdateListener(this);
			}
			nestPrompted = false;
		}
	}

	/**
	 * Cancels and forgets the in-flight remote request; does nothing when none is pending.
	 */
	void cancelRemoteRequest() {

		if (requestRemote != null) {
			requestRemote.cancelRequest();
			requestRemote = null;
		}
	}

	@Override
	HouseActivity getHouseActivity() {
		return (HouseActivity) getActivity();
	}

	/**
	 * Sets the current operation mode for the LockDialFragment.
	 * @param newMode cannot be null
	 * @throws IllegalArgumentException if newMode is null
	 */
	public void setOperationMode(OperationMode newMode) throws IllegalArgumentException {

		// Teardown of the old mode runs before the new mode starts. Leaving BLUETOOTH for REMOTE
		// drops the Bluetooth connection. Leaving REMOTE records any in-flight request as
		// cancelled, then cancels it and the status poll. Example: going from REMOTE to BLUETOOTH
		// with a pending lock logs a cancelled LOCKED stat, after which connectBluetooth runs.
		LOG.debug("Changing operationMode from {} to {}", operationMode, newMode);

		if (newMode == null)
			throw new IllegalArgumentException("The new operationMode cannot be null");

		// Returning on an unchanged mode keeps a repeated call from reconnecting Bluetooth or
		// restarting the remote fetch.
		if (operationMode != null && operationMode == newMode) {
			LOG.debug("Same mode {}.Nothing to set", newMode);
			return;
		}

		if (operationMode != null) {
			switch (operationMode) {
				case BLUETOOTH:
					switch (newMode) {
						case BLUETOOTH:
							break;
						case REMOTE:
							disconnectBluetooth();
							break;
						case DISABLED:
							break;
						default:
							LOG.warn("Unrecognized new operation mode {} inside setOperationMode", newMode);
					}
					break;
				case REMOTE:
					if (requestRemote != null) {
						long responseTime =  System.currentTimeMillis() - REMOTE_COMMAND_START;
						addStatRecord(responseTime, getCurrentRemoteCmd(), true, true, true);
					}
					cancelRemoteRequest();
					cancelRemoteStatusTimer();
					break;
				case DISABLED:
					break;
				default:
					LOG.warn("Unrecognized old operation mode {} inside setOperationMode", operationMode);
			}
		}

		// The mode is stored before the start-up switch so that setRemoteOperateState below sees
		// REMOTE and updates the dial.
		operationMode = newMode;

		LOG.info("Current screen DPI {} ", App.getApp().getResources().getDisplayMetrics().densityDpi);

		switch (operationMode) {
			case BLUETOOTH:
				remoteOperateToggle.setBackground(App.getApp().getResDrawable(R.drawable.ic_remote_connect_off));
				connectBluetooth();
				break;
			case REMOTE:
				remoteOperateToggle.setBackground(App.getApp().getResDrawable(R.drawable.ic_remote_connect_on));
				// Shows the checking state at once. The STATUS request is posted two seconds
				// later; when it runs, it cancels any request still in flight before sending.
				setRemoteOperateState(RemoteOperateState.UNKNOWN_FETCH_IN_PROGRESS);
				Runnable r = new Runnable() {

					@Override public void run() {
						cancelRemoteRequest();
				  		REMOTE_COMMAND_START = System.currentTimeMillis();
						requestRemote = App.getApi().remoteOperate(lockId, AugustApi.RemoteOperation.STATUS, onRemoteOperateResponse);
					}
				};
				handler.postDelayed(r,2000);
				break;
			case DISABLED:
				break;
			default:
				LOG.warn("Unrecognized new operation mode {} inside setOperationMode", operationMode);
				break;
		}
	}

	public OperationMode operationMode() {
		return operationMode;
	}

	/**
	 * Polls status once, 30 seconds from now, on the main handler. Each successful response
	 * re-arms it, which gives a repeating poll while responses succeed. The poll sends nothing
	 * while a request is pending or after a failure, since only LOCKED, UNLOCKED and UNKNOWN
	 * trigger a STATUS request.
	 */
	void startRemoteStatusTimer() {

		remoteStatusTimerTask = new TimerTask() {

			@Override public void run() {

				if (operationMode != OperationMode.REMOTE) {
					LOG.error("remoteStatusTimerTask called when LockDialFragment is not in remote mode.  Ignoring this call");
				} else {
					switch (remoteState) {
						case LOCKED:
						case UNLOCKED:
						case UNKNOWN:
							sendRemoteRequest(AugustApi.RemoteOperation.STATUS, RemoteOperateState.UNKNOWN_FETCH_IN_PROGRESS);
							break;
						default:
							LOG.warn("remoteStatusTimerTask when LockDialFragment already has another request pending.  No need to update the status");
					}
				}
			}
		};

		handler.postDelayed(remoteStatusTimerTask, 30L * 1000);
	}

	void cancelRemoteStatusTimer() {

		handler.removeCallbacks(remoteStatusTimerTask);
	}

	/**
	 * Updates the displayed state first, then replaces any in-flight request with the new one and
	 * restarts the response timer.
	 */
	void sendRemoteRequest(AugustApi.RemoteOperation operation, RemoteOperateState state) {

		setRemoteOperateState(state);
		cancelRemoteRequest();
  		REMOTE_COMMAND_START = System.currentTimeMillis();
		requestRemote = App.getApi().remoteOperate(lockId, operation, onRemoteOperateResponse);
	}

	/**
	 * Leaves the connection alone when there is no activity or intent; the scan stops only if the
	 * app service exists.
	 */
	void disconnectBluetooth() {

		LOG.info("===++++Disconnecting Bluetooth");
		HouseActivity activity = getHouseActivity();
		if (activity != null && activity.getIntent() != null) {
			activity.prepareLockConnection(false);
			if (App.getApp().getService() != null)
				App.getApp().getService().getLockManager().stopScan();
		}
	}

	/**
	 * Marks the activity as in Bluetooth mode whenever an activity exists. The connection starts
	 * and the dial resets to UNKNOWN only when the activity also has an intent.
	 */
	void connectBluetooth() {
		HouseActivity activity = getHouseActivity();
		if (activity != null)
			activity.setBluetoothMode(true);
		if (activity != null && activity.getIntent() != null) {
			activity.prepareLockConnection(true);
			dialView.setState(LockImageView.State.UNKNOWN);
		}
	}

	/**
	 * The state is stored even outside REMOTE mode, but the dial and status text change only in
	 * REMOTE mode. Afterwards, the activity's Bluetooth flag is synced to the current mode.
	 */
	void setRemoteOperateState(RemoteOperateState newRemoteState) {

		LOG.debug("new RemoteOperateState = {}", newRemoteState);
		remoteState = newRemoteState;
		lockStatusView.setVisibility(View.VISIBLE);

		if (operationMode == OperationMode.REMOTE) {
			remoteState.activateStatus(dialView, lockStatusView);
		}

		if (getActivity() == null || getActivity().getIntent() == null) {
			return;
		} else {
			((HouseActivity) getActivity()).setBluetoothMode(operationMode == OperationMode.BLUETOOTH);
		}
	}

	/**
	 * Called when the state of a lock has been updated.
	 *
	 * @param lockId The lock whose state has been updated
	 */
	@Override public void lockUpdated(String lockId) {

		// The incoming lockId must be non-null; updates for other locks are ignored.
		if (lockId.equals(this.lockId)) {
			updateLockView();
		}
	}

	/**
	 * Updates the lock view based on its current operation mode
	 */
	public void updateLockView() {

		// get dial state and status text
		switch (operationMode) {
			case BLUETOOTH:
				updateLockViewBluetooth();
				break;
			case REMOTE:
				updateLockViewRemote();
				break;
			default:
				LOG.warn("Unrecognized operationMode {} inside updateLockView", operationMode);
		}
		// show/hide remote switch
		AugustLock lock = AugustLock.find(lockId);
		int visibility;
		if (lock == null || lock.bridgeId() == null) {
			visibility =  View.INVISIBLE;
		}
		else {
			visibility = View.VISIBLE;
		}
		int REMOTE_MODE_VIEWS[] =
				{
						R.id.lockRemoteSwitchButton,
						R.id.remoteConnectLabel1,
						R.id.remoteConnectLabel2,
				};
		for (int i : REMOTE_MODE_VIEWS) {
			View v = getView().findViewById(i);
			v.setVisibility(visibility);
		}
	}

	void updateLockViewRemote() {
	}

	/**
	 * Builds the status text and dial state from the link state, the authorization state and the
	 * dial's current state, then updates the access-time and battery views. It does nothing until
	 * both the service and the activity exist.
	 */
	void updateLockViewBluetooth() {

		if (getService() == null || getHouseActivity() == null) {
			return;
		}
		if (bluetoothLockComm != null) {
			LOG.debug("Updating lock view... " + bluetoothLockComm.getName() + " state = " + bluetoothLockComm.getState());
		}
		String                statusText;
		boolean               isOpenOrClosed          = false;
		AugustLockComm.State bt_state = bluetoothLockComm != null ? bluetoothLockComm.getState() : null;
		HouseActivity.AuthorizationState authState = getHouseActivity().getAuthorizationState();
		if (lockId != null && AugustLock.find(lockId) != null)
			lockNameView.setText(AugustLock.find(lockId).getName());

		// get text status
		if (bluetoothLockComm != null) {
			// An UNDETERMINED link state is replaced. If the dial already shows UNAVAILABLE it
			// becomes CLOSED; otherwise it becomes null. Both have no LockState entry, so either
			// way the status text is null.
			if (bt_state == AugustLockComm.State.UNDETERMINED) {
				if (dialView.getState() == LockImageView.State.UNAVAILABLE)
					bt_state = AugustLockComm.State.CLOSED;
				else
					bt_state = null;
			}
			// Status text comes from the LockState map only when the lock is free. States with no
			// LockState yield null, which keeps the previous text but hides the status view at the
			// end.
			if (bluetoothLockComm.isAvailableAndNotInUse())
				statusText = LockState.getStatusTextForBluetoothState(bt_state);
			else
				statusText = getString(R.string.LOCK_IN_USE);
		}
		else
			statusText = getString(R.string.UNAVAILABLE);

		// Unauthorized overrides every earlier text, though the dial switch below can still
		// replace it with LOCKING or UNLOCKING.
		if (authState == HouseActivity.AuthorizationState.UNAUTHORIZED)
			statusText = LockState.UNAUTHORIZED.getStatusText();


		// The dial stays UNAVAILABLE unless the link is connected. While connected, OPENING or
		// OPENED shows UNLOCKING, unless the dial already shows LOCKING; in that case LOCKING is
		// kept, with the text LOCKING. CLOSING and CLOSED mirror this. Example: link CLOSED while
		// the dial shows UNLOCKING keeps UNLOCKING and sets the text to UNLOCKING.
		LockImageView.State dialState = LockImageView.State.UNAVAILABLE;
		// get dial state
		if (bluetoothLockComm != null && bluetoothLockComm.isConnected()) {
			if (bt_state != null) {
				switch (bt_state) {
					case OPENING:
					case OPENED:
						isOpenOrClosed = true;
						if (dialView.getState() == LockImageView.State.LOCKING)
						{
							dialState = LockImageView.State.LOCKING;
							statusText = getString(R.string.LOCKING);
						}
						else
							dialState = LockImageView.State.UNLOCKING;
						break;
					case CLOSING:
					case CLOSED:
						isOpenOrClosed = true;
						if (dialView.getState() == LockImageView.State.UNLOCKING)
						{
							dialState = LockImageView.State.UNLOCKING;
							statusText = getString(R.string.UNLOCKING);
						}
						else
							dialState = LockImageView.State.LOCKING;
						break;
					default:
						// Other connected states keep whatever the dial already shows.
						dialState = dialView.getState();
				}
			} else {
				dialState = dialView.getState();
			}
		}

		if (statusText != null)
			lockStatusView.setText(statusText);
		dialView.setState(dialState);

		// The access rule decides the lower views. With a rule and an unauthorized user, the
		// allowed date range shows and the battery icon is hidden. With a rule and an authorized
		// user, these views are left as they were. With no rule, the range is hidden and the
		// battery check runs.
		AugustRule currentRule = getHouseActivity().getCurrentRule();

		if (currentRule != null) {
			if (authState == HouseActivity.AuthorizationState.UNAUTHORIZED) {
				String[] times = DateFormatter.formatPrettyDateRange(currentRule.getRuleStartTime().getTime(), currentRule.getRuleEndTime().getTime());
				lockAccessTimesView.setVisibility(View.VISIBLE);
				String timeText = getString(R.string.DATE_RANGE);
				// DATE_RANGE holds %START% and %END% markers, filled from the two strings returned
				// by formatPrettyDateRange.
				timeText = timeText.replace("%START%", times[0]);
				timeText = timeText.replace("%END%", times[1]);
				if (!currentRule.isDayOfWeekAllowed()) {
					String rule = currentRule.getRecurrenceRule();
					// Takes everything after BYDAY= in the recurrence rule. Example:
					// FREQ=WEEKLY;BYDAY=MO,WE gives MO,WE, shown as NEXT ACCESS: MO,WE above the
					// range. A rule without BYDAY= adds nothing.
					String days[] = rule.split("BYDAY=");
					if (days.length > 1) {
						String daysOfAccess = days[1];
						timeText = "NEXT ACCESS: " + daysOfAccess + "\n" + timeText;
					}
				}
				lockAccessTimesView.setText(timeText);
				lowBatteryView.setVisibility(View.GONE);
			}
		} else {
			lockAccessTimesView.setVisibility(View.INVISIBLE);
			// The icon shows whenever getBatteryLevel returns 3, but the confirmation alert is
			// throttled by BATTERY_ALERT_PERIOD_MS. Example: readings at 0, 5 and 11 minutes alert
			// at 0 and 11, since 5 minutes is not over the 600000 ms period.
			if (bluetoothLockComm != null && bluetoothLockComm.getBatteryLevel() == 3) {
				if (System.currentTimeMillis() - batteryAlertLastShownMs > BATTERY_ALERT_PERIOD_MS) {
                    getHouseActivity().showConfirmationMessage(null, getString(R.string.LOCK_low_battery_warning), true, getString(android.R.string.ok), null, null, null);
                    batteryAlertLastShownMs = System.currentTimeMillis();
                }
                lowBatteryView.setVisibility(View.VISIBLE);
            }
			else {
                lowBatteryView.setVisibility(View.INVISIBLE);
            }
        }
		if (statusText != null) {
			lockStatusView.setText(statusText);
		}
		// Status text is hidden while the lock is opening, open, closing or closed, so then only
		// the dial shows the state.
		lockStatusView.setVisibility((statusText != null && !isOpenOrClosed) ? View.VISIBLE : View.INVISIBLE);
		dialView.setState(dialState);
		if (bluetoothLockComm != null)
			LOG.debug("Updating lock view complete... " + bluetoothLockComm.getName() + " state = " + bt_state);
	}

	void onClickCoachMarks(View view) {
		view.setVisibility(View.GONE);
	}

	/**
	 * DISABLED has no toggle target, so clicks in that mode are only logged.
	 */
	void onClickRemoteSwitch(View view) {
		LOG.info("The user clicked the 'Toggle Remote Operation' button.  Old operationMode={}", operationMode);
		switch (operationMode) {
			case BLUETOOTH:
				setOperationMode(OperationMode.REMOTE);
				break;
			case REMOTE:
				setOperationMode(OperationMode.BLUETOOTH);
				break;
			default:
				LOG.warn("Unrecognized operation mode {} inside onClickRemoteOperateToggle", operationMode);
		}
	}

	void onClickLock(View v) {

		LOG.info("User clicked on lock dial. operationMode={}", operationMode);
		switch (operationMode) {
			case BLUETOOTH:
				// you can only operate the lock if it is available and not in use
				if (bluetoothLockComm != null && bluetoothLockComm.isAvailableAndNotInUse() && !bluetoothLockComm.isUserOperationPending()) {
					AugustLockComm.State curState = bluetoothLockComm.getState();
					if (curState != AugustLockComm.State.OPENED) {
                        bluetoothLockComm.openLock();
                        // Opening offers to set the house to home and closing offers away; both go
                        // through nestIsAllowed and a status check before any prompt.
                        promptSetNestStatusToHome();

                    }
					else {
                        bluetoothLockComm.closeLock();
                        promptSetNestStatusToAway();
                    }
					// Only the first dial operation of this fragment instance ends the click
					// timing event and counts toward the feedback prompt.
					if (_bFirstOperation) {
						Analytics.endTimedEvent(Analytics.Action.TIME_LOCK_CLICK);
						decideToShowFeedbackDialog();
						_bFirstOperation = false;
					}
				}
				break;
			case REMOTE:
				LOG.info("Trying to operate the lock when remoteState = {}", remoteState);
				// A click before any remote state has been set is treated as a failed fetch.
				if(remoteState == null)
				{
					LOG.info("Remote state is null and not been updated.Cancel the operation");
					setRemoteOperateState(RemoteOperateState.UNKNOWN_FETCH_FAILED);
					break;
				}
				switch (remoteState) {
					case LOCKED:
						// The status poll is stopped while a lock or unlock command is pending;
						// the next successful response starts it again.
						cancelRemoteStatusTimer();
						sendRemoteRequest(AugustApi.RemoteOperation.UNLOCK, RemoteOperateState.PENDING_UNLOCK);
						break;
					case UNLOCKED:
						cancelRemoteStatusTimer();
						sendRemoteRequest(AugustApi.RemoteOperation.LOCK, RemoteOperateState.PENDING_LOCK);
						break;
					case UNKNOWN_FETCH_FAILED:
					case PENDING_LOCK:
					case PENDING_UNLOCK:
					case UNKNOWN_FETCH_IN_PROGRESS:
					case JAMMED:
						LOG.debug("Ignoring this click because a remote operation is already pending");
						break;
					// LOCKED_FAILED, UNLOCKED_FAILED, REMOTE_CONNECT_UNAVAILABLE,
					// REMOTE_LOCK_UNAVAILABLE and UNKNOWN reach this branch, so a click in those
					// states only logs.
					default:
						LOG.warn("Unrecognized old remoteState {} inside onClickLock", remoteState);
				}
				break;
			default:
				LOG.warn("Unrecognized new operation mode {} inside onClickLock", operationMode);
		}

	}

	@KeepName
	public void onRemoteOperateResponse(AugustApi.Response response) {
		// Cleared first, so that leaving REMOTE mode later does not record this finished request
		// as cancelled.
		requestRemote = null;
		if (operationMode != OperationMode.REMOTE) {
			LOG.info("Ignoring remote operate response during operationMode {}", operationMode);
			return;
		}
		 
		// The command name is read before remoteState changes, so it names the command that was
		// pending; the stat is recorded even when there is no connection.
		long responseTime =  System.currentTimeMillis() - REMOTE_COMMAND_START;
		addStatRecord(responseTime, getCurrentRemoteCmd(), response.status != AugustApi.Status.SUCCESS, false, false);
		if (App.getApp().isConnected()) {
			//Do nothing if there is no active connection
			if (response.status != AugustApi.Status.SUCCESS) {
				// A failed response maps the pending state to its failed state; a failure in any
				// other state only logs.
				switch (remoteState) {
					case PENDING_LOCK:
						setRemoteOperateState(RemoteOperateState.LOCKED_FAILED);
						break;
					case PENDING_UNLOCK:
						setRemoteOperateState(RemoteOperateState.UNLOCKED_FAILED);
						break;
					case UNKNOWN_FETCH_IN_PROGRESS:
						setRemoteOperateState(RemoteOperateState.UNKNOWN_FETCH_FAILED);
						break;
					default:
						LOG.warn("Illegal remote operate state {} inside onRemoteOperateResponse", response.status);
				}
			}
			else {
				JSONObject json = (JSONObject) response.payload;
				try {
					LOG.debug("Remote Response Payload:\n" + json.toString(2));
				} catch (Throwable e) {

				}
				// A successful response sets the state parsed from the payload and re-arms the
				// 30-second poll, even when parsing yields UNKNOWN_FETCH_FAILED.
				setRemoteOperateState(getRemoteOperateState(response));
				startRemoteStatusTimer();
			}
		}
	}

	/**
	 * Keeps at most STAT_LENGTH records keyed by record time; insertion order makes the first key
	 * the oldest. Example: the eleventh record makes the size 11, so the first one added is
	 * removed, leaving 10. Every record is also sent to Analytics as a success or failure timing.
	 */
	void addStatRecord(long responseTime, String cmd, boolean isFailed, boolean isCancelled, boolean isCancelledByBluetooth) {

		DebugStats st = new DebugStats();
		st.makeRecord(responseTime, cmd, isFailed, isCancelled, isCancelledByBluetooth);
		// Only keep last N number of request stats.
		debugHashMap.put(System.currentTimeMillis(), st);
		if (debugHashMap.keySet().size() > STAT_LENGTH) {

			Iterator<Long> longIterator = debugHashMap.keySet().iterator();
			Object key = longIterator.next();
			debugHashMap.remove(key);
		}

		if (isFailed)
			Analytics.logValueEvent(Analytics.Action.TIME_REMOTE_OPERATION_FAILED, responseTime, cmd);
		else
			Analytics.logValueEvent(Analytics.Action.TIME_REMOTE_OPERATION_SUCCESS, responseTime, cmd);
	}

	/**
	 * PENDING_LOCK or LOCKED gives LOCKED, and PENDING_UNLOCK or UNLOCKED gives UNLOCKED. Any
	 * other state, including null, gives STATUS.
	 */
	String getCurrentRemoteCmd(){
		if(remoteState == RemoteOperateState.PENDING_LOCK || remoteState == RemoteOperateState.LOCKED){
			return RemoteOperateState.LOCKED.name();
		}else if(remoteState == RemoteOperateState.PENDING_UNLOCK || remoteState == RemoteOperateState.UNLOCKED){
			return RemoteOperateState.UNLOCKED.name();
		}else{
			return "STATUS";
		}
	}

	/**
	 * Failed responses map by response code: 422 gives REMOTE_CONNECT_UNAVAILABLE, 500 gives
	 * REMOTE_LOCK_UNAVAILABLE and any other code UNKNOWN_FETCH_FAILED. Successful ones read the
	 * status field: kAugLockState_Unlocked gives UNLOCKED and kAugLockState_Locked gives LOCKED.
	 * Any other value, a null payload or a missing field gives UNKNOWN_FETCH_FAILED.
	 */
	RemoteOperateState getRemoteOperateState(AugustApi.Response response) {

		RemoteOperateState state;

		if (response.status != AugustApi.Status.SUCCESS) {
			int responseCode = response.getResponseCode();
			if (responseCode == 422)
				state = RemoteOperateState.REMOTE_CONNECT_UNAVAILABLE;
			else if (responseCode == 500)
				state = RemoteOperateState.REMOTE_LOCK_UNAVAILABLE;
			else
				state = RemoteOperateState.UNKNOWN_FETCH_FAILED;
		} else {
			JSONObject json = (JSONObject) response.payload;
			if (json == null) {
				state = RemoteOperateState.UNKNOWN_FETCH_FAILED;
			} else {
				try {
					String stateString = json.getString("status");
					state = stateString.equals("kAugLockState_Unlocked") ? RemoteOperateState.UNLOCKED : stateString.equals("kAugLockState_Locked") ? RemoteOperateState.LOCKED : RemoteOperateState.UNKNOWN_FETCH_FAILED;
				} catch (Throwable ex) {
					LOG.error("Failed to translate response to RemoteOperateState", ex);
					state = RemoteOperateState.UNKNOWN_FETCH_FAILED;
				}
			}
		}
		return state;
	}

	/**
	 * Each remote state pairs a dial image with a status string, and activateStatus applies both.
	 * LOCKED and UNLOCKED use the EMPTY string, so a settled state shows only the dial.
	 */
	enum RemoteOperateState {

		LOCKED(LockImageView.State.LOCK, R.string.EMPTY),
		UNLOCKED(LockImageView.State.UNLOCK, R.string.EMPTY),
		JAMMED(LockImageView.State.UNKNOWN, R.string.UNDETERMINED),
		PENDING_LOCK(LockImageView.State.PENDING_LOCK, R.string.REMOTE_OPERATE_pending_lock),
		PENDING_UNLOCK(LockImageView.State.PENDING_UNLOCK, R.string.REMOTE_OPERATE_pending_unlock),
		UNKNOWN_FETCH_FAILED(LockImageView.State.UNAVAILABLE, R.string.UNAVAILABLE_REMOTE),
		UNKNOWN_FETCH_IN_PROGRESS(LockImageView.State.UNKNOWN, R.string.REMOTE_OPERATE_checking_lock),
		LOCKED_FAILED(LockImageView.State.UNAVAILABLE, R.string.REMOTE_OPERATE_failed_lock),
		REMOTE_CONNECT_UNAVAILABLE(LockImageView.State.UNAVAILABLE, R.string.REMOTE_OPERATE_connect_unavailable),
		REMOTE_LOCK_UNAVAILABLE(LockImageView.State.UNAVAILABLE, R.string.REMOTE_OPERATE_lock_unavailable),
		UNLOCKED_FAILED(LockImageView.State.UNAVAILABLE, R.string.REMOTE_OPERATE_failed_unlock),
		UNKNOWN(LockImageView.State.UNKNOWN, R.string.UNDETERMINED);
		LockImageView.State state;
		int    msgStrId;

		RemoteOperateState(LockImageView.State state, int msgStrId) {
			this.state = state;
			this.msgStrId = msgStrId;
		}

		public void activateStatus(LockImageView dialView, TextView lockStatusView) {
			dialView.setState(state);
			lockStatusView.setText(msgStrId);
		}
	}

    /**
     * Maps the link states that need status text to string ids; getStatusTextForBluetoothState
     * returns null for any link state not listed here.
     */
    enum LockState {
        UNDETERMINED(AugustLockComm.State.UNDETERMINED, R.string.UNDETERMINED),
        DISCONNECTED(AugustLockComm.State.DISCONNECTED, R.string.DISCONNECTED),
        CONNECTING(AugustLockComm.State.CONNECTING, R.string.CONNECTING),
        RECONNECTING(AugustLockComm.State.RECONNECTING, R.string.UNAVAILABLE),
        UNAUTHORIZED(AugustLockComm.State.UNAUTHORIZED, R.string.UNAUTHORIZED),
        UNAUTHORIZED_ERROR(AugustLockComm.State.UNAUTHORIZED_ERROR, R.string.UNAVAILABLE);

        Integer statusStrId;

        /**
         * Registration in the outer static map happens here, while the enum constants are being
         * initialized.
         */
        LockState(AugustLockComm.State bluetoothState, Integer statusStrId) {
            _bluetoothStateToState.put(bluetoothState, this);
            this.statusStrId = statusStrId;
        }

        public static String getStatusTextForBluetoothState(AugustLockComm.State bluetoothState) {
            LockState state = _bluetoothStateToState.get(bluetoothState);
            return state != null ? state.getStatusText() : null;
        }

        public String getStatusText() {
            return statusStrId != null ? App.getApp().getString(statusStrId) : null;
        }
    }

	/**
	 * Keeps the last three recorded operation times in the FeedbackOpTimes setting and may show
	 * the feedback chooser once three are stored. A missing or unreadable setting starts an empty
	 * list. Example: stored [a, b] plus this operation gives [a, b, c], so count is 3 and the
	 * FeedbackShown check runs; a fourth operation gives [b, c, d].
	 */
	private void decideToShowFeedbackDialog() {
		ArrayList<Integer> opTime = null;
		long val = 0;
		final String    key = "FeedbackShown";
		String          stored = App.getSettings().getStoredStringValue(key);
		try {
			JSONArray json = new JSONArray(App.getSettings().getStoredStringValue
					("FeedbackOpTimes"));
			Integer[] intList = Arrays.copyOf(Data.getArrayFromJSON(json), json.length(), Integer[].class);
			List<Integer> arr = Arrays.asList(intList);
			opTime = new ArrayList<Integer>(arr);
		}catch (Exception e) {
			opTime = new ArrayList<Integer>();
		}

		// array size is 3
		int arrSize = 3;
		int count = 0;
		// onClickLock calls this only while _bFirstOperation is still true, so each fragment
		// instance adds one entry.
		if(_bFirstOperation) {
			opTime.add((int) _firstUserOperationTimeout);
			while (opTime.size() > arrSize) {
				opTime.remove(0);
			}
		}
		count = opTime.size();
		try {
			JSONArray json = new JSONArray(opTime.toArray(new Integer[0]));
			App.getSettings().setStoredStringValue("FeedbackOpTimes", json.toString());
		}catch(Exception e)
		{
			LOG.warn("There was an error while saving the last operation times");
		}

		if(count >= arrSize)
		{
			// "-1" stored under FeedbackShown suppresses the dialog. With nothing stored, val is
			// 0, so a first prompt passes the five-minute (300000 ms) test.
			if(stored != null)
				val = Long.valueOf(stored);

			if(val != -1 && (System.currentTimeMillis() - (val)) > 5*60*1000)
			{
				FeedbackChooser   dlg = new FeedbackChooser();
				dlg.show(getFragmentManager(), "");
				// After the dialog shows, FeedbackShown holds the current time, so another prompt
				// needs more than five minutes to pass.
				App.getSettings().setStoredStringValue(key, String.valueOf(System.currentTimeMillis()));
			}
		}

	}

	/**
	 * Also sets houseId from the lock's HouseID entry, which the later status calls use. A null
	 * return means the house has no nestEnabled entry. It needs a bound service and a lock the
	 * service knows.
	 */
	public Map getNestData(){
        this.houseId = (String)getService().getUserLockByLockId(this.lockId).get("HouseID");
        Map house = getService().getUserHouseById(this.houseId);
        return (Map)house.get("nestEnabled");
    }

	/**
	 * Home/away prompts are offered only to the owner of a house that has a nestEnabled entry.
	 */
	public boolean nestIsAllowed(){
        return (getNestData() != null && getHouseActivity().isCurrentUserOwner());
    }

	public void promptSetNestStatusToHome(){
        if (nestIsAllowed()) {
            App.getApi().getNestAwayStatus(this.houseId, onCheckNestStatusAway);
        }
    }

    /**
     * Shows the switch-to-home prompt only when the house reports away and no prompt has been
     * shown in this active period. Accepting calls onAcceptSetNestHomeStatus; declining passes no
     * callback.
     */
    public void onCheckNestStatusAway(AugustApi.Response rsp){
        if (rsp.status == AugustApi.Status.SUCCESS) {
            JSONObject payload = (JSONObject) rsp.payload;
            String nestStatus = payload.optString("away");
            if ("away".equals(nestStatus) && !nestPrompted) {
                AugustHouse house = getService().getUserHouseById(this.houseId);
                String title = getString(R.string.NEST_popup_home_title);
                String body = house.getName() + " " + getString(R.string.NEST_popup_home_body);
                String accept = getString(R.string.NEST_popup_home_accept);
                String decline = getString(R.string.NEST_popup_home_decline);
                getHouseActivity().showConfirmationMessage(title, body, true, accept, onAcceptSetNestHomeStatus, decline, null);
                nestPrompted = true;
            }
        }
    }

	/**
	 * Sends home for the houseId stored by getNestData; the result is only logged.
	 */
	public void onAcceptSetNestHomeStatus(){
		App.getApi().putNestAwayStatus(this.houseId, "home", onNestStatusChangedToHome);
	}

	public void onNestStatusChangedToHome(AugustApi.Response rsp){
        if (rsp.status == AugustApi.Status.SUCCESS) {
            LOG.info("updated nest status");
        } else {
            LOG.error("unable to update nest status");
		}
	}

    public void promptSetNestStatusToAway(){
        if (nestIsAllowed()) {
            App.getApi().getNestAwayStatus(this.houseId, onCheckNestStatusHome);
        }
    }

    /**
     * Mirror of onCheckNestStatusAway: prompts to switch to away only when the house reports home
     * and no prompt has been shown in this active period.
     */
    public void onCheckNestStatusHome(AugustApi.Response rsp){
        if (rsp.status == AugustApi.Status.SUCCESS) {
            JSONObject payload = (JSONObject) rsp.payload;
            String nestStatus = payload.optString("away");
            if ("home".equals(nestStatus) && !nestPrompted) {
                AugustHouse house = getService().getUserHouseById(this.houseId);
                String title = getString(R.string.NEST_popup_away_title);
                String body = house.getName() + " " + getString(R.string.NEST_popup_away_body);
                String accept = getString(R.string.NEST_popup_away_accept);
                String decline = getString(R.string.NEST_popup_away_decline);
                nestPrompted = true;
                getHouseActivity().showConfirmationMessage(title, body, true, accept, onAcceptSetNestAwayStatus, decline, null);
            }
        }
    }

	/**
	 * Sends away for the houseId stored by getNestData; the result is only logged.
	 */
	public void onAcceptSetNestAwayStatus(){
        App.getApi().putNestAwayStatus(this.houseId, "away", onNestStatusChangedToAway);
    }

    public void onNestStatusChangedToAway(AugustApi.Response rsp){
        if (rsp.status == AugustApi.Status.SUCCESS) {
            LOG.info("updated nest status");
        } else {
            LOG.error("unable to update nest status");
        }
    }

    /**
     * Asks the service to refresh this lock's info with no callback; with no service, nothing
     * happens.
     */
    public void updateBridgeInfo() {
        if (getService() != null)
            getService().requestLockInfo(this.lockId, null);
    }
}

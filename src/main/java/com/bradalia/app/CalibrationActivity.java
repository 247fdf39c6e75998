/*
 * Runs a step-by-step lock calibration wizard whose panes are indexed by VisualState ordinal.
 * nextCalibrationStep starts the Bluetooth request for the current pane and records it in _lastOp
 * and _opState. Each secure status update from the lock then calls updateCalibration, which waits
 * for _lastOp to complete, reads the result and either issues the next request or moves to another
 * pane. Auto-relock is read and switched off at the start, and is restored either at confirmation
 * or on exit while _everLock is positive. When a new-lock setup ends without SUCCESS, exiting
 * deletes the lock and then its house before leaving.
 */
package com.bradalia.app;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.ble.BLEOperation;
import com.bradalia.lock.AugustLockComm;
import com.bradalia.lock.AugustLockOperation;
import com.bradalia.ui.LockImageView;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import proguard.annotation.KeepName;

public class CalibrationActivity extends LockActivity {
    public static final String PARAM_LOCK_ID = "LOCK_ID";
    public static final String PARAM_NEW_LOCK = "NEW_LOCK";

    private static final LogUtil LOG = LogUtil.getLogger(CalibrationActivity.class);

    public static final int BASE_LOCK_TOLERANCE_CENTIDEGREES = 3500;
    /**
     * The locked and unlocked readings must differ by more than this, in the units getCurrentAngle
     * returns. A gap of exactly 5000 is rejected.
     */
    public static final int MINIMUM_DEGREES = 5000;
    /**
     * Milliseconds passed to runLater when the OPERATE step starts. After 10 s with the operation
     * still pending, the step falls through to CONFIRM.
     */
    public static final long LOCK_OPERATE_TIMEOUT = 10000;
    /**
     * onConnectTimeout only fails the run once more than 30000 ms have passed since
     * _connectionTime.
     */
    static final long ERROR_TIMEOUT = 30000;

    /**
     * Each ordinal doubles as the pane index in updateVisualState, so these constants must stay in
     * the same order as the addLayoutStep calls in onCreate. EXITING has no pane; it is only
     * assigned directly to _state.
     */
    enum VisualState {
        INTRO,
        LOCKED,
        UNLOCKED,
        OPERATE,
        CONFIRM,
        SUCCESS,
        FAILED,
        EXITING;

        /**
         * Returns the constant declared after this one, so CONFIRM gives SUCCESS. FAILED gives
         * null.
         */
        public VisualState getNextState() {
            int ord = ordinal();
            return this != FAILED ?  values()[ord + 1] : null;
        }
        /**
         * INTRO gives null, and every other constant gives the one declared before it.
         */
        public VisualState getPrevState() {
            int ord = ordinal();
            return ord  > 0 ?  values()[ord - 1] : null;
        }
    }

    /**
     * Sub-step of the request held in _lastOp. updateCalibration uses it to decide what a
     * completed operation means within the same pane, for example the three parameter writes
     * inside UNLOCKED.
     */
    enum CalibrationState {
        UNSPECIFIED,
        GET_RELOCK_STATE,
        SET_RELOCK_OFF,
        GET_ANGLE_LOCKED,
        GET_ANGLE_UNLOCKED,
        SET_ORIENTATION,
        SET_TARGET_CW,
        SET_TARGET_CCW,
        GET_LOCK_STATUS,
        SET_RELOCK_STATE
    }

    com.bradalia.util.Callback updateCalibration = new com.bradalia.util.Callback(this, "updateCalibration", boolean.class);
    com.bradalia.util.Callback updateVisualState = new com.bradalia.util.Callback(this, "updateVisualState", VisualState.class);
    com.bradalia.util.Callback nextCalibrationStep = new com.bradalia.util.Callback(this, "nextCalibrationStep", VisualState.class, boolean.class);
    com.bradalia.util.Callback onLockOperateTimeout = new com.bradalia.util.Callback(this, "onLockOperateTimeout");
    com.bradalia.util.Callback onExit = new com.bradalia.util.Callback(this, "onExit");
    com.bradalia.util.Callback onTerminate = new com.bradalia.util.Callback(this, "onTerminate");
    /**
     * Chained on a failed new-lock setup: the lock deletion result triggers the house deletion,
     * and both paths end in onExit.
     */
    AugustApi.ApiCallback onSetupFailedDeletedLock = new AugustApi.ApiCallback(this, "onSetupFailedDeletedLock");
    AugustApi.ApiCallback onSetupFailedDeletedHouse = new AugustApi.ApiCallback(this, "onSetupFailedDeletedHouse");

    /**
     * Current pane. It is also set to EXITING so that status updates arriving after the user
     * leaves are ignored.
     */
    VisualState _state ;
    /**
     * The lock operation in flight. Null means nothing is pending, and it is the condition for
     * re-issuing a step after a reconnect.
     */
    BLEOperation _lastOp;
    CalibrationState _opState ;

    /**
     * Auto-relock value read at the start. A positive value means it was switched off and must be
     * written back. It is zeroed once restored so that onTerminate does not restore it twice.
     */
    int _everLock;
    int _unlockedAngle;
    int _lockedAngle;

    // this is true if the calibration was started as part of initial setup. In that case,
    // if the calibration is cancelled or does not complete successfully the new lock
    // and new house will be deleted from the backend.
    boolean _wasCalibrationOfNewLock;

    /**
     * Reset when the run connects and on every connected/disconnected transition. onConnectTimeout
     * measures elapsed time from it.
     */
    long _connectionTime;

    boolean _bWasDisconnected = false;

    /**
     * Stall positions are placed 800 beyond the outer measured angle and 800 below the inner one.
     * Target positions sit 200 inside them.
     */
    static final int STALL_POSITION_OFFSET = 800;
    static final int TARGET_POSITION_OFFSET = 200;

    /**
     * Set to 2 when the unlocked angle is below the locked angle, and to 1 otherwise. It is sent
     * before the stall and target writes.
     */
    int _orientation = 1; // orientation value depends on the mounting of the lock

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActionBarLayout(R.layout.submit_actionbar);
        super.onCreate(savedInstanceState);
        _lockId = (String)getIntent().getExtras().get(PARAM_LOCK_ID);
        // The order of these steps must match the VisualState ordinals, because _currpane is taken
        // from state.ordinal().
        addLayoutStep(R.layout.calibration_intro);
        addLayoutStep(R.layout.calibration_locked);
        addLayoutStep(R.layout.calibration_unlocked);
        addLayoutStep(R.layout.calibration_operate);
        addLayoutStep(R.layout.calibration_confirm);
        addLayoutStep(R.layout.calibration_success);
        addLayoutStep(R.layout.calibration_failed);
        enableStepIndicator(false);
        setTitle(getString(R.string.CALIBRATE));

        // make the next button invisible but not gone, so the layout keeps its space
        View nextButton = findViewById(R.id.next_button);
        nextButton.setVisibility(View.INVISIBLE);

        // Shows the intro pane. No lock work starts until the user presses next.
        updateVisualState(VisualState.INTRO);
        _wasCalibrationOfNewLock = getIntent().getBooleanExtra(PARAM_NEW_LOCK,false);

        // Views tagged "text" have their string re-parsed as HTML so that markup in the resources
        // renders.
        ArrayList<View> copyToUpdate = findViewsByTag((ViewGroup)getContentView(),"text");
        for (View textView : copyToUpdate) {
            TextView text = (TextView) textView;
            text.setText(Html.fromHtml(text.getText().toString()));
        }
        init();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The continueOnFailure flag on the returned request follows whether an offline key is
        // available for this lock.
        App.getApi().getLockInfo(_lockId,onLockInfoResponse).continueOnFailure = isOfflineKeyAvailable();
    }

    /**
     * Reached from the close confirmation dialog or the Done button.
     */
    @KeepName
    public void onTerminate() {
        LOG.info( "onTerminate");
        showWaitingMessage(getString(R.string.DISCONNECTING),true);
        // restore the autolock mode if it was changed
        if (_everLock > 0) {
            _lastOp = getCurrentLock().setAutoLock(_everLock, false);
        }
        // if this is a new lock calibration, and it was not completed successfully, then
        // delete the lock from the backend and remove the house
        if ( _wasCalibrationOfNewLock && _state != VisualState.SUCCESS) {
            LOG.info("Calibration during Setup was not completed successfully.  Deleting the newly added lock and house");

            App.getApi().deleteLock(_lockId, onSetupFailedDeletedLock);
        }else {
            dispatchEventMethod(onExit, 5 * 1000);
        }
        // From here on, onUpdateLockStatus ignores this lock's updates.
        _state = VisualState.EXITING;
    }

    @Override
    public void onBackPressed() {
        // ask for confirmation before exiting
        onClickClose(null);
    }

    @KeepName
    public void onSetupFailedDeletedLock(AugustApi.Response response) {
        // The house ID is looked up in the service's copy of the lock. If the lock is not found,
        // deleteHouse is still called with null. A failed lock deletion skips the house and exits
        // directly.
        if (response.status == AugustApi.Status.SUCCESS) {
            Map lock = getService().getUserLockByLockId(_lockId);
            String houseId = null;
            if (lock != null) {
                houseId = (String) lock.get("HouseID");
            }
            App.getApi().deleteHouse(houseId, onSetupFailedDeletedHouse);

        } else {
            onExit();
        }
    }

    @KeepName
    public void onSetupFailedDeletedHouse(AugustApi.Response response) {
        // Exits whatever the house deletion returned.
        onExit();
    }

    @KeepName
    public void onExit() {
        showWaitingMessage(null,false);

        // Success clears the back stack and opens HouseActivity for this lock. Otherwise a
        // new-lock run clears the stack into a refreshed keychain, and a plain recalibration just
        // finishes.
        if (_state == VisualState.SUCCESS) {
            // go back to the house page on success
            Map rslt = getService().getUserLockByLockId(_lockId);
            String houseId = null;
            if (rslt != null)
                houseId = (String) rslt.get("HouseID");
            Map params = new HashMap();
            params.put("lockId",_lockId);
            params.put("houseId",houseId);
            callActivityAndClearStackWithParams(HouseActivity.class,params);
        }
        else {
            // otherwise, return to the keychain
            boolean bProvision = getIntent().getBooleanExtra(PARAM_NEW_LOCK,false);

            if (bProvision){
                Map params = new HashMap();
                params.put("KEYCHAIN_REFRESH", true);
                callActivityAndClearStackWithParams(KeychainActivity.class, params);
            }else {
                finish();
            }
        }
    }

    @Override
    public void onClickNext(View v) {
        // bClicked=true lets the CONFIRM and SUCCESS panes act on the press. Other panes re-issue
        // their step's request.
        nextCalibrationStep(_state,true);
    }

    public void onClickError(View v) {
        resetCalibration();
    }

    /**
     * Only the pane and the pending-operation state are reset. The connection and _everLock are
     * kept, so a restarted run still restores the auto-relock captured the first time.
     */
    public void resetCalibration() {
        // restart the process
        updateVisualState(VisualState.INTRO);
        _lastOp = null;
        _opState = CalibrationState.UNSPECIFIED;
    }

    @Override
    public void onClickClose(View v) {
        LOG.info( "User clicked the 'Close' button");
        // Both dialogs route confirmation to onTerminate. Cancel passes null and does nothing.
        if (_wasCalibrationOfNewLock) {
            showConfirmationMessage(
                getString(R.string.PROVISION_exit_title),
                getString(R.string.PROVISION_exit_message),
                true,
                getString(R.string.PROVISION_exit_option_yes),
                onTerminate,
                getString(R.string.CANCEL),
                null);
        } else {
            showConfirmationMessage(
                getString(R.string.CALIBRATION_exit_title),
                getString(R.string.CALIBRATION_exit_message),
                true,
                getString(R.string.CALIBRATION_exit_option_yes),
                onTerminate,
                getString(R.string.CANCEL),
                null);
        }
    }

    public void onClickDone(View v) {
        LOG.info( "User clicked the 'Done' button");
        onTerminate();
    }

    @Override
    public void onUpdateLockStatus(AugustLockComm comm) {
        super.onUpdateLockStatus(comm);

        AugustLockComm lock = getCurrentLock() ;
        // Only updates for the lock being calibrated are handled, and only until exit starts. A
        // connection that is up but not yet secure is ignored.
        if ( comm == lock && _state != VisualState.EXITING) {
            if ( lock.isConnected()) {
                if ( lock.isConnectedSecurely()) {
                    // dispatch this event so it runs outside of this callback's context
                    if (_bWasDisconnected && _lastOp != null) {
                        // re-establish the calibration process by re-issuing the last command that was in progress
                        // when the lock was disconnected.
                        dispatchEventMethod(nextCalibrationStep, 0, _state, false); // false means don't simulate a button click
                    } else {
                        dispatchEventMethod(updateCalibration, 0, false);  // false means don't simulate a button click
                    }

                    // Clears the flag and restamps _connectionTime, so the 30 s window restarts at
                    // each secure connection.
                    wasDisconnected(false);
                }
            } else {
                wasDisconnected(true);
            }
        }
    }

    @Override
    public void onConnectTimeout(AugustLockComm comm) {
        // if connecting takes too long, go to the 'Failed' state and disconnect.
        long elapsed = System.currentTimeMillis()-_connectionTime;
        if (elapsed > ERROR_TIMEOUT) {
            showWaitingMessage(null, false);
            updateVisualState(VisualState.FAILED);
            disconnect();
        }
    }

    private void wasDisconnected(boolean bDisconnected) {
        _bWasDisconnected = bDisconnected;
        _connectionTime = System.currentTimeMillis();
    }

    @KeepName
    public void onLockOperateTimeout() {
        // if the user has not manually locked the lock within the set time, then reset to allow them to try again
        if ( _state == VisualState.OPERATE && _lastOp != null) {
            updateVisualState(VisualState.CONFIRM);
            _opState = CalibrationState.UNSPECIFIED;
            _lastOp = null;
        }
    }

    @KeepName
    public void updateVisualState(VisualState state) {
        // _state is set before updatePane so that the redraw and later callbacks see the new step.
        _state = state;
        _currpane = state.ordinal();
        updatePane();
    }

    protected void updateLockImageViewState(LockImageView.State lockState) {
        // shows the lock mechanism state on the current calibration page
        LockImageView imageView = (LockImageView)findViewById(R.id.lockImageView);
        imageView.setState(lockState);
    }

    @KeepName
    public void nextCalibrationStep(VisualState state, boolean bClicked) {
        // The passed state replaces _state. On a reconnect, the pane in effect before the drop is
        // re-run.
        _state = state;
        switch (_state) {
            case INTRO:
                // start the process...connect to the lock and read the auto-relock mode
                AugustLockComm lock = getService().getLockManager().getLockById(_lockId);
                if (lock != null) {
                    // Starts the 30 s connect window checked by onConnectTimeout.
                    _connectionTime = System.currentTimeMillis();
                    initCurrentLock(lock, AugustLockComm.ConnectionStrategy.CONNECTION_SIMPLE);
                    connectToLockAndRequestStatus(false);
                    // Its completion is read in updateCalibration through getAutoRelock.
                    _lastOp = getCurrentLock().getParameterValue((byte) 40);
                    _opState = CalibrationState.GET_RELOCK_STATE;
                    showWaitingMessage(getString(R.string.CALIBRATION_connecting), true);
                } else {
                    // If the lock is not known to the lock manager, the FAILED pane is dispatched
                    // instead of shown directly.
                    dispatchEventMethod(updateVisualState, 0, VisualState.FAILED);
                }
                break;
            case LOCKED:
                // prompt user to lock the mechanism, then read it
                _lastOp = getCurrentLock().getStatusValue((byte) 3);
                showWaitingMessage(getString(R.string.CALIBRATION_STEP_1_waiting), true);
                _opState = CalibrationState.GET_ANGLE_LOCKED;
                break;
            case UNLOCKED:
                // prompt user to unlock and read current angle
                _lastOp = getCurrentLock().getStatusValue((byte) 3);
                showWaitingMessage(getString(R.string.CALIBRATION_STEP_2_waiting), true);
                _opState = CalibrationState.GET_ANGLE_UNLOCKED;
                break;
            case OPERATE:
                // prompt to press the lock so that it can be finalized
                _lastOp = getCurrentLock().closeLock();
                updateLockImageViewState(LockImageView.State.PENDING_LOCK);    // show hourglass
                // A timeout is scheduled on every entry to OPERATE. A timeout that fires after the
                // pane has changed is a no-op.
                _handler.runLater(onLockOperateTimeout,LOCK_OPERATE_TIMEOUT);
                break;
            case CONFIRM:
            // No new request: the click flag goes straight to updateCalibration.
            case SUCCESS:
                updateCalibration(bClicked);
                break;
            case FAILED:
                // The FAILED pane's button restarts from INTRO.
                resetCalibration();
                break;
        }
    }

    @KeepName
    public void updateCalibration(boolean bClicked) {
        // The cast assumes every stored operation is an AugustLockOperation. When _lastOp is null,
        // the INTRO, LOCKED and UNLOCKED cases do nothing and wait for the user to press next.
        AugustLockOperation lastOp = (AugustLockOperation)_lastOp;
        AugustLockComm lock = getCurrentLock();

        switch (_state) {
            case INTRO:
                if (lastOp != null && lastOp.isComplete()) {
                    switch (_opState) {
                        case GET_RELOCK_STATE:
                            _everLock = lock.getAutoRelock();
                            // -1 is the value this code writes to disable auto-relock. Any other
                            // reading is kept in _everLock and replaced with -1.
                            if (_everLock != -1) {
                                _lastOp = lock.setAutoLock(-1, false);
                                _opState = CalibrationState.SET_RELOCK_OFF;
                            } else {
                                // read the auto-relock mode again
                                _lastOp = lock.getParameterValue((byte) 40);
                            }
                            break;
                        case SET_RELOCK_OFF:
                            showWaitingMessage(null,false);
                            // _lastOp is cleared, so the LOCKED pane waits for a press before
                            // reading the angle.
                            updateVisualState(VisualState.LOCKED);
                            _lastOp = null;
                            break;
                    }
                }
                break;
            case LOCKED:
                if (lastOp != null && lastOp.isComplete()) {

                    // _opState is not checked here: any completed operation in this pane is taken
                    // as the locked-angle read.
                    _lockedAngle = lock.getCurrentAngle();
                    showWaitingMessage(null,false);
                    updateVisualState(VisualState.UNLOCKED);
                    _lastOp = null;
                }
                break;
            case UNLOCKED:
                if (lastOp != null && lastOp.isComplete()) {
                    switch (_opState) {
                        case GET_ANGLE_UNLOCKED:
                            _unlockedAngle = lock.getCurrentAngle();
                            // Example: locked 12000 and unlocked 4000 differ by 8000, which is
                            // more than 5000, so orientation becomes 2 because unlocked is lower.
                            if (Math.abs(_lockedAngle-_unlockedAngle) > MINIMUM_DEGREES) {

                                // decide the orientation based on the locked angle relative to the unlocked angle
                                _orientation = _unlockedAngle < _lockedAngle ? 2 : 1;

                                // always send the orientation before the stall/target positions
                                _lastOp = lock.setOrientation(_orientation);
                                showWaitingMessage(getString(R.string.CALIBRATION_STEP_2_waiting_2), true);
                                _opState = CalibrationState.SET_ORIENTATION;
                            } else {
                                showWaitingMessage(null,false);
                                // _opState stays GET_ANGLE_UNLOCKED and _lastOp is cleared, so the
                                // next press repeats the unlocked read.
                                showErrorMessage(getString(R.string.CALIBRATION_STEP_2_error));
                                _lastOp = null;
                            }
                            break;
                        case SET_ORIENTATION:
                            // startPos is the larger of the two measured angles
                            int startPos;
                            if (_unlockedAngle < _lockedAngle) {
                                startPos = _lockedAngle;
                            } else {
                                startPos = _unlockedAngle;
                            }

                            // With the example above, startPos is 12000, so parameter 24 gets
                            // 12800 and parameter 26 gets 11800. Only the second write is stored
                            // in _lastOp, and its completion drives the next sub-step.
                            lock.setParameter((byte) 24, startPos + STALL_POSITION_OFFSET); // stall beyond the start position
                            _lastOp = lock.setParameter((byte) 26, startPos - TARGET_POSITION_OFFSET); // target just inside the start position
                            _opState = CalibrationState.SET_TARGET_CW;
                            break;
                        case SET_TARGET_CW:
                            // startPos is now the smaller of the two measured angles
                            if (_unlockedAngle < _lockedAngle) {
                                startPos = _unlockedAngle;
                            } else {
                                startPos = _lockedAngle;
                            }

                            // With the example, startPos is 4000, so parameter 25 gets 3200 and
                            // parameter 27 gets 4200.
                            lock.setParameter((byte) 25, startPos - STALL_POSITION_OFFSET); // stall beyond the start position
                            _lastOp = lock.setParameter((byte) 27, startPos + TARGET_POSITION_OFFSET); // target just inside the start position
                            _opState = CalibrationState.SET_TARGET_CCW;
                            break;
                        case SET_TARGET_CCW:
                            // make sure the lock status agrees
                            _lastOp = lock.requestLockStatus(false);
                            _opState = CalibrationState.GET_LOCK_STATUS;
                            break;
                        case GET_LOCK_STATUS:
                            // If the lock is not reported OPENED, nothing changes and the next
                            // status update checks again.
                            if (lock.getState() == AugustLockComm.State.OPENED) {
                                showWaitingMessage(null,false);
                                updateVisualState(VisualState.OPERATE);
                                updateLockImageViewState(LockImageView.State.UNLOCK);
                                _lastOp = null;
                            }
                            break;
                    }
                }
                break;
            case OPERATE:
                // wait for the user to lock the mechanism
                if (_lastOp != null && _lastOp.isComplete()) {
                    LockImageView.State lockViewState = null;
                    switch (lock.getState()) {
                        case CLOSING:
                            lockViewState = LockImageView.State.LOCKING;
                            break;
                        case CLOSED:
                            lockViewState = LockImageView.State.LOCK;
                            break;
                        case OPENING:
                            lockViewState = LockImageView.State.UNLOCKING;
                            break;
                        case OPENED:
                            lockViewState = LockImageView.State.UNLOCK;
                            break;
                    }
                    if (lockViewState!=null)
                        updateLockImageViewState(lockViewState);

                    LockImageView imageView = (LockImageView)findViewById(R.id.lockImageView);
                    // The pane advances only once the image shows LOCK, which only a CLOSED report
                    // sets.
                    if ( imageView.getState() == LockImageView.State.LOCK) {
                        updateVisualState(VisualState.CONFIRM);
                        _lastOp = null;
                    }
                }
                break;
            case CONFIRM:
                // _opState here may still be GET_LOCK_STATUS, or UNSPECIFIED after the operate
                // timeout. Both fall to the default branch.
                switch (_opState) {
                    case SET_RELOCK_STATE:
                        // the original auto-relock setting has been restored
                        if (lastOp != null && lastOp.isComplete()) {
                            showWaitingMessage(null,false);
                            updateVisualState(VisualState.SUCCESS);
                            _everLock = 0; // already restored, no need to restore it again on exit
                        }
                        break;
                    default:
                        if ( bClicked) {
                            // restore the original auto-relock setting if it was turned off
                            if ( _everLock >0) {
                                _opState = CalibrationState.SET_RELOCK_STATE;
                                _lastOp = lock.setAutoLock(_everLock, false);
                                showWaitingMessage(getString(R.string.CALIBRATION_finalizing), true);
                            } else {
                                updateVisualState(VisualState.SUCCESS);
                            }
                        }
                        break;
                }
                break;
            case SUCCESS:
                // The Done press on the success pane leaves through onTerminate.
                if ( bClicked) {
                    onTerminate();
                }
                break;
        }
    }
 }

/*
 * Runs a password reset or password change on top of the inherited sign-in step flow, picking the
 * path from a Reason passed in the launching intent. For a forgotten password it shows the begin
 * and identify layouts, sends an identify request for the entered phone number, and on success
 * lets onDetermineNextAuthenticationStep route to UPDATE_PASSWORD or to email or phone
 * verification. For a password change it starts directly at UPDATE_PASSWORD. updateState
 * dispatches each state to its handler, onUpdateNext submits the new password through
 * updateUserInfo, and onUpdatePasswordComplete moves to SUCCESS.
 */
package com.bradalia.app;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.ui.fragment.SetPasswordFragment;
import com.bradalia.util.LogUtil;
import com.bradalia.util.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

import proguard.annotation.KeepName;

public class ResetPasswordActivity extends SignInActivity {
	private static final LogUtil LOG = LogUtil.getLogger(ResetPasswordActivity.class);
	public static final String INTENT_PARAM_REASON = "CHANGE_PASSWORD_REASON";

	public enum Reason {
		FORGOT_PASSWORD,
		CHANGE_PASSWORD
	}

	Reason			_reason;

	/**
	 * Pane indices used for _currpane; -1 on the password and success panes means their layouts
	 * have not been appended yet, which addPasswordChangeLayouts checks and replaces.
	 */
	int LAYOUT_IDENTIFY = 1;
	int LAYOUT_PASSWORD = -1;
	int LAYOUT_SUCCESS = -1;

	@Override
	public void initLogin() {
		// Cleared first so that a missing intent or a missing extra both reach the fallback below.
		_reason = null;
		Intent i = getIntent();
		if (i != null)
			_reason = (Reason)i.getSerializableExtra(INTENT_PARAM_REASON);
		if (_reason == null) {
			LOG.warn("No Reason was specified when starting the ResetPasswordActivity.");
			_reason = Reason.FORGOT_PASSWORD;
		}
		LOG.info("Initializing Reset Password with reason = {}", _reason);

		switch (_reason) {
			case FORGOT_PASSWORD:
				addLayoutStep(R.layout.reset_password_begin);
				addLayoutStep(R.layout.reset_password_identify);
				setUsernameType(UsernameType.PHONE);
				setTitle(getString(R.string.RESET_PASSWORD));
			break;
			case CHANGE_PASSWORD:
				// First page is the password page instead
				LAYOUT_SIGNIN = -1;
				addPasswordChangeLayouts();
				updateState(State.UPDATE_PASSWORD);
				setTitle(getString(R.string.CHANGE_PASSWORD));
				((TextView)findViewById(R.id.password_prompt)).setText("");
			break;
		}

	}

	@Override
	public boolean addMissingLayouts(State finalState) {
		// Password layouts are appended after whatever super adds, but only super's result is
		// returned to the caller.
		boolean bRetval = super.addMissingLayouts(finalState);
		addPasswordChangeLayouts();
		return bRetval;
	}

	@Override
	public void onBeginFlow() {
		// Intentionally empty
	}
	
	// Handles the response to the identify request
	@Override
	public void onResponseLogin(AugustApi.Response resp) {
		showWaitingMessage(null, false);
		
		if (resp.status == AugustApi.Status.SUCCESS) {
			Map accessObject = App.getApi().getAccessObject();
			// The identify call counts as a match only when the access object carries a non-empty
			// userId; otherwise the unknown-user alert is shown.
			if (accessObject != null && accessObject.get("userId") != null && !((String)accessObject.get("userId")).isEmpty()) {
				LOG.info("Got onResponseLogin");
				onDetermineNextAuthenticationStep(State.UPDATE_PASSWORD, State.EMAIL_START, State.PHONE_START);
			} else {
				LOG.warn("Could not reset password because user is unknown");
				showAlertDialog(getString(R.string.RESET_PASSWORD), getString(R.string.RESET_PASSWORD_unknown_user));
			}
		} else {
			LOG.warn("Could not reset password.  response.status = {}", resp.status);
			showAlertDialog(getString(R.string.RESET_PASSWORD), getString(R.string.RESET_PASSWORD_error));
		}
	}
	
	@Override
	public State getNextState() {
		State nextState = _state;

		switch (_state) {
			case EMAIL_VERIFY:
			case PHONE_VERIFY:
				onDetermineNextAuthenticationStep(State.UPDATE_PASSWORD, State.PHONE_START, State.EMAIL_START);
				nextState = _state; // since it changed inside onDetermineNextAuthenticationStep()
			break;
			default:
				nextState = super.getNextState();
		}

		return nextState;
	}
	
	@Override
	public void updateState(State newState) {
		LOG.info("updateState - oldState={}  newState={}", _state, newState);
		switch (newState) {
			case PHONE_START:
				// When the other channel is already validated, a verification is sent straight
				// away and newState is nulled, so super.updateState is skipped and _state stays as
				// it was.
				if (newState == State.PHONE_START && !_bPhoneValidated && _bEmailValidated) {
					sendPhoneVerification(null);
					newState = null;
				}
			break;
			case EMAIL_START:
				if (newState == State.EMAIL_START && !_bEmailValidated && _bPhoneValidated) {
					sendEmailVerification(null);
					newState = null;
				}
			break;
			case IDENTIFY:
				onIdentify();
			break;
			case UPDATE_PASSWORD: 
				onUpdatePassword();
			break;
			case SUCCESS: 
				onUpdateSuccess();
			break;
		}
		if (newState != null)
			super.updateState(newState);
	}
	
	@Override
	public boolean onValidateNext() {
		boolean bRetval = true;
		TextView textEdit;
		
		// IDENTIFY needs a non-empty field for the current username type, UPDATE_PASSWORD defers
		// to the password rating, and every other state uses onValidateNextImpl.
		switch (_state) {
			
			case IDENTIFY:
				switch (_usernameType) {
					case EMAIL:
						textEdit = (TextView)findViewById(R.id.email);
						bRetval = !textEdit.getText().toString().isEmpty();
						break;
					case PHONE:
						textEdit = (TextView)findViewById(R.id.phonenumber);
						bRetval = !textEdit.getText().toString().isEmpty();
						break;
					default:
						bRetval = false;
						LOG.warn("Unrecognized usernameType '{}' inside onValidateNext", _usernameType.toString());
				}
				break;
				
			case UPDATE_PASSWORD: {
				SetPasswordFragment setPasswordFrag = (SetPasswordFragment)getFragmentManager().findFragmentById(R.id.password_fragment);
				ValidateUtil.PasswordRating passwordRating = setPasswordFrag.getPasswordRating();
				bRetval = passwordRating.isNextButtonEnabled();
				}
				break;
				
			default: {
				bRetval = onValidateNextImpl();
			}
		}
		
		return bRetval;
	}
	
	@Override
	public void onUpdateNext() {
		// The inherited handling runs before the state-specific submit below.
		super.onUpdateNext();
		SetPasswordFragment setPasswordFrag;
		
		switch (_state) {
			case IDENTIFY: 
				// The identify request is sent only when getInitialIdentifier returns true; its
				// reply arrives in onResponseLogin.
				if (getInitialIdentifier()) {
					showWaitingMessage(getString(R.string.RESET_PASSWORD_waiting_start), true);
					App.getApi().identify(App.getSettings().getInstallToken(), _loginIdentifier, onResponseLogin);
				}
			break;
				
			case SIGN_UP_START:
				updateState(State.IDENTIFY);
				break;
				
			case UPDATE_PASSWORD: 
				setPasswordFrag = (SetPasswordFragment)getFragmentManager().findFragmentById(R.id.password_fragment);
				ValidateUtil.PasswordRating passwordRating = setPasswordFrag.getPasswordRating();
				// Submitting uses isAcceptable, which is a separate check from the
				// isNextButtonEnabled used to enable the button.
				if (passwordRating.isAcceptable()) {
					LOG.info("Password is good enough.  Rating = {}", passwordRating);
					Map<String,String> params = new HashMap<String,String>();
					params.put("password", setPasswordFrag.getPassword());
					App.getApi().updateUserInfo(params, onUpdatePasswordComplete);
					showWaitingMessage(getString(R.string.RESET_PASSWORD_waiting_end), true);
				} else {
					// passwordRating will give us some hints as to what failed
					ValidateUtil.showPasswordEvaluationDialog(this, passwordRating);
				}
			
			break;
		}
	}
	
	public void onIdentify() {
		_currpane = LAYOUT_IDENTIFY;
		updatePane();
		showKeyboard();
	}
	
	public void onUpdatePassword() {
		setTitle(getString(R.string.RESET_PASSWORD));
		// When layouts were just added, the state is re-entered through runUIMethod instead of
		// looking up the password fragment in this pass.
		if (addMissingLayouts(State.UPDATE_PASSWORD))
			runUIMethod(updateState, State.UPDATE_PASSWORD);
		else {
			SetPasswordFragment frag = (SetPasswordFragment)getFragmentManager().findFragmentById(R.id.password_fragment);
			frag.setPasswordHint(R.string.RESET_PASSWORD_password_hint);
			
			_currpane = LAYOUT_PASSWORD;
			updatePane();
			showKeyboard();
		}
	}
	
	public AugustApi.ApiCallback onUpdatePasswordComplete = new AugustApi.ApiCallback(this, "onUpdatePasswordComplete");
	@KeepName
	public void onUpdatePasswordComplete(AugustApi.Response resp) {
		showWaitingMessage(null, false);

		if (resp.status == AugustApi.Status.SUCCESS) {
			updateState(State.SUCCESS);
		} else {
			showAlertDialog(getString(R.string.RESET_PASSWORD), getString(R.string.RESET_PASSWORD_error));
		}
	}
	
	@Override
	public void onUpdateSuccess() {
		LOG.trace("onUpdateSuccess");
		// A password change returns RESULT_OK to the caller and closes; a forgotten-password reset
		// shows the success pane instead.
		switch(_reason) {
			case CHANGE_PASSWORD:
				setResult(RESULT_OK);
				finish();
			break;
			case FORGOT_PASSWORD:
				setTitle(getString(R.string.PASSWORD_CHANGED));
				if (addMissingLayouts(State.SUCCESS))
					runUIMethod(updateState, State.SUCCESS);
				else {
					_currpane = LAYOUT_SUCCESS;
					updatePane();
				}
			break;
		}
	}
	
	public void onClickSignIn(View v) {
		LOG.info("User clicked 'Sign In' button");
		// Calls the inherited onUpdateSuccess, bypassing this class's override.
		super.onUpdateSuccess();
	}
	
	@Override
	public void onClickBack(View v) {
		LOG.info("User clicked 'Back' button");
		// For a password change, Back cancels the whole activity with RESULT_CANCELED rather than
		// stepping back a pane.
		switch (_reason) {
			case CHANGE_PASSWORD:
				setResult(RESULT_CANCELED);
				finish();
			break;
			default:
				super.onClickBack(v);
			break;
		}
	}

	protected boolean addPasswordChangeLayouts() {
		boolean bRetval = false;

		if (LAYOUT_PASSWORD == -1) {
			// The two panes follow the highest existing index, in the same order as the
			// addLayoutStep calls. For example, with email 3, phone 4 and sign-in 2, password
			// becomes 5 and success becomes 6.
			LAYOUT_PASSWORD = Math.max(Math.max(LAYOUT_EMAIL, LAYOUT_PHONE), LAYOUT_SIGNIN) + 1;
			addLayoutStep(R.layout.reset_password_end);

			LAYOUT_SUCCESS = LAYOUT_PASSWORD + 1;
			addLayoutStep(R.layout.reset_password_success);
			getContentView().requestLayout();
			bRetval = true;
		}
		return bRetval;
	}
	
}

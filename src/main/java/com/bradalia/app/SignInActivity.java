package com.bradalia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.util.AugustPhoneUtil;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;
import com.bradalia.util.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import proguard.annotation.KeepName;

/**
 * The Sign-In Activity class.
 */
public class SignInActivity extends SignUpBaseActivity {

	/** The maximum number of post-sign-up retries. */
	public static final int MAX_POST_SIGN_UP_RETRIES = 10;

	public static final int MIN_POST_SIGN_UP_TIMEOUT = 1000;

	/** The layout-flag not yet added. */
	int LAYOUT_FLAG_NOT_YET_ADDED = -1;

	/** The layout for signin. */
	int LAYOUT_SIGNIN = 0;

	int signUpRetry = 0;

	/**
	 * The log.
	 */
	private static final LogUtil LOG = LogUtil.getLogger(SignInActivity.class);

	 /** The email display. */
	 String _email, _emailDisplay;
	 /** our method of authentication. */
	 UsernameType _usernameType;

	 /** The phone display. */
	 String _phoneDisplay, _phoneNormalized;

	 /** Used when email or phone verification is necessary. */
	 String _loginIdentifier;


	//////////////////
	// Enums
	/**
	 * How the user identifies themselves at login.
	 */
	enum UsernameType {
		EMAIL, PHONE
	}



	//////////////////
	// Callbacks
	/** The callback from authentication requests to the cloud API. */
	com.bradalia.util.Callback onResponseLogin = new AugustApi.ApiCallback(this,"onResponseLogin");

	/**
	 * Gets called when the activity is just created
	 *
	 * @param savedInstanceState the saved instance state
	 */
	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// sets the login pane
		initLogin();
		init();
		updatePane();

		enableStepIndicator(false);
	}

	@Override protected void onResume() {
		super.onResume();

		App.getApp().getVisibleSessionModel().resetCounter();
	}

	////////////////////////////////////////
	// Setup
	////////////////////////////////////////


	@Override protected void onServiceConnected() {
	}

	/** Sets up the login-pane UI. */
	public void initLogin() {
		addLayoutStep(R.layout.login_form);
		setUsernameType(UsernameType.PHONE);
		setTitle(getString(R.string.SIGNIN));
	}


	//////////////////
	// Listeners
	/* @see com.bradalia.app.SignUpBaseActivity#onValidateNext() */
	@Override public boolean onValidateNext() {
		boolean valid = false;
		final String email = ((TextView) findViewById(R.id.email)).getText().toString();
		final String phone = ((TextView) findViewById(R.id.phonenumber)).getText().toString();
		final String password = ((TextView) findViewById(R.id.password)).getText().toString();
		boolean hasEmail = !email.isEmpty();
		final boolean hasPhone = !phone.isEmpty();
		final boolean hasPassword = !password.isEmpty();

		switch (_usernameType) {
			case EMAIL:
				valid = (hasEmail && hasPassword) || isDebugLogin(email, password);
				break;
			case PHONE:
				valid = (hasPhone && hasPassword);
				break;
			default:
				LOG.warn("Unrecognized usernameType '{}' inside onValidateNext",
						_usernameType.toString());
				break;
		}
		return valid;
	}


	/* @see com.bradalia.app.SignUpBaseActivity#onUpdateNext() */
	@Override public void onUpdateNext() {
		LOG.info("onUpdateNext - state = {}", _state);
		switch (_state) {
			case SIGN_UP_START:{
				onBeginFlow();
				break;
			}

			case PHONE_START:{
				_phoneNormalized = getNormalizedPhone(R.id.phonenumber_fragment);
				sendPhoneVerification(_phoneNormalized);
				break;
			}

			case PHONE_VERIFY:{
				verifyPhone(_phoneNormalized);
				break;
			}

			case EMAIL_START:{
				_email = _emailDisplay = getEmailEntry();
				sendEmailVerification(_email);
				break;
			}

			case EMAIL_VERIFY:{
				verifyEmail(_email);
				break;
			}

			default:{
				LOG.warn("Unrecognized state '{}' inside onUpdateNext",
						_state.toString());
				break;
			}
		}
	}


	/** This is one of the most critical methods, because it manages state transitions.  In general we want to send the next user to whatever
	 * action is required to progress with the current authentication flow - be it verifying email, or starting login.
	 * This method is responsible for preparing the necessary UI changes and make sure the view pager displays the correct sub-view.
	 * @param newState - The new state that the flow is transitioning to.*/
	/* @see com.bradalia.app.SignUpBaseActivity#updateState(SignUpBaseActivity.State) */
	@Override @KeepName public void updateState(State newState) {
		LOG.info("updateState - oldState={}  newState={}", _state, newState);

		Map access = null;
		if (_service != null) {
			access = App.getApi().getAccessObject();
		}

		switch (newState) {
			case SIGN_UP_START:{
				_currpane = LAYOUT_SIGNIN;
				updatePane();

				break;
			}

			case PHONE_START:{
				if (addMissingLayouts(newState)) {
					return;
				}
				if ((Boolean) access.get("hasPhone")) {
					sendPhoneVerification(_phoneNormalized);
					newState = State.PHONE_VERIFY;
				}
				_currpane = LAYOUT_PHONE;
				updatePane();
				updatePhoneVerify(_phoneDisplay, newState);
				break;
			}

			case PHONE_VERIFY:{
				_currpane = LAYOUT_PHONE;
				updatePane();
				updatePhoneVerify(_phoneDisplay, newState);
				break;
			}

			case EMAIL_START:{
				if (addMissingLayouts(newState)) {
					return;
				}

				if ((Boolean) access.get("hasEmail")) {
					sendEmailVerification(_email);
					newState = State.EMAIL_VERIFY;
				}
				_currpane = LAYOUT_EMAIL;
				updatePane();
				updateEmailVerify(_emailDisplay, newState);
				break;
			}

			case EMAIL_VERIFY:{
				_currpane = LAYOUT_EMAIL;
				updatePane();
				updateEmailVerify(_emailDisplay, newState);
				break;
			}

			case SUCCESS:{
				onUpdateSuccess();
				break;
			}

			default:{
				break;
			}
		}

		_state = newState;
	}

	/* @see com.bradalia.app.SignUpBaseActivity#onPostValidation(com.bradalia.api.AugustApi.Response) */
	@KeepName @Override public void onPostValidation(AugustApi.Response response) {

		super.onPostValidation(response);

		/* at this point, the user may have verified either email or phone, but not both.  Let's grab the phone or email so we can update the
		 * email / phone verification page. */
		if ((response.status == AugustApi.Status.SUCCESS) && (((!_bPhoneValidated)
				&& _bEmailValidated) || ((!_bEmailValidated) && _bPhoneValidated))) {
			final Map responseMap = Data.getMapFromJSON((JSONObject) response.payload);
			if (responseMap.containsKey("email")) {
				_emailDisplay = (String) responseMap.get("email");
			} else if (responseMap.containsKey("phone")) {
				_phoneDisplay = AugustPhoneUtil.getFormattedPhoneNumber((
						String) responseMap.get("phone"));
			}
		}
	}

	/**
	 * Final success screen tasks.
	 */
	public void onUpdateSuccess() {
		callActivityAndClearStack(KeychainActivity.class);
	}

	/* @see com.bradalia.app.SignUpBaseActivity#onAnimationEnd(android.view.animation.Animation) */
	@Override public void onAnimationEnd(final Animation animation) {
		super.onAnimationEnd(animation);
		switch (_state) {
			case PHONE_START:
			case PHONE_VERIFY:{
				setTitle(getString(R.string.VERIFY_PHONE));
				break;
			}

			case EMAIL_START:
			case EMAIL_VERIFY:{
				setTitle(getString(R.string.VERIFY_EMAIL));
				break;
			}

			default:{
				break;
			}
		}
	}


	//////////////////
	// Add steps
	/** Sets the username type, as either email or phone.
	 * @param usernameType
	 *             The username type to set */
	void setUsernameType(final UsernameType usernameType) {
		_usernameType = usernameType;
		View view = null;
		switch (usernameType) {
			case EMAIL:{
				// hides the phone fragment, and shows the email-address EditText
				findViewById(R.id.phonenumber_fragment_login).setVisibility(View.GONE);
				view = findViewById(R.id.email);
				view.setVisibility(View.VISIBLE);
				view.requestFocus();
				((TextView) findViewById(R.id.SIGNIN_toggle_signin_method)).setText(R.string.SIGNIN_method_phone);
				break;
			}

			case PHONE:{
				// hides the email-address EditText, and shows the phone fragment
				findViewById(R.id.email).setVisibility(View.GONE);
				view = findViewById(R.id.phonenumber_fragment_login);
				view.setVisibility(View.VISIBLE);
				view.requestFocus();
				((TextView) findViewById(R.id.SIGNIN_toggle_signin_method)).setText(R.string.SIGNIN_method_email);
				break;
			}

			default:{
				LOG.warn("Unrecognized usernameType '{}' inside setUsernameType",
						usernameType.toString());
				break;
			}
		}
		updateNextButton();
	}


	////////////////////////////////////////
	// Background methods
	/** Prepares member vars for authentication after reading initial identifier parameters from the main screen.
	 * @return True if parameters are valid, false otherwise. */
	public boolean getInitialIdentifier() {
		dismissKeyboard();
		switch (_usernameType) {
			case EMAIL:{
				_email = _emailDisplay = getEmailEntry();
				final boolean isValidEmail = ValidateUtil.validateEmailAddress(_email);
				if (!isValidEmail) {
					showAlertDialog(getString(R.string.SIGNIN), getString(R.string.SIGNIN_invalid_email));
					return false;
				}
				_loginIdentifier = "email:" + _email;
				return true;
			}

			case PHONE:{
				_phoneDisplay = getPrefixedPhone(R.id.phonenumber_fragment_login);
				_phoneNormalized = getNormalizedPhone(R.id.phonenumber_fragment_login);
				final boolean validPhone = ValidateUtil.validatePhoneNumber(_phoneDisplay);
				if (!validPhone) {
					showAlertDialog(getString(R.string.SIGNIN), getString(R.string.SIGNIN_invalid_phone));
					return false;
				}

				_loginIdentifier = "phone:" + _phoneNormalized;
				return true;
			}

			default:{
				LOG.warn("Unrecognized usernameType '{}' inside onUpdateNext",
						_usernameType.toString());
				break;
			}
		}
		return false;
	}

	/**
	 * Call this when the user clicks the Sign In button on the first screen. Initiates the authentication flow with the API.
	 */
	public void onBeginFlow() {

		final String password = getInputText(R.id.password);

		// debug credentials open the debug settings screen instead of signing in
		if (_usernameType.equals(UsernameType.EMAIL) && isDebugLogin(getEmailEntry(), password)) {
			LOG.warn("User has unlocked the Debug Settings Activity.  Showing it now...");
			callActivity(DebugSettingsActivity.class, false);
			finish();
			return;
		}

		// get the identifier
		if (!getInitialIdentifier()) {
			return;
		}
		final String installToken = App.getSettings().getInstallToken();

		// contact cloud
		App.getApi().login(installToken, _loginIdentifier, password, onResponseLogin);
		showWaitingMessage(getString(R.string.SIGNIN_waiting), true);
	}

	/**
	 * Determine the next authentication step.  As the user enters credentials, re-determine which step is necessary to complete.
	 *
	 * @param success the success
	 * @param emailState the email state
	 * @param phoneState the phone state
	 */
	public void onDetermineNextAuthenticationStep(
			final State success,
			final State emailState,
			final State phoneState) {

		if (isUserAuthenticatedAndVerified()) {
			updateState(success);
		} else {
			switch (_usernameType) {
				case EMAIL:{
					runUIMethod(updateState, emailState);
					break;
				}

				case PHONE:{
					runUIMethod(updateState, phoneState);
					break;
				}

				default:{
					LOG.warn(
							"Unrecognized usernameType '{}' inside onDetermineNextAuthenticationStep",
							_usernameType.toString());
					break;
				}
			}
		}
	}



	////////////////////////////////////////
	// Response Methods
	////////////////////////////////////////

	/** Upon a successful login, we need to update the next authentication step (the user may have
	 * only supplied one of phone / email, but not the other, and so technically we are not yet 'Authenticated' and must now move the user to
	 * the next step, verifying email or phone.
	 *
	 * @param response - The backend cloud or other response. */
	@KeepName public void onResponseLogin(final AugustApi.Response response) {
		showWaitingMessage(null, false);

		final Map access;
		if (response.status == AugustApi.Status.SUCCESS) {
			access = App.getApi().getAccessObject();
			final Boolean hasEmail = access != null && (Boolean) access.get("vPassword");
			if (hasEmail) {
				onDetermineNextAuthenticationStep(State.SUCCESS, State.EMAIL_START, State.PHONE_START);
			} else {
				showAlertDialog(getString(R.string.SIGNIN), getString(R.string.SIGNIN_invalid_auth));
			}
		} else if (response.payload != null) {
			showAlertDialog(getString(R.string.SIGNIN), getString(R.string.SIGNIN_general_error));
		}
	}



	////////////////////////////////////////
	// Listeners
	////////////////////////////////////////
	/* (non-Javadoc)
	 * @see com.bradalia.app.SignUpBaseActivity#onClickBack(View) */
	@Override public void onClickBack(final View v) {
		LOG.info("User clicked the 'Back' button");

		finish();
		onIncompleteExit();
	}

	/** Checks whether the email entry matches the stored debug secret. */
	public boolean isDebugLogin(final String email, final String password) {
		final String secretDebugLogin = App.getSettings().getEncryptedValue(
				"debugPassword");
		return ((email != null) && email.equals(secretDebugLogin));
	}

	/**
	 * helper method
	 * @return boolean that indicates whether user is authenticated or verified
	 */
	public boolean isUserAuthenticatedAndVerified(){
        final Map access = App.getApi().getAccessObject();
        return ((App.getApi().isAuthenticated()) && ((Boolean) access.get("hasEmail")) && ((Boolean) access.get("hasPhone")));
	}

	/* @see com.bradalia.app.SignUpBaseActivity#getNextState() */
	@Override public State getNextState() {

		final Map access = App.getApi().getAccessObject();

        if (isUserAuthenticatedAndVerified()) {
            return State.SUCCESS;
        } else if (!((Boolean) access.get("hasEmail"))) {
            return State.EMAIL_START;
        } else if (!((Boolean) access.get("hasPhone"))) {
            return State.PHONE_START;
        } else {
            return (_state != null ? _state.getNextState() : State.SIGN_UP_START);
        }
    }

	/** This method checks if all the UI layouts the infinite pager needs are present.  Here it is checking for the email and phone layouts.
	 * It will add them, if necessary, as well as switch active panes in the process.
	 */
	public boolean addMissingLayouts(final State state) {
		boolean retval = false;
		if (((state == State.PHONE_VERIFY) || (state == State.PHONE_START)) && (LAYOUT_PHONE == -1)) {
			addLayoutStep(R.layout.signup_mobile);
			LAYOUT_PHONE = _currpane + 1;

			addLayoutStep(R.layout.signup_email);
			LAYOUT_EMAIL = _currpane + 2;

			getContentView().requestLayout();
			runUIMethod(updateState, state);
			retval = true;
		} else if (((state == State.EMAIL_VERIFY) || (state == State.EMAIL_START)) && (LAYOUT_EMAIL == -1)) {
			addLayoutStep(R.layout.signup_email);
			LAYOUT_EMAIL = _currpane + 1;

			addLayoutStep(R.layout.signup_mobile);
			LAYOUT_PHONE = _currpane + 2;

			getContentView().requestLayout();
			runUIMethod(updateState, state);
			retval = true;
		}
		init();

		return retval;
	}

	/* @see com.bradalia.app.SignUpBaseActivity#updateNextButton() */
	@Override public void updateNextButton() {
		final boolean enabled = onValidateNext();
		findViewById(R.id.next_button).setEnabled(enabled);
	}

	/** The user has clicked the 'Reset Password' button. */
	public void onClickResetPassword(final View v) {
		LOG.info("User clicked the 'Reset Password' button");

		final Map params = new HashMap<>();
		params.put("CHANGE_PASSWORD_REASON", ResetPasswordActivity.Reason.FORGOT_PASSWORD);
		callActivityWithParams(ResetPasswordActivity.class, true, params);
	}

	/** The user has clicked the 'Use Phone / Use Email' button next to the email/phone EditText
	 * fragment. */
	public void onClickToggleLoginMethod(final View v) {
		LOG.info("User clicked the 'Change Login Method' button");
		switch (_usernameType) {
			case EMAIL:{
				setUsernameType(UsernameType.PHONE);
				break;
			}

			case PHONE:{
				setUsernameType(UsernameType.EMAIL);
				break;
			}

			default:{
				LOG.warn("Unrecognized usernameType '{}' inside onClickToggleLoginMethod",
						_usernameType.toString());
				break;
			}
		}
	}

	/* @see com.bradalia.app.SignUpBaseActivity#onClickResendPhoneVerification(android.view.View) */
	@KeepName @Override public void onClickResendPhoneVerification(final View v) {
		LOG.info("User clicked the 'Resend Phone Verification' button");
		sendPhoneVerification(_phoneNormalized);
	}

	/* The base reads the email pane's field, which stays empty when the code went to the address on file. */
	@KeepName @Override public void onClickResendEmailVerification(final View v) {
		sendEmailVerification(_email);
	}

	/** User has clicked the 'I don't have my phone anymore' link, linking to a webpage with instructions */
	public void onClickLostPhone(final View v) {
		LOG.info("User clicked the 'Lost Phone' button");
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(getString(R.string.SIGNIN_lost_phone_url)));
		startActivity(i);
	}
}

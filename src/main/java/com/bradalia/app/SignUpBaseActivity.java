/*
 * Runs the phone and email verification steps of sign-up and its back navigation over a fixed
 * State order. Sending a code goes through requestValidation, which reports to onPostValidation
 * and moves the UI to PHONE_VERIFY or EMAIL_VERIFY. Checking a typed code goes through
 * validateIdentifier, which reports to onPostValidate. That handler advances past _state only when
 * the access object's vPhone or vEmail flag is true. Back steps to the previous state or, with
 * none, finishes and signs out.
 */
package com.bradalia.app;

import android.text.Html;
import android.view.View;

import com.bradalia.api.AugustApi;
import com.bradalia.ui.CustomLayout;
import com.bradalia.ui.fragment.PhoneEditFieldFragment;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.util.Map;

import org.json.JSONObject;

import proguard.annotation.KeepName;

public class SignUpBaseActivity extends MultipaneFormActivity {

    private static final LogUtil LOG = LogUtil.getLogger(SignUpBaseActivity.class);

    public @KeepName void updateState(State s) { }

    com.bradalia.util.Callback updateState = new com.bradalia.util.Callback(this, "updateState", State.class);

    public @KeepName void onPostValidation(AugustApi.Response rsp) {
        LOG.debug("onPostValidation");
        showWaitingMessage(null, false);
        if (rsp.payload != null) {
            Map data = Data.getMapFromJSON((JSONObject) rsp.payload);
            // On success the next state follows the request URI, tested for "email" before
            // "phone", so a URI holding both goes to EMAIL_VERIFY and one holding neither changes
            // nothing; any other status shows the payload's message.
            if (rsp.status == AugustApi.Status.SUCCESS) {
                // go on to verifying email field if success
                if (rsp.requestUri.contains("email")) {
                    runUIMethod(updateState, State.EMAIL_VERIFY);

                } else if (rsp.requestUri.contains("phone")) {
                    runUIMethod(updateState, State.PHONE_VERIFY);
                }
            } else {    
                showAlertDialog(getString(R.string.SIGNUP), (String) data.get("message"));
            }
        }
    }

    /**
     * Sends the code typed in the verifycode field together with the address; the result arrives
     * in onPostValidate, and the address is returned unchanged.
     */
    protected String verifyEmail(String e) {
        showWaitingMessage(getString(R.string.VERIFYING), true);
        String code = getInputText(R.id.verifycode);
        App.getApi().validateIdentifier("email", e, code, onPostValidate);
        return e;
    }

    public String getEmailEntry() {
        return getInputText(R.id.email);
    }
    
    /**
     * Each phone getter needs fragmentId to name a PhoneEditFieldFragment known to the fragment
     * manager; any other fragment type fails the cast.
     */
    public String getPrefixedPhone(int fragmentId) {
        PhoneEditFieldFragment f = (PhoneEditFieldFragment) getFragmentManager().findFragmentById(fragmentId);
        return f.getPhoneNumber();
    }

    public String getNormalizedPhone(int fragmentId) {
        PhoneEditFieldFragment f = (PhoneEditFieldFragment) getFragmentManager().findFragmentById(fragmentId);
        return f.getNormalizedPhoneNumber();
    }
    
    public String getRegionCode(int fragmentId) {
        PhoneEditFieldFragment f = (PhoneEditFieldFragment) getFragmentManager().findFragmentById(fragmentId);
        return f.getRegionCode();
    }
    
    /**
     * The method-name strings must match the handlers exactly: requests that send a code report to
     * onPostValidation, requests that check a code report to onPostValidate.
     */
    com.bradalia.util.Callback onPostValidation = new AugustApi.ApiCallback(this, "onPostValidation");
    com.bradalia.util.Callback onPostValidate = new AugustApi.ApiCallback(this, "onPostValidate");

    /**
     * Resets signUpRetry and sets maxretries to 0 on the returned request; the waiting message
     * stays until onPostValidation hides it.
     */
    protected void sendEmailVerification(String e) {
        signUpRetry = 0;
        showWaitingMessage(getString(R.string.SIGNUP_send_email), true);
        App.getApi().requestValidation("email", e, onPostValidation).maxretries = 0;
    }

    @Override
    public void onClickBack(View v) {
        LOG.info("User clicked 'Back'");
        // Going back from SIGN_UP_START or SUCCESS yields null, so the activity finishes and
        // onIncompleteExit signs the user out.
        State s = getPrevState();
        if (s != null) {
            updateState(s);
        } else {
            finish();
            onIncompleteExit();
        }
    }

    protected void sendPhoneVerification(String e) {
        signUpRetry = 0;
        showWaitingMessage(getString(R.string.SIGNUP_send_phone), true);
        App.getApi().requestValidation("phone", e, onPostValidation).maxretries = 0;
    }

    protected String verifyPhone(String e) {
        showWaitingMessage(getString(R.string.VERIFYING), true);
        String code = getInputText(R.id.verifycode);
        App.getApi().validateIdentifier("phone", e, code, onPostValidate);
        return e;
    }

    int signUpRetry = 0;
    boolean _bPhoneValidated;

    /**
     * A SUCCESS status alone does not advance: the matching vPhone or vEmail flag of the API's
     * access object must also be true, otherwise an invalid-code alert is shown; a null access
     * object shows nothing.
     */
    public @KeepName void onPostValidate(AugustApi.Response rsp) {
        LOG.debug("onPostValidate");
        showWaitingMessage(null, false);
        if (rsp.payload != null) {
            Map data = Data.getMapFromJSON((JSONObject) rsp.payload);
            if (rsp.status == AugustApi.Status.SUCCESS) {
                Map user = App.getApi().getAccessObject();
                if (user != null) {
                    if (rsp.requestUri.contains("email")) {
                        _bEmailValidated = (boolean)user.get("vEmail");
                        if (_bEmailValidated) {  // continue to the next sign-up state
                            // Advances from _state, e.g. PHONE_VERIFY (5) goes to EMAIL_START (6).
                            runUIMethod(updateState, getNextState());
                        } else {
                            showAlertDialog(getString(R.string.SIGNUP),
                                    getString(R.string.SIGNUP_invalid_verification));
                        }
                    } else if (rsp.requestUri.contains("phone")) {
                        _bPhoneValidated = (boolean)user.get("vPhone");
                        if (_bPhoneValidated) {  // continue to the next sign-up state
                            runUIMethod(updateState, getNextState());
                        } else {
                            showAlertDialog(getString(R.string.SIGNUP),
                                    getString(R.string.SIGNUP_invalid_verification));
                        }
                    }
                }
            } else {    
                showAlertDialog(getString(R.string.SIGNUP), (String) data.get("message"));
            }
        }
    }

    /**
     * qregState picks the flex animation step: 1 for EMAIL_VERIFY, 0 for EMAIL_START or any other
     * state. Only EMAIL_VERIFY fills the prompt with the address and dismisses the keyboard; every
     * call disables the content.
     */
    public void updateEmailVerify(String newEmail, State s) {
        int qregState = 0;
        switch (s) {
        case EMAIL_START:
            qregState = 0;
            break;
        case EMAIL_VERIFY:
            qregState = 1;
            setText(R.id.email_verify, Html.fromHtml(String.format(
                    getString(R.string.SIGNUP_email_2), newEmail)));
            break;

        }
        CustomLayout fl = getCurrentVerticalGroup();
        transition = fl.applyFlexAnimation(qregState, this);
        fl.startAnimation(transition);
        enableContent(false);
        if (s == State.EMAIL_VERIFY)
            dismissKeyboard();
    }

    /**
     * Same steps as updateEmailVerify for PHONE_START and PHONE_VERIFY, but it clears the
     * verifycode field on every call and does not dismiss the keyboard.
     */
    public void updatePhoneVerify(String phone, State s) {
        int qregState = 0;
        switch (s) {
        case PHONE_START:
            qregState = 0;
            break;
        case PHONE_VERIFY:
            qregState = 1;
            setText(R.id.mobile_verify, Html.fromHtml(String.format(
                    getString(R.string.SIGNUP_mobile_number_2), phone)));
            break;
        }
        setText(R.id.verifycode, null);
        CustomLayout fl = getCurrentVerticalGroup();
        transition = fl.applyFlexAnimation(qregState, this);
        fl.startAnimation(transition);
        enableContent(false);
    }

    enum State {
        SIGN_UP_START, SET_PASSWORD, PHOTO_START, PHOTO_SELECTED, PHONE_START, PHONE_VERIFY, EMAIL_START, EMAIL_VERIFY, PHOTO_UPLOAD, PHOTO_ERROR, SUCCESS, IDENTIFY, UPDATE_PASSWORD;

        /**
         * Steps in declaration order; PHOTO_ERROR returns null because a step into SUCCESS is
         * turned into -1.
         */
        State getNextState() {
            int s = this.ordinal() + 1;
            if (s == SUCCESS.ordinal())
                s = -1;
            return s < 0 ? null : values()[s];
        }

        // even ordinals step back two states, odd ordinals one; SUCCESS has no previous state
        State getPrevState() {
            int s = this.ordinal();
            if (s == SUCCESS.ordinal())
                s = -1;
            // E.g. EMAIL_START (6) minus 2 gives PHONE_START (4), and PHONE_VERIFY (5) minus 1
            // also gives PHONE_START; for SUCCESS, -1 % 2 is -1 in Java, so it becomes -2 and
            // returns null.
            s -= (s % 2) == 0 ? 2 : 1;
            return s < 0 ? null : values()[s];
        }
    }
    
    /**
     * Current sign-up step read by both getNextState and getPrevState; a null value makes
     * getNextState restart at SIGN_UP_START.
     */
    State _state = SignUpBaseActivity.State.SIGN_UP_START;

    public State getNextState() {
        return _state != null ? _state.getNextState() : SignUpBaseActivity.State.SIGN_UP_START ;
    }

    public State getPrevState() {
        return _state.getPrevState();
    }

    public @KeepName void onClickResendPhoneVerification(View v) {
        LOG.info("User clicked 'Resend Phone Verification'");
        String e = getNormalizedPhone(R.id.phonenumber_fragment);
        sendPhoneVerification(e);
    }

    public @KeepName void onClickResendEmailVerification(View v) {
        LOG.info("User clicked 'Resend Email Verification'");
        String e = getInputText(R.id.email);
        sendEmailVerification(e);
    }
    
    public void onIncompleteExit() {
        LOG.warn("inside onIncomleteExit");
        if (_service != null) {
            _service.signOut(this);
        }
    }

    boolean _bEmailValidated;

    int LAYOUT_PHONE = -1;

    int LAYOUT_EMAIL = -1;
}

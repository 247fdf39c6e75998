package com.bradalia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bradalia.service.AugustService;
import com.bradalia.ui.IToolbarAction;
import com.bradalia.ui.Toolbar;
import com.bradalia.util.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Display a end user license agreement, and see if the user agrees
 *
 * This needs to work either Before the user signs in - for the first usage ever of the app.
 * Or Afterwards, for when the terms need to be accepted again by a returning user
 *
 * It accepts a boolean Intent input parameter INTENT_ID_USER_TYPE
 * - if true, then this is a new user
 * - if false, then this is for a user that has already logged in sometime previously
 *
 * At the end the flow continues differently based upon this input parameter:
 *       a new user goes to the Sign Up activity,
 *       an authenticated returning user goes to the House or Keychain activity
 */
public class EulaActivity extends Activity implements IToolbarAction
{
    /** basic logger */
    private static final LogUtil LOG = LogUtil.getLogger(EulaActivity.class);

    /**
     * Intent boolean parameter used to indicate the user's status.
     * true when this is a new user
     */
    public static final String INTENT_ID_USER_TYPE = EulaActivity.class.getName()+".USER_TYPE";

    /** Indicates whether this is a new user
     * When an already known user returns to the app, this is false
     * When a user is initializing new, then this is true.
     * The value comes from the INTENT_ID_USER_TYPE Intent input parameter
     */
    boolean isNewUser = true;

    /** The toolbar shown for new users */
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // just display the EULA layout
        setContentView(R.layout.eula);
        getWindow().setType ( WindowManager.LayoutParams.TYPE_SYSTEM_ALERT );

        // determine which type of user this is
        isNewUser = getIntent().getExtras().getBoolean(INTENT_ID_USER_TYPE,false);

        // The read above defaults to false, so an intent without the key treats the user as
        // returning. An intent with no extras at all throws there.
        LOG.debug("==NEW USER is:" + isNewUser);
    }

    @Override
    protected void onStart()
    {
        // Runs on every onStart, so the layout for the user type is reapplied each time the screen
        // becomes visible.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (isNewUser)
        {
            // this is either a new user, or a user who's direction is unknown
            toolbar.setVisibility(View.VISIBLE);
            // initialize the toolbar
            toolbar.setTitle(App.getApp().getString(R.string.EULA_title_welcome));
            toolbar.setNextVisible(false);
            toolbar.setPrevVisible(true);
            toolbar.setTitleStyle(R.style.promo_action_bar_title);

            // use the promo style up arrow
            toolbar.setPrevIcon(App.getApp().getResDrawable(R.drawable.ic_actionbar_up_promo));
            // make the toolbar buttons background transparent
            toolbar.findViewById(R.id.form_buttons).setBackgroundColor(Color.TRANSPARENT);

            // New users get no "Later" option. Only returning users may postpone.
            findViewById(R.id.eulaRemindLater).setVisibility(View.GONE);

            LOG.debug("Finished");
        }
        else
        {
            // for a user coming BACK to this app, there is less acceptance needed
            toolbar.setVisibility(View.GONE);
            // Returning users see different copy and can choose "Later".
            findViewById(R.id.eulaRemindLater).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.eulaLine1)).setText(R.string.EULA_user_msg_up_user_old_line_1);
            ((TextView)findViewById(R.id.eulaLine2)).setText(R.string.EULA_user_msg_up_user_old_line_2);
            ((TextView)findViewById(R.id.eulaLine3)).setText(R.string.EULA_user_msg_up_user_old_line_3);
            ((TextView)findViewById(R.id.eulaLineDown1)).setText(R.string.EULA_user_msg_down_user_old_line_1);
        }

        super.onStart();
    }

    // --------------------------- UI EVENT HANDLERS ----------------

    /**
     * Captures the onClick event for the "Agree" button
     *
     * This may be called as the default 'onClick' event from the View layout
     * when screen init is done according to XML
     * Or, it may be called if we bind this method to the onClick event
     * according to the layout
     */
    public void onClickAgree(View v)
    {
        LOG.info("User clicked Agree button");

        // update the user's context so they don't see this again
        App.getApi().putUserEula(true,isNewUser,null);

        // putUserEula has a null callback, so the flow moves on without waiting for the server to
        // record acceptance.
        onAgreeComplete(true);
    }

    /**
     * Captures the onClick event for the "Later" button
     *
     * This may be called as the default 'onClick' event from the View layout
     * when screen init is done according to XML
     * Or, it may be called if we bind this method to the onClick event
     * according to the layout
     */
    public void onClickLater(View v)
    {
        LOG.info("User clicked Later button");
        // "Later" records nothing and skips launchOnResume, but still moves on to the next screen.
        onAgreeComplete(false);
     }

    /**
     * Captures the onClick event for the "Privacy" button
     *
     * This may be called as the default 'onClick' event from the View layout
     * when screen init is done according to XML
     * Or, it may be called if we bind this method to the onClick event
     * according to the layout
     */
    public void onClickEulaPrivacy(View v)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "http://blog.vendor.example/privacy-policy/" ));
        startActivity(browserIntent);
    }

    /**
     * Captures the onClick event for the "Terms Of Service" button
     *
     * This may be called as the default 'onClick' event from the View layout
     * when screen init is done according to XML
     * Or, it may be called if we bind this method to the onClick event
     * according to the layout
     */
    public void onClickEulaTermsOfService(View v)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "http://blog.vendor.example/terms-of-service/" ));
        startActivity(browserIntent);
    }

    /**
     * Captures the onClick event for the "License Agreement" button
     *
     * This may be called as the default 'onClick' event from the View layout
     * when screen init is done according to XML
     * Or, it may be called if we bind this method to the onClick event
     * according to the layout
     */
    public void onClickEulaLicenseAgreement(View v)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "http://blog.vendor.example/end-user-license-agreement" ));
        startActivity(browserIntent);
    }

    // ----------------------- IToolBarAction -----------------------

    @Override
    public void onClickNext(View v) {}

    @Override
    public void onClickBack(View v)
    {
        LOG.info("User clicked 'Back'");
        // Only closes this screen. No acceptance is recorded.
        finish();
    }

    //----------------------- INTERNALS ----------------

    @Override
    protected void onResume()
    {
        super.onResume();
        dismissKeyboard();
     }

    @Override
    protected void onPause()
    {
        // Any pause while the API reports authenticated finishes this screen. That includes
        // opening the privacy, terms or license links in a browser.
        super.onPause();

        // if the user had logged in from some other path
         if (App.getApi().isAuthenticated())
        {
            // the likelihood is that the user has logged in on some other screen (like the
            // promotional slides screens, etc.
            // No need to go through the remaing steps of this Activity
            finish();
        }
    }

    /**
     * Complete the user screen flow after the EULA has been acted upon by the user
     *
     * @param isAgreed Indicates whether the user has agreed or not
     */
    void onAgreeComplete(boolean isAgreed)
    {
        // if the user agreed then access to the service that is running is now OK
        if (isAgreed)  App.getApp().launchOnResume(null);

        // either progress to the next activity, which is 'SignUp' if necessary otherwise move onto the next
        // screen in the flow
        gotoNextActivity();

        // we're done with this EULA screen
        finish();
    }

    /**
     * dismisses any keyboard that is showing
     */
    void dismissKeyboard()
    {
        // go ahead and attempt to close the keyboard if it is on
        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                // getCurrentFocus() returns null when no view has focus. The resulting exception
                // is caught below and only logged.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        catch ( Throwable err )
        {
            LOG.warn("Error when dismissing keyboard");
        }
    }

    /**
     * Routes a new user to Sign Up, and an authenticated returning user
     * to the KeyChain or House activity
     */
    public void gotoNextActivity()
    {
        // New users always go to Sign Up, whatever the authentication state.
        if (isNewUser)
        {
            // go to the sign up activity
            Intent i = new Intent(this, SignUpActivity.class);
            startActivity(i);
            finish();
        }
        else
        {
            Map<String, Object> extras = new HashMap<String, Object>();
            // Returning users move on only with a token, an authenticated API and a service whose
            // user is complete. Otherwise nothing starts, and onAgreeComplete still finishes this
            // screen.
            if (App.getApi().getAccessToken() != null
                    && App.getApi().isAuthenticated())
            {
                LOG.info("User is authenticated.");
                // proceed with the flow
                AugustService service = App.getApp().getService();
                if (service != null && service.isUserComplete())
                {
                    String houseId = service.getLastHouseId();
                    String lockId = service.getLastLockId();
                    Class nextActivity = KeychainActivity.class;
                    Object[] houses = service.getUserHouses();
                    // HouseActivity needs at least one house and a lock id. houseId is not checked
                    // and may be null.
                    if (houses != null && lockId != null &&houses.length > 0)
                    {
                        nextActivity = HouseActivity.class;
                        extras.put("houseId", houseId);
                        extras.put("lockId", lockId);
                    }

                    LOG.info("Proceeding to the " + nextActivity.getName());
                    Intent i = new Intent(this, nextActivity);
                    addParamsToIntent(i, extras);

                    startActivity(i);
                    finish();
                }
            }
        }
    }

    protected void addParamsToIntent(Intent i, Map<String, ?> params)
    {
        Iterator<String> iter = params.keySet().iterator();
        while (iter.hasNext())
        {
            String key = iter.next();
            Object value = params.get(key);
            // The typed branches come before Serializable because String, Integer and Boolean are
            // Serializable too. This order makes each use its own putExtra overload.
            if (value instanceof String)
            {
                i.putExtra(key, (String) value);
            }
            else if (value instanceof Integer)
            {
                i.putExtra(key, ((Integer) value).intValue());
            }
            else if (value instanceof Boolean)
            {
                i.putExtra(key, ((Boolean) value).booleanValue());
            }
            else if (value instanceof Serializable)
            {
                i.putExtra(key, (Serializable) value);
            }
            else
            {
                // A null value matches no branch, so it is logged and skipped. A null houseId
                // therefore never reaches the intent.
                LOG.warn("Could not add key '{}' to Intent.  The class {} was not recognized", key, value != null ? value.getClass().getName() : null);
            }

        }
    }

}

/*
 * Runs a sign-up screen made of flipper panes that, depending on an intent mode, can also act as a
 * single-pane screen for changing an email address or a mobile number. onCreate reads the mode,
 * adds the panes in an order that the LAYOUT_ indices must match, and shows the first state. After
 * that, updateState maps each State to a pane and fills it in. Each step forward is checked by
 * onValidateNext and carried out by onUpdateNext; for sign-up this chains createSession,
 * createNewUser and the photo upload through API callbacks that come back into updateState. The
 * names, email, phone and chosen photo live in fields shared by all of these steps, and in the
 * change modes getNextState and getPrevState finish the activity with a result.
 */
package com.bradalia.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.model.AugustImage;
import com.bradalia.ui.PersonImageView;
import com.bradalia.ui.fragment.PhoneEditFieldFragment;
import com.bradalia.ui.fragment.SetPasswordFragment;
import com.bradalia.util.AugustPhoneUtil;
import com.bradalia.util.LogUtil;
import com.bradalia.util.ValidateUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import proguard.annotation.KeepName;

public class SignUpActivity extends SignUpBaseActivity
{
  //--------------------------------------------------------------
  private static final LogUtil
    LOG = LogUtil.getLogger(SignUpActivity.class);

  /**
   * ACTION_VERIFICATION_SMS is added to the IntentFilter built in onCreate, INTENT_PARAM_MODE is
   * the extra that chooses the mode, and the two INTENT_DATA_ keys carry the changed value back to
   * the caller in getNextState.
   */
  public final static String
    ACTION_VERIFICATION_SMS = "VerifyUserViaSms",
    INTENT_PARAM_MODE = "SignUpMode",
    INTENT_DATA_CHANGED_EMAIL = "ChangedEmail",
    INTENT_DATA_CHANGED_MOBILE = "ChangedMobile";

  /**
   * A failed post-sign-up login is retried after MIN_POST_SIGN_UP_TIMEOUT milliseconds while
   * signUpRetry is below MAX_POST_SIGN_UP_RETRIES. A verification code passes when its length is
   * at least MIN_VERIFY_CODE_LENGTH: "1234" is rejected and "12345" is accepted, and the content
   * of the code is not checked.
   */
  public final static int
    MAX_POST_SIGN_UP_RETRIES = 10,
    MIN_POST_SIGN_UP_TIMEOUT = 1000,  // In milliseconds
    MIN_VERIFY_CODE_LENGTH = 5;

  /**
   * MODE_SIGN_UP is 0, which is also what Bundle.getInt returns when the extra is absent, so an
   * intent without a mode opens full sign-up.
   */
  public final static int
    MODE_SIGN_UP = 0,
    MODE_CHANGE_EMAIL = 1,
    MODE_CHANGE_MOBILE = 2;

  //--------------------------------------------------------------
  com.bradalia.util.Callback onResponseCreateSession =
    new AugustApi.ApiCallback( this, "onResponseCreateSession" );

  /**
   * Receives the createNewUser result that onResponseCreateSession requests.
   */
  com.bradalia.util.Callback onResponseCreateNewUser =
    new AugustApi.ApiCallback( this, "onResponseCreateNewUser" );

  /**
   * A plain Callback rather than an ApiCallback, because it is scheduled with runLater to start a
   * login rather than receive a response.
   */
  com.bradalia.util.Callback onPostSignUp = new com.bradalia.util.Callback( this, "onPostSignUp" );

  /**
   * Receives the uploadProfileImage result started in the PHOTO_UPLOAD state.
   */
  AugustApi.ApiCallback onProfilePhotoUploaded =
    new AugustApi.ApiCallback( this, "onProfilePhotoUploaded" );

  com.bradalia.util.Callback testVerifyEmail = new com.bradalia.util.Callback( this, "testVerifyEmail" );

  /**
   * Receives the login result from onPostSignUp and decides whether to retry.
   */
  AugustApi.ApiCallback onCheckUserPostSignUp =
    new AugustApi.ApiCallback( this, "onCheckUserPostSignUp" );

  /**
   * The same chooser serves as the dialog shown by onClickPhoto and decodes the picked image in
   * onActivityResult, so setActivity must be called on it in onCreate.
   */
  PhotoChooser
    photoChooser = new PhotoChooser();

  /**
   * _first and _last are captured when leaving the first pane. _email and _phone are set by
   * verifyEmail and verifyPhone. All four are shown on the success pane, and the last two are also
   * returned in the change modes.
   */
  String
    _first,
    _last,
    _email,
    _phone;

  /**
   * Stays null until onActivityResult decodes a picked image; the photo states use it to enable
   * and allow Next, and PHOTO_UPLOAD sends it.
   */
  Bitmap
    _photo = null;

  //--------------------------------------------------------------
  int _mode = MODE_SIGN_UP;

  //--------------------------------------------------------------
  // These states map to the panes of the sign-up screen flipper.

  final int LAYOUT_SIGNUP_START = 0;
  /**
   * These indices are flipper positions from the order of addLayoutStep in sign-up mode;
   * LAYOUT_PHONE and LAYOUT_EMAIL are assigned per mode in onCreate.
   */
  final int LAYOUT_SET_PASSWORD = 1;
  final int LAYOUT_PHOTO = 2;
  /**
   * The sixth pane added in sign-up mode; onAnimationEnd tests the same value as a literal 5.
   */
  final int LAYOUT_SUCCESS = 5;

  //--------------------------------------------------------------
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    LOG.debug( "Activity is being created" );

    // Reads the mode before any pane is added, because the mode decides which panes exist and
    // where they sit.
    Intent intent = this.getIntent();
    if( (intent != null) && (intent.getExtras() != null) )
    {
      Integer mode = intent.getExtras().getInt( INTENT_PARAM_MODE );
      if( mode != null )
        _mode = mode;
    }

    switch( _mode )
    {
      case MODE_SIGN_UP:
      {
        this.setTitle( getString( R.string.SIGNUP ) );

        // ---------------------------------------
        // Enable the step indicator, set its size
        enableStepIndicator( true );
        // Only sign-up mode turns on the step indicator; both change modes switch it off.
        initDialogProgress( 5, R.layout.progress_indicator_number, 0 );

        // ---------------------------------------
        _state = State.SIGN_UP_START;

        // Pane indices are zero based wrt the view flipper.
        LAYOUT_PHONE = 3;
        // The change modes set these same fields to 0, since each of them adds only one pane.
        LAYOUT_EMAIL = 4;

        // ---------------------------------------
        addLayoutStep( R.layout.signup_form );     // 0  -> 0
        // Adding a pane here fixes its flipper index, so inserting or reordering a line means
        // updating the LAYOUT_ constants to match.
        addLayoutStep( R.layout.signup_password ); // 1  -> 1
        addLayoutStep( R.layout.signup_photo );    // 2  -> 2
        addLayoutStep( R.layout.signup_mobile );   // 3  -> 3
        addLayoutStep( R.layout.signup_email );    // 4  -> 4
        addLayoutStep( R.layout.signup_complete ); // 5  -> 5
        break;
      }

      case MODE_CHANGE_EMAIL:
      {
        this.setTitle( getString( R.string.CHANGE_EMAIL ) );
        enableStepIndicator( false );

        // Change-email mode starts straight at the email pane, and getPrevState cancels the
        // activity from this state.
        _state = State.EMAIL_START;
        LAYOUT_EMAIL = 0;
        addLayoutStep( R.layout.signup_email ); // 0 -> 0
        break;
      }

      case MODE_CHANGE_MOBILE:
      {
        this.setTitle( getString( R.string.CHANGE_PHONE ) );
        enableStepIndicator( false );

        // Change-mobile mode starts straight at the phone pane, and its mobile prompt text is
        // blanked below.
        _state = State.PHONE_START;
        LAYOUT_PHONE = 0;
        addLayoutStep( R.layout.signup_mobile ); // 0 -> 0

        // ---------------------------------------
        TextView prompt = (TextView)findViewById( R.id.mobile_prompt );
        prompt.setText( "" );
        break;
      }

      default:
      {
        LOG.warn( "Unrecognized mode {} inside onCreate", _mode );
        break;
      }
    }

    // -------------------------------------------------------------
    PhoneEditFieldFragment phoneFragment = (PhoneEditFieldFragment)
      getFragmentManager().findFragmentById(R.id.phonenumber_fragment);

    // Pressing the keyboard action in the phone field runs onClickNext, the same path as the Next
    // button.
    if( phoneFragment != null )
    {
      phoneFragment.setImeAction( new Runnable()
      {
        @Override
        public void run() { onClickNext( phoneFragment.getView() ); }
      });
    }

    // -------------------------------------------------------------
    IntentFilter filter = new IntentFilter();
    filter.addAction( ACTION_VERIFICATION_SMS );
    filter.addCategory( Intent.CATEGORY_DEFAULT );

    // -------------------------------------------------------------
    photoChooser.setActivity( this );

    // Shows the pane for the starting state chosen by the switch above.
    updateState( _state );

    init();
  }

  @Override
  protected void onServiceConnected()
  {
  }

  @Override
  protected void onStart()
  {
    LOG.trace( "Activity is being started" );
    super.onStart();
  }

  @Override
  protected void onResume()
  {
    LOG.trace( "Activity is being resumed" );
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    LOG.trace( "Activity is being paused" );
    super.onPause();
  }

  @Override
  protected void onStop()
  {
    LOG.trace( "Activity is being stopped" );
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    LOG.trace( "Activity is being destroyed" );
    super.onDestroy();
  }

  //--------------------------------------------------------------
  @Override
  @KeepName
  public void updateState( State s )
  {
    // Sets _state before the switch so that every branch, and any helper it calls, sees the new
    // state.
    LOG.info( "updateState() oldState={} newState={}", _state, s );

    _state = s;
    switch( _state )
    {
      case SIGN_UP_START:
        _currpane = LAYOUT_SIGNUP_START;
        updatePane();
        break;

      case SET_PASSWORD:
      {
        // Hides any waiting message, such as one left from an earlier step, before the password
        // pane is shown.
        showWaitingMessage( null, false );

        _currpane = LAYOUT_SET_PASSWORD;
        updatePane();

        // -------------------------------------------------------
        SetPasswordFragment frag = (SetPasswordFragment)
          getFragmentManager().findFragmentById( R.id.password_fragment );

        // Assumes the password fragment is present, as it is in the signup_password pane.
        frag.setPasswordHint( R.string.SIGNUP_password_hint );
        break;
      }

      case PHOTO_START:
      case PHOTO_SELECTED:
      {
        dismissKeyboard();

        _currpane = LAYOUT_PHOTO;
        updatePane();

        // PHOTO_START shows a default image and a prompt. PHOTO_SELECTED, reached from
        // onActivityResult, confirms the chosen photo and shows the full name captured earlier.
        if( _state == State.PHOTO_START )
        {
          Bitmap bmp = BitmapFactory.decodeResource
            (getResources(), R.drawable.profile_default);
          PersonImageView imageView =
            (PersonImageView)getCurrentPane().findViewById( R.id.imageView );
          imageView.setImageBitmap( bmp );

          TextView text = (TextView)getCurrentPane().findViewById( R.id.textView );
          text.setText( getString( R.string.SIGNUP_new_photo ) );
        }
        else
        {
          TextView text = (TextView)getCurrentPane().findViewById( R.id.textView );
          text.setText( getString( R.string.SIGNUP_good_photo ) );

          // Built from the fields set in onUpdateNext, so a name missing there shows as "null"
          // here.
          String fullname = _first + " " + _last;
          TextView textView = (TextView)getCurrentPane().findViewById( R.id.nameTextView );
          textView.setText( fullname );
        }

        break;
      }

      case PHOTO_ERROR:
      {
        // Goes back to the photo pane with a failure message; a later Next from this state retries
        // the upload via PHOTO_UPLOAD.
        _currpane = LAYOUT_PHOTO;

        TextView text = (TextView)getCurrentPane().findViewById( R.id.textView );
        text.setText( getString( R.string.SIGNUP_photo_upload_failed ) );

        updatePane();
        break;
      }

      // Stays on the current pane with a blocking waiting message; onProfilePhotoUploaded later
      // moves on to SUCCESS or PHOTO_ERROR.
      case PHOTO_UPLOAD:
      {
        // -------------------------------------------------------
        showWaitingMessage(
          getString( R.string.SIGNUP_uploading_photo ), true );

        getService().uploadProfileImage( _photo, onProfilePhotoUploaded );
        break;
      }

      case PHONE_START:
      case PHONE_VERIFY:
      {
        _currpane = LAYOUT_PHONE;
        updatePane();

        // -------------------------------------------------------
        String prefixedPhone = getPrefixedPhone( R.id.phonenumber_fragment );

        updatePhoneVerify( prefixedPhone, s );
        break;
      }

      case EMAIL_START:
      case EMAIL_VERIFY:
      {
        _currpane = LAYOUT_EMAIL;
        updatePane();

        // -------------------------------------------------------
        String email = getInputText( R.id.email );

        updateEmailVerify( email, s );
        break;
      }

      // End of the sign-up flow: hides both navigation buttons and the step indicator, then fills
      // the summary from the saved fields and photo.
      case SUCCESS:
      {
        _currpane = LAYOUT_SUCCESS; // success page
        updatePane();

        dismissKeyboard();
        findViewById( R.id.next_button ).setVisibility( View.INVISIBLE );
        findViewById( R.id.prev_button ).setVisibility( View.INVISIBLE );
        enableStepIndicator( false );

        // -------------------------------------------------------
        TextView text = (TextView)getCurrentPane().findViewById( R.id.fullname );
        text.setText( _first + " " + _last );

        text = (TextView)getCurrentPane().findViewById( R.id.email );
        text.setText( _email );

        text = (TextView)getCurrentPane().findViewById( R.id.phonenumber );
        text.setText( _phone );

        PersonImageView imageView = (PersonImageView)getCurrentPane().findViewById( R.id.imageView );
        imageView.setImageBitmap( _photo );
        break;
      }
    }
  }

  /**
   * Only handles results from the photo chooser request; a cancelled or failed pick leaves the
   * pane as it is.
   */
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
    ImageView imageView = (ImageView)findViewById( R.id.imageView );

    if( requestCode == PhotoChooser.ACTION_SELECT_PHOTO )
    {
      if( resultCode == Activity.RESULT_OK )
      {
        LOG.info( "Got photo selected by user" );

        Bitmap bmp = photoChooser.handleImageIntent( imageView, data );

        if( bmp != null )
        {
          // Saves the picked bitmap under the name "me" before it is stored in _photo and shown.
          AugustImage.writeImageFile( this, "me", bmp );

          _photo = bmp;

          ImageView scaledView =
            (ImageView)getCurrentPane().findViewById( R.id.imageView );
          scaledView.setImageBitmap( bmp );
          // Moving to PHOTO_SELECTED updates the pane text and lets the photo checks in
          // onValidateNext and updateNextButton pass.
          updateState( State.PHOTO_SELECTED );
        }
        else
        {
          showPopupMessage
            (getString( R.string.SELECTING_PHOTO_FAILURE ));
        }
      }
    }
  }

  //--------------------------------------------------------------------
  //
  // These methods verify email and phone number.
  //
  // They are called by onUpdateNext.

  protected String verifyPhone()
  {
    // Stores the prefixed form for display and return, while the base check is given the
    // normalized form of the same field.
    _phone = getPrefixedPhone( R.id.phonenumber_fragment );
    super.verifyPhone( getNormalizedPhone( R.id.phonenumber_fragment ) );
    return _phone;
  }

  protected String verifyEmail()
  {
    // Whatever the base method returns becomes _email, which is shown on success and returned in
    // change-email mode.
    _email = super.verifyEmail( getInputText( R.id.email ) );
    return _email;
  }

  @KeepName
  public void testVerifyEmail()
  {
    verifyEmail();
  }

  // -------------------------------------------------------
  @KeepName
  public void onCheckUserPostSignUp( AugustApi.Response rsp )
  {
    LOG.trace( "onCheckUserPostSignUp" );

    // Only a failure is handled here. Example: with signUpRetry at 9, one more login is scheduled
    // and the counter becomes 10, so the next failure clears the waiting message and shows the
    // timeout error.
    if( rsp.status == AugustApi.Status.FAILURE )
    {
      if( signUpRetry < MAX_POST_SIGN_UP_RETRIES )
      {
        LOG.debug( "Trying again.  This is retry #{}", signUpRetry );
        CallbackHandler.getInstance().runLater
          ( onPostSignUp, MIN_POST_SIGN_UP_TIMEOUT );
      }
      else
      {
        showWaitingMessage( null, false );

        runUIMethod( showErrorMessage, getString( R.string.SIGNUP_timeout ) );
      }

      // Counts every failure, including the final one that stops retrying.
      ++signUpRetry;
    }
  }

  //--------------------------------------------------------------
  public void onClickPhoto( View view )
  {
    LOG.info( "User clicked photo" );

    FragmentManager fm = getFragmentManager();

    FragmentTransaction ft = fm.beginTransaction();
    // Removes any chooser already shown under the same tag so that only one dialog exists; show
    // reuses the "dialog" tag so the next click can find this one.
    Fragment prev = fm.findFragmentByTag( "dialog" );

    if( prev != null )
      ft.remove( prev );

    // Putting the transaction on the back stack lets Back close the chooser dialog.
    ft.addToBackStack( null );

    photoChooser.show( ft, "dialog" );
  }

  /**
   * Logs in with the entered email and password after sign-up;
   * the result goes to onCheckUserPostSignUp.
   */
  @KeepName
  public void onPostSignUp()
  {
    LOG.trace( "onPostSignUp" );

    // Reads both values from the email and password fields on screen, not from the saved fields.
    String email    = getInputText( R.id.email );
    String password = getInputText( R.id.password );

    // Uses the install token from settings and reports to onCheckUserPostSignUp, which may
    // schedule this method again.
    App.getApi().login
      ( App.getSettings().getInstallToken(),
        email,
        password,
        onCheckUserPostSignUp );

    dismissKeyboard();
  }

  // --------------------------------------------------------
  @KeepName
  public void onProfilePhotoUploaded( AugustApi.Response rsp )
  {
    LOG.trace( "onProfilePhotoUploaded" );
    // The waiting message from PHOTO_UPLOAD is cleared whatever the outcome.
    showWaitingMessage( null, false );

    if( rsp.status == AugustApi.Status.SUCCESS )
      runUIMethod( updateState, State.SUCCESS );
    else
      runUIMethod( updateState, State.PHOTO_ERROR );
  }

  //-----------------------------------------------------------------
  public void createSession()
  {
    // First network step after the password pane; onResponseCreateSession continues the chain to
    // createNewUser.
    App.getApi().createSession
      ( App.getSettings().getInstallToken(), onResponseCreateSession);

    showWaitingMessage( getString( R.string.SIGNUP_waiting ), true );
  }

  public boolean validateVerifyPassword()
  {
    boolean bRetval = true;

    // -------------------------------------------------------
    SetPasswordFragment frag = (SetPasswordFragment)
      getFragmentManager().findFragmentById( R.id.password_fragment );

    // Uses isAcceptable as the gate, which is a separate check from the isNextButtonEnabled used
    // to enable the button, and shows the evaluation dialog when it fails.
    ValidateUtil.PasswordRating pwdRating = frag.getPasswordRating();
    bRetval = pwdRating.isAcceptable();

    if( !bRetval )
    {
      ValidateUtil.showPasswordEvaluationDialog( this, pwdRating );
    }

    return bRetval;
  }

  public boolean validateVerifyPhone()
  {
    boolean bRetval;

    // -------------------------------------------------------
    ViewGroup currPane = getCurrentVerticalPane();
    // Empty fields fail immediately, and the state-specific checks below run only when every field
    // has text.
    bRetval = validateFieldsNonEmpty( currPane );

    // -------------------------------------------------------
    if( bRetval == true )
    {
      switch( _state )
      {
        case PHONE_START:
        {
          PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
          String phoneNumberInput  = getNormalizedPhone( R.id.phonenumber_fragment );
          try
          {
            // With a null default region, libphonenumber only parses a number written in
            // international form with a leading plus sign. A parse failure and a number rejected
            // by isValidNumber both end in the catch block.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse( phoneNumberInput, null );
            if( phoneUtil.isValidNumber( phoneNumber ) == false )
              throw new Exception( "{} is not a valid phone number" );

            bRetval = true;
          }
          catch( Exception e )
          {
            bRetval = false;
            LOG.info
              ("Could not parse phone number entered by user '{}'.  "+
               "Prompting him to enter it again", phoneNumberInput);

            // The alert includes an example number for the region selected in the phone fragment,
            // put into the resource text with String.format.
            String regionCode = getRegionCode( R.id.phonenumber_fragment );
            String examplePhoneText =
              AugustPhoneUtil.getExamplePhoneNumber( regionCode );

            String alertText = String.format( getString( R.string.SIGNUP_validation_phone_failed), examplePhoneText );
            showAlertDialog( getString( R.string.SIGNUP ), alertText );
          }

          break;
        }

        case PHONE_VERIFY:
        {
          String verifycode = getInputText( R.id.verifycode );
          // Only the length of the code is checked here; comparing it with the sent code is left
          // to verifyPhone.
          if( verifycode.length() >= MIN_VERIFY_CODE_LENGTH )
            bRetval = true;
          else
            bRetval = false;

          if( bRetval == false )
            showAlertDialog
              (getString( R.string.SIGNUP ), getString( R.string.SIGNUP_validation_verify_code_failed ));

          break;
        }

        default:
        {
          LOG.warn("validateVerifyPhone does not recognize state {}", _state);
          break;
        }
      }
    }

    return bRetval;
  }

  public boolean validateVerifyEmail()
  {
    boolean bRetval;

    // -------------------------------------------------------
    ViewGroup currPane = (ViewGroup)getCurrentPane();
    // For both email states the switch below replaces this result, so the non-empty check only
    // decides the outcome in other states.
    bRetval = validateFieldsNonEmpty( currPane );

    switch( _state )
    {
      case EMAIL_START:
      {
        String email = getInputText( R.id.email );

        // Only the address format is checked here; sending the verification happens in
        // onUpdateNext.
        bRetval = ValidateUtil.validateEmailAddress( email );
        if( bRetval == false )
          showAlertDialog( getString( R.string.SIGNUP ), getString( R.string.SIGNUP_validation_email_failed) );
        break;
      }

      case EMAIL_VERIFY:
      {
        String verifycode = getInputText( R.id.verifycode );
        if( verifycode.length() >= MIN_VERIFY_CODE_LENGTH )
          bRetval = true;
        else
          bRetval = false;

        if( bRetval == false )
          showAlertDialog
            (getString( R.string.SIGNUP ), getString( R.string.SIGNUP_validation_verify_code_failed ));

        break;
      }

      default:
      {
        break;
      }
    }

    return bRetval;
  }

  // -------------------------------------------------------------------------
  // POST create session

  @KeepName
  public void onResponseCreateSession( AugustApi.Response rsp )
  {
    // The cast and the lookup share one try block, so both a null payload and a missing "message"
    // key leave message as null.
    JSONObject json = (JSONObject)rsp.payload;
    String message = null;
    try
    {
      message = json.getString( "message" );
    }
    catch( Exception e )
    {
      // No message available; it stays null
    }

    // On success the waiting message stays up, and onResponseCreateNewUser clears it once the user
    // has been created.
    if( rsp.status == AugustApi.Status.SUCCESS )
    {
      LOG.info( "Created session" );

      SetPasswordFragment frag = (SetPasswordFragment)
        getFragmentManager().findFragmentById( R.id.password_fragment );

      if( frag != null )
      {
        String password = frag.getPassword();
        // Creates the user from the names saved on the first pane and the password currently in
        // the fragment.
        App.getApi().createNewUser
          (_first, _last, password, onResponseCreateNewUser);
      }
    }
    else if( rsp.payload != null )
    {
      showWaitingMessage( null, false );
      // An absent or empty server message falls back to the general error text.
      if( (message == null) || message.isEmpty() )
        message = getString( R.string.SIGNUP_general_error );
      LOG.warn( "Failed to create session with message {}", message );
      runUIMethod( showAlertDialog, getString( R.string.SIGNUP ), message );
    }
    else
    {
      showWaitingMessage( null, false );
      LOG.warn( "Unhandled response inside onResponseCreateSession: {}", rsp );
    }
  }

  // -------------------------------------------------------------------------
  // POST create new user

  @KeepName
  public void onResponseCreateNewUser( AugustApi.Response rsp )
  {
    showWaitingMessage( null, false );

    if( rsp.status == AugustApi.Status.SUCCESS )
    {
      LOG.info("Created new user");
      runUIMethod( updateState, SignUpBaseActivity.State.PHOTO_START );
    }
    else
    {
      String message = null;

      // HTTP 409 is treated as an insecure password and shows a dedicated alert, without reading
      // the payload.
      if( rsp.getResponseCode() == HttpURLConnection.HTTP_CONFLICT )
      {
        LOG.info("Failed to create new user because password was not secure enough.");
        showAlertDialog
          (getString( R.string.SIGNUP_insecure_password_title),
            getString(R.string.SIGNUP_insecure_password));
      }
      else if( rsp.payload != null )
      {
        JSONObject json = (JSONObject)rsp.payload;

        try
        {
          message = json.getString( "message" );
        }
        catch( Exception e )
        {
        }

        // Falls back to the general error when the payload has no usable "message" text.
        if( (message == null) || message.isEmpty() )
        {
          LOG.warn( "Could not create new user.  "+
            "Could not find expected fields in JSON" );

          message = getString( R.string.SIGNUP_general_error );
        }

        LOG.warn( "Failed to create new user with message {}", message );

        runUIMethod( showAlertDialog, getString( R.string.SIGNUP ), message );
      }
      else
        LOG.warn( "Unhandled response inside onResponseCreateNewUser: {}", rsp );
    }
  }

  //--------------------------------------------------------------
  public void onClickSignIn( View view )
  {
    LOG.info( "User clicked SignIn" );
    // Opens the keychain screen and clears the activity stack, so Back does not return to sign-up.
    callActivityAndClearStack( KeychainActivity.class );
  }

  //--------------------------------------------------------------
  /**
   * Called when the next button is clicked; validates the current
   * pane and returns whether the flow may advance.
   */
  @Override
  public boolean onValidateNext()
  {
    boolean bProgress = false;
    LOG.trace( "onValidateNext" );

    switch( _state )
    {
      case SIGN_UP_START:
      {
        // The first pane uses the base class check and shows a generic invalid-fields alert when
        // it fails.
        bProgress = super.onValidateNextImpl();
        if( !bProgress )
          showAlertDialog( getString( R.string.SIGNUP ), getString( R.string.SIGNUP_invalid_fields) );
        break;
      }

      case SET_PASSWORD:
      {
        bProgress = validateVerifyPassword();
        break;
      }

      case PHOTO_START:       // fall through
      case PHOTO_SELECTED:    // fall through
      case PHOTO_ERROR:       // fall through
      case PHOTO_UPLOAD:
      {
        // Any photo state allows the flow to go on only once a photo has been picked.
        if( _photo != null )
          bProgress = true;
        else
          showAlertDialog( getString( R.string.SIGNUP ), getString( R.string.SIGNUP_no_photo ) );

        break;
      }

      case PHONE_START:       // fall through
      case PHONE_VERIFY:      // fall through
      {
        bProgress = validateVerifyPhone();
        break;
      }

      case EMAIL_START:       // fall through
      case EMAIL_VERIFY:      // fall through
      {
        bProgress = validateVerifyEmail();
        break;
      }

      default :
      {
        LOG.warn( "Unrecognized state {} inside onUpdateNext", _state );
        break;
      }
    }

    return bProgress;
  }

  /**
   * Performs the action for the current state once the next
   * button has been validated.
   */
  @Override
  public void onUpdateNext()
  {
    LOG.trace( "onUpdateNext" );

    switch( _state )
    {
      case SIGN_UP_START:
      {
        // The names are captured here, when leaving the first pane, and used later by
        // createNewUser and the success pane.
        _first = getInputText( R.id.firstname );
        _last  = getInputText( R.id.lastname  );
        updateState( State.SET_PASSWORD );
        break;
      }

      case SET_PASSWORD:
      {
        // Does not change state here; the pane changes only when the session and user callbacks
        // report success.
        createSession();
        break;
      }

      case PHOTO_START:
      case PHOTO_SELECTED:
      {
        // Calls getNextState on the State value itself, which is not this activity's getNextState
        // override.
        updateState( _state.getNextState() );
        break;
      }

      case PHOTO_ERROR:
      {
        // Retries the upload with the photo that was already picked.
        updateState( State.PHOTO_UPLOAD );
        break;
      }

      case PHONE_START:
      {
        // Sends the verification for the normalized phone; the state change is left to the base
        // class.
        String phone = getNormalizedPhone( R.id.phonenumber_fragment );
        sendPhoneVerification( phone );
        break;
      }

      case PHONE_VERIFY:
      {
        verifyPhone();
        break;
      }

      case EMAIL_START:
      {
        String email = getInputText( R.id.email );
        sendEmailVerification( email );
        break;
      }

      case EMAIL_VERIFY:
      {
        verifyEmail();
        break;
      }

      default :
      {
        LOG.warn( "Unrecognized state {} inside onUpdateNext", _state );
        break;
      }
    }
  }

  /**
   * Returns the state to move to. In the change-email and
   * change-mobile modes, finishing verification ends the activity
   * with the changed value as result.
   */
  @Override
  public State getNextState()
  {
    // In sign-up mode the base class decides the next state. In the change modes the current state
    // is returned unchanged, so the pane does not move, and finishing happens as a side effect.
    switch( _mode )
    {
      case MODE_SIGN_UP:
        return super.getNextState();

      case MODE_CHANGE_EMAIL:
        if( _state == State.EMAIL_VERIFY )
        {
          // Returns the value saved by verifyEmail as the result before closing.
          Intent data = new Intent();
          data.putExtra( INTENT_DATA_CHANGED_EMAIL, _email );
          setResult( Activity.RESULT_OK, data );
          finish();
        }

        break;

      case MODE_CHANGE_MOBILE:
        if( _state == State.PHONE_VERIFY )
        {
          Intent data = new Intent();
          data.putExtra( INTENT_DATA_CHANGED_MOBILE, _phone );
          setResult( Activity.RESULT_OK, data );
          finish();
        }

        break;

      default:
        break;
    }

    return _state;
  }

  /**
   * Returns the state to go back to. In the change modes, going
   * back from the first pane cancels the activity.
   */
  @Override
  public State getPrevState()
  {
    // Going back from a later state in a change mode uses the base class. From EMAIL_START or
    // PHONE_START it sets RESULT_CANCELED, finishes, and falls through into default, so the
    // current state is returned.
    State prevState;
    switch( _mode )
    {
      case MODE_SIGN_UP:
        prevState = super.getPrevState();
        break;

      case MODE_CHANGE_EMAIL:
      case MODE_CHANGE_MOBILE:
        if( (_state != State.EMAIL_START) &&
            (_state != State.PHONE_START) )
        {
          prevState = super.getPrevState();
          break;
        }

        setResult( Activity.RESULT_CANCELED );
        finish();

      default:
        prevState = _state;
        break;
    }

    return prevState;
  }

  //--------------------------------------------------------------
  @Override
  public void updateNextButton()
  {
    // -------------------------------------------------------------
    ViewGroup currPane = getCurrentVerticalPane();
    // Falls back to the whole pane when there is no vertical pane to check.
    if( currPane == null )
      currPane = (ViewGroup)getCurrentPane();

    // -------------------------------------------------------------
    boolean bFieldsValid;
    switch( _state )
    {
      case SET_PASSWORD:
      {
        SetPasswordFragment frag = (SetPasswordFragment)
          getFragmentManager().findFragmentById( R.id.password_fragment );

        ValidateUtil.PasswordRating pwdRating = frag.getPasswordRating();
        // The password pane enables Next based on the fragment's rating rather than on empty-field
        // checks.
        bFieldsValid = pwdRating.isNextButtonEnabled();
        break;
      }

      case PHOTO_START:           // fall through
      case PHOTO_SELECTED:
      {
        // The photo pane enables Next only once a photo has been picked, since it has no text
        // fields to check.
        if( _photo != null )
          bFieldsValid = true;
        else
          bFieldsValid = false;

        break;
      }

      default:
      {
        // All other states, including PHOTO_ERROR and PHOTO_UPLOAD, enable Next only when the
        // fields in the pane are filled.
        bFieldsValid = validateFieldsNonEmpty( currPane );
        break;
      }
    }

    findViewById( R.id.next_button ).setEnabled( bFieldsValid );
  }

  //--------------------------------------------------------------
  @Override
  public void onAnimationEnd( Animation animation )
  {
    // The base class runs first, so the button state computed here is the last one applied after a
    // pane transition.
    super.onAnimationEnd( animation );

    // Recompute the next button state after the base class has run.
    updateNextButton();

    // 5 is LAYOUT_SUCCESS, the success pane in sign-up mode; the change modes have only pane 0, so
    // their titles never change here.
    if( _currpane == 5 )
    {
      setTitle( getString( R.string.SIGNUP_success_title ) );
    }
  }
}

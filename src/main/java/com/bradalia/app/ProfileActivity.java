/*
 * Profile screen for the signed-in user. It shows the name, email, phone and photo from the
 * service's cached account, and also fetches the full-resolution photo once the service connects.
 * Leaving by back compares the name fields with the cache and, if they differ, copies them into
 * the account and sends an update whose reply is shown through the service's current activity.
 * Photo changes go through PhotoChooser: the chosen bitmap is cached, saved locally, shown and
 * uploaded, and the account is then re-requested. Password, email and mobile changes open other
 * activities and apply their results in onActivityResult.
 */
package com.bradalia.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustImage;
import com.bradalia.ui.PersonImageView;
import com.bradalia.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import proguard.annotation.KeepName;

public class ProfileActivity extends FormActivity
{
	private static final LogUtil LOG = LogUtil.getLogger(ProfileActivity.class);
      
      /**
       * Stored-string key under which the request URI of the last fetched full profile image is
       * kept.
       */
      final static String PROFILE_IMAGE_RECORD = "profile_image_me";
      /**
       * Request codes for the change flows; onActivityResult tells the returning activity apart by
       * these values.
       */
      final static int RESULT_CHANGE_PASSWORD = 2001;
      final static int RESULT_CHANGE_EMAIL = 2002;
      final static int RESULT_CHANGE_MOBILE = 2003;
      
	/**
	 * Callbacks bound by method name; each target below carries KeepName so the name survives
	 * shrinking.
	 */
	com.bradalia.util.Callback onFillForm = new com.bradalia.util.Callback(this, "onFillForm");
	AugustApi.ApiCallback onImageUpdated = new AugustApi.ApiCallback(this, "onImageUpdated");
      
      AugustApi.ApiCallback onFetchFullProfileImage = new AugustApi.ApiCallback(this, "onFetchFullProfileImage");
      AugustApi.ApiCallback onUpdateUser = new AugustApi.ApiCallback(this, "onUpdateUser");
      
	protected void onCreate(Bundle savedInstanceState) {
	
		// Both layouts are set before super.onCreate runs.
		setLayout(R.layout.single_form);
		setActionBarLayout(R.layout.single_actionbar);
		super.onCreate(savedInstanceState);
	
		initFieldsLayout(R.layout.profile);

		setTitle(getString(R.string.PROFILE));


		// Hide the Next button, it's not needed for the Profile screen
		findViewById(R.id.next_button).setVisibility(View.INVISIBLE);

		overridePendingTransition(R.anim.slide_up, R.anim.noop);

		// The chooser needs this activity to launch the camera or gallery intent, so that result
		// lands in this activity's onActivityResult.
		photoChooser.setActivity(this);
	}


	@Override
	public void onClickBack(View view) {
		
		// saveProfile only starts an asynchronous update; the activity finishes right after, so
		// the reply is handled in onUpdateUser.
		if (isProfileUpdated())
	    {
	      saveProfile();
	    }
	    
	    super.onClickBack(view);
	    done();
	}


	public void onClickChangePassword(View button) {
		
		LOG.info("User clicked 'Change Password' button");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CHANGE_PASSWORD_REASON", ResetPasswordActivity.Reason.CHANGE_PASSWORD);
		callActivityWithParamsForResult(ResetPasswordActivity.class, RESULT_CHANGE_PASSWORD, params);
	}
	
	
	public void onClickChangeMobile(View button) {
		
		LOG.info("User clicked 'Change Mobile' button");
		
		Map<String, Object> params = new HashMap<String, Object>();
		// SignUpActivity is reused for changes, selected by the integer "SignUpMode": 2 here for
		// mobile, 1 for email.
		params.put("SignUpMode", 2);
		callActivityWithParamsForResult(SignUpActivity.class, RESULT_CHANGE_MOBILE, params);    
	}
	
	
	public void onClickChangeEmail(View button) {
		
		LOG.info("User clicked 'Change Email' button");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("SignUpMode", 1);
		callActivityWithParamsForResult(SignUpActivity.class, RESULT_CHANGE_EMAIL, params);    
	}
	

	@Override
	protected void onServiceConnected() {
		
		super.onServiceConnected();		
	
		// Fills the form from the cached account first, so the screen shows data before the full
		// image request completes.
		onFillForm();
	  
	      String url = getStoredStringValue(PROFILE_IMAGE_RECORD);
	      AugustGuest user = getService().getUserAccount();
	  
	      // fetch full-res version
	      Map<String, Object> imageInfo = user != null ? user.getImageInfo() : null;
	      Map<String, Object> original = null;
	      // Reads imageInfo's "original" entry; if there is no account, no image info, no
	      // "original" map or no "url", no fetch is made.
	      if (imageInfo != null) original = (Map<String, Object>)imageInfo.get("original");
	      if (original != null) {
		    
	    	  url = (String)original.get("url");
	    	  if (url != null) {
			    
	    		  App.getApi().getImage(url, onFetchFullProfileImage); 
	    	  }
	      }      
	}
	
	
	@KeepName
	public void onFillForm() {
	
		AugustGuest user_ = _service.getUserAccount();
	  
	    if (user_ != null) {
	      
	    	// profile image
	    	///
	    	if (user_.getImage() != null) {
		    
	    		setImageBitmap(user_.getImage());
		    }
		    
		    TextView firstname = (TextView) findViewById(R.id.firstname);
		    firstname.setText((String) user_.get("FirstName"));
		    
		    TextView lastname = (TextView) findViewById(R.id.lastname);
		    lastname.setText((String) user_.get("LastName"));
		    
		    TextView email = (TextView) findViewById(R.id.email);
		    if (user_.get("Email") != null) {
		    	
		    	String strEmail = (String) user_.get("Email");
		    	strEmail = strEmail.replaceFirst("email:", "");
		    	email.setText(strEmail);
		    }
		    
		    // phone number
		    TextView phonenumber = (TextView) findViewById(R.id.phonenumber);
		    // The phone is shown in the account's display form, not the raw "PhoneNo" value that
		    // onActivityResult writes.
		    phonenumber.setText(user_.getPhoneDisplay());
		}
	}
	
	
	//
	// prepare the user for updating user info
	///
	public void onGatherForm() {
	
		AugustGuest user_ = _service.getUserAccount();
	  
	    if (user_ != null) {
	      
		    EditText firstname = (EditText) findViewById(R.id.firstname);
		    // Empty fields are skipped, so clearing a name on screen leaves the cached value in
		    // place rather than blanking it.
		    if (!firstname.getText().toString().isEmpty()) {
		      
		    	user_.put("FirstName", firstname.getText().toString());
		    }
		    
		    EditText lastname = (EditText) findViewById(R.id.lastname);
		    if (!lastname.getText().toString().isEmpty()) {
		      
		      user_.put("LastName", lastname.getText().toString());
		    }
	    }
	}
	
	
	public void onClickLogout(View button) {
	
		LOG.info("User clicked 'Logout' button");      
	  
		_service.signOut(this);      
	}
  
  
	PhotoChooser photoChooser = new PhotoChooser();
  
	public void onClickPhoto(View view) {
	
		LOG.info("User clicked on photo");
	  
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Any chooser dialog still registered under "dialog" is removed in the same transaction,
		// so repeated taps do not stack dialogs.
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		
		if (prev != null) {
	      ft.remove(prev);
	    }
		
		ft.addToBackStack(null);
	    
		photoChooser.show(ft, "dialog");
	}
  
  
	@Override
	public void onBackPressed() {
		
		if (isProfileUpdated())
	    {
	      saveProfile();
	    }
	    
	    super.onBackPressed();
	    done();
	}
  
  
	//
	// returns true if the values on the screen are different from
	// what is currently known in the user cache
	///
	protected boolean isProfileUpdated() {
	
		boolean changed = false;
	    Map<String, Object> userData = getService().getUserAccount();
	    Object firstName = userData.get("FirstName");
	    Object lastName = userData.get("LastName");
	    // A missing cached name counts as changed only if the field is non-empty; otherwise it is
	    // an exact string match, so "Ann" against "Ann " counts as changed.
	    changed |= firstName == null ? !"".equals(getInputText(R.id.firstname)) : !firstName.equals(getInputText(R.id.firstname));
	    changed |= lastName == null ? !"".equals(getInputText(R.id.lastname)) : !lastName.equals(getInputText(R.id.lastname));
	    
	    return changed;
	}
  
  
	protected void done() {
		
		// The slide_down exit animation pairs with the slide_up entry set in onCreate.
		finish();
		overridePendingTransition(R.anim.noop, R.anim.slide_down);
	}
  
  
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
  
		super.onActivityResult(requestCode, resultCode, intent);
	  
		Bitmap bitmap;
		ImageView imageView = (ImageView)findViewById(R.id.imageView);
	    
	    // photo chooser
		///
	    if (requestCode == PhotoChooser.ACTION_SELECT_PHOTO) {
	      
	    	if (resultCode == Activity.RESULT_OK) {
	          
	    		// Returns null if the view is unmeasured or the image cannot be read, which leads
	    		// to the failure popup below.
	    		bitmap = photoChooser.handleImageIntent(imageView, intent);
		        if (bitmap != null) {
		          
		    		// The local copy, the cached account image and the view are all updated before
		    		// the upload finishes; the waiting message stays up until onImageUpdated.
		    		AugustImage.writeImageFile(this, "me", bitmap);
			          
			        getService().getUserAccount().setImage(bitmap);
			        
			        ImageView imageview = (ImageView)findViewById(R.id.imageView);
			        imageview.setImageBitmap(bitmap);
			        
		    		getService().uploadProfileImage(bitmap, onImageUpdated);
		    		showWaitingMessage(getString(R.string.UPLOADING_PHOTO), true);
		        }
		        else
		        {
		    		showPopupMessage(getString(R.string.SELECTING_PHOTO_FAILURE));
		        }
	      }
	      else
	      {
  		      showPopupMessage(getString(R.string.SELECTING_PHOTO_FAILURE));
	      }
	    }
	    
	    // password change flow
	    ///
	    else if(requestCode == RESULT_CHANGE_PASSWORD)
	    {
	    	if (resultCode == Activity.RESULT_OK) {
	    		showPopupMessage(getString(R.string.PROFILE_password_change_success));
	    	}
	    }
	    // change email flow
	    ///
	    else if (requestCode == RESULT_CHANGE_EMAIL)
	    {
	    	if (resultCode == Activity.RESULT_OK) {
	    		
	    		// The email extra comes from the returned intent and is also written into the
	    		// cached account, so isProfileUpdated and later screens see it.
	    		String email = intent.getExtras().getString("ChangedEmail");
		        TextView emailTextView = (TextView) findViewById(R.id.email);
		        emailTextView.setText(email);
		        
		        // force update the cache
		        ///
		        getService().getUserAccount().put("Email", email);
		        
	    		showPopupMessage(getString(R.string.PROFILE_email_change_success));
	    	}
	    }
	    // change mobile flow
	    ///
	    else if (requestCode == RESULT_CHANGE_MOBILE)
	    {
	    	if (resultCode == Activity.RESULT_OK) {
	    	  
		        String mobile = intent.getExtras().getString("ChangedMobile");
		        TextView mobileTextView = (TextView) findViewById(R.id.phonenumber);
		        mobileTextView.setText(mobile);
		        
		        // force update the cache
		        ///
		        getService().getUserAccount().put("PhoneNo", mobile);
		        
	    		showPopupMessage(getString(R.string.PROFILE_mobile_change_success));
	    	}
	    }
	}  
	
	
	@KeepName
	public void onUpdateUser(AugustApi.Response response) {
		
		// The popup goes to whichever activity the service reports as current, because this screen
		// may already have finished after saveProfile.
		BaseActivity activity = getService().getCurrentActivity();
		
		if (response.status == AugustApi.Status.SUCCESS) {
	    	
	        // The cached account is persisted only after the server accepts the update.
	        getService().saveUserAccount();
	    	
	        if (activity != null) {
	        	
		    	activity.showPopupMessage(getString(R.string.UPDATE_PROFILE_SUCCESS));
	        }
	    }
	    else {
	    	
	        if (activity != null) {
	        	
		    	activity.showPopupMessage(getString(R.string.UPDATE_PROFILE_FAILURE));
	        }
	    }
	}
	  


	@KeepName
	public void onFetchFullProfileImage(AugustApi.Response rsp) {
	
		if(rsp.status == AugustApi.Status.SUCCESS) {
			
			// stash the request URI
			///
			setStoredStringValue(PROFILE_IMAGE_RECORD, rsp.requestUri); 

			try {
				
				// The payload is cast to a Bitmap; a failure here or in writing the file is caught
				// and logged, and the view is not updated.
				Bitmap image = (Bitmap) rsp.payload;
				// store it locally
				///
				AugustImage.writeImageFile(this, "me", image);
				
				PersonImageView imageView =
					     (PersonImageView) findViewById(R.id.imageView);

				// The view's image callback is run on the UI thread with the fetched bitmap.
				runUIMethod(imageView.getImageCallback(), image);
			}
			catch(Exception ex_) {
			
			LOG.error("Error saving profile image file", ex_);
			}
		}
	}
	
	
	@KeepName
    public void onImageUpdated(AugustApi.Response response) {
		
		if (response.status == AugustApi.Status.SUCCESS) {
			
			showPopupMessage(getString(R.string.UPLOADING_PHOTO_SUCCESS));
		}
		else {
			
			showPopupMessage(getString(R.string.UPLOADING_PHOTO_FAILURE));
		}
		
		// Clears the waiting message shown in onActivityResult, whether the upload succeeded or
		// failed.
		showWaitingMessage(null, false);

		// fetch the user account again, since the image urls may have changed
		//
		getService().requestUserAccount();
	}
	
	
	protected void setImageBitmap(Bitmap bitmap_) {
		
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
	    imageView.setImageBitmap(bitmap_);	    
	}
	
	
	protected void saveProfile() {
	
		// onGatherForm edits this same account object in place, so the update sends the on-screen
		// names.
		AugustGuest user = _service.getUserAccount();
	    onGatherForm();
	    App.getApi().updateUserInfo(user, onUpdateUser);
	}
}

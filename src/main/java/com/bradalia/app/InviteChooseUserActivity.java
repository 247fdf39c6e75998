package com.bradalia.app;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import com.bradalia.api.AugustApi;
import com.bradalia.model.AugustGuest;
import com.bradalia.ui.fragment.PhoneEditFieldFragment;
import com.bradalia.util.AugustPhoneUtil;
import com.bradalia.util.Data;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import proguard.annotation.KeepName;

/**
 * Activity for choosing a user based on receiving a contact from the analog to "open phone book".
 * This class will query the server and then,
 * 	- determine whether the contact chosen is a user or not,
 * 	- set up screen attributes and behavior
 * 	- launch the InviteScheduleUserActivity activity
 */

public class InviteChooseUserActivity extends InviteBaseActivity
{
    /* activity request code for picking a contact */
    static final int ACTION_PICK_CONTACT_REQUEST = 2000;

    /* mapping for tracking user info if subsequently launched
     * activities return */
	Map _selectedUserInfo = new HashMap();

	/** The download person image. */
	com.bradalia.util.Callback downloadPersonImage = new com.bradalia.util.Callback(this,"downloadPersonImage",Long.class,Uri.class); 
	
	/** The on user lookup. */
	AugustApi.ApiCallback onUserLookup = new AugustApi.ApiCallback(this, "onUserLookup");

	/* (non-Javadoc)
	 * @see com.bradalia.app.InviteBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {

	    setLayout(R.layout.single_form);
		setActionBarLayout(R.layout.single_actionbar);
		
		// super.onCreate reads the lock id and owner type from the intent. It must run before
		// init() and the later invite calls, which pass _lockId and _ownerType on.
		super.onCreate(savedInstanceState);
		
		initFieldsLayout(R.layout.contact_chooser); 		

		init();
		updateNextButton();
		setTitle(getString(R.string.INVITE));
    }

    /* (non-Javadoc)
     * @see com.bradalia.app.FormActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
    	// Results for any other request code are ignored. For the pick, a null data intent is
    	// skipped.
    	switch (requestCode) {
    	case ACTION_PICK_CONTACT_REQUEST:
    		// only handle the pick when contact data was returned
        	if (data != null)
        		onContactChoosen(data.getData()) ;
        	break;
    	}
    }	
	
	/**
	 * Download person image.
	 *
	 * @param userId the user id
	 * @param uri the uri
	 */
	@KeepName
	public void downloadPersonImage(Long userId, Uri uri)
	{
		// Passing false asks for the thumbnail rather than the high-resolution photo. Nothing is
		// decoded when the contact has no photo.
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
	            getContentResolver(), 
	            uri, false);

        if (input != null) {
		    try {
		        BitmapFactory.decodeStream(input);
		    } finally {
		        try {
		            input.close();
		        } catch (IOException e) {
		        }
		    }
		}
	}
	
	/**
	 * On contact choosen.
	 *
	 * @param contactUri the contact uri
	 */
	protected void onContactChoosen(Uri contactUri)
	{		
		Cursor cursorData = getApplicationContext().getContentResolver().query(
				contactUri, 
				   new String[]{ 
			          ContactsContract.Contacts._ID, 
			          ContactsContract.Contacts.PHOTO_URI, 
			          ContactsContract.Contacts.DISPLAY_NAME, 
			          ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER }, 
				   null, 
			       null, 
			       null);

    	if (cursorData.getCount() == 0)
    	{
    		cursorData.close();
    		showErrorMessage(getString(R.string.EMPTY_CONTACT_DATA));
    	}
    	else
    	{
			// Only the first returned row is used.
			cursorData.moveToNext();
	        int dataIndex = cursorData.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);  
		    String phoneNumber = null;
            phoneNumber = cursorData.getString(dataIndex);
	    	dataIndex = cursorData.getColumnIndex(ContactsContract.Contacts._ID);
	    	Long userId = cursorData.getLong(dataIndex);
	    	dataIndex = cursorData.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME); 
	    	String fullName = cursorData.getString(dataIndex);
	    	cursorData.close();
	    	// The name splits at the first space. "Ann Marie Lee" gives FirstName "Ann" and
	    	// LastName "Marie Lee". A name with no space becomes FirstName, with an empty
	    	// LastName.
	    	int spaceIndex = fullName.indexOf(" ");
	    	
			// Cleared so fields from an earlier pick or lookup don't carry into this invite.
			_selectedUserInfo.clear();
			_selectedUserInfo.put(INVITE_LOCK_ID, _lockId);
			_selectedUserInfo.put(INVITE_OWNER_TYPE, _ownerType);
			_selectedUserInfo.put("FirstName", (spaceIndex != -1) ? fullName.substring(0, spaceIndex) : fullName);
			_selectedUserInfo.put("LastName", (spaceIndex != -1) ? fullName.substring(spaceIndex+1) : "");
			_selectedUserInfo.put("PhoneNo", phoneNumber);
			_selectedUserInfo.put("PrettyPhoneNo", AugustPhoneUtil.getFormattedPhoneNumber(phoneNumber));

			inviteUserActivity(this, getService(), _lockId, true, phoneNumber, _selectedUserInfo);
	    }
	}
	
	/**
	 * On click choose from contact list.
	 *
	 * @param v the v
	 */
	public void onClickChooseFromContactList(View v)
	{	

		Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

		startActivityForResult(intent, ACTION_PICK_CONTACT_REQUEST);
	}	
	
	/**
	 * On update next.
	 */
	@Override
	public void onUpdateNext()
	{
		// check if the identifier entered is for someone with an existing account
	    String phoneNumber = getIdentifier(true);
		// Users already on the lock are checked locally first. The server is asked only when no
		// local match exists.
		List<AugustGuest> users = getService().getUsersByLockId(_lockId);	
		AugustGuest user = getService().findUserByIdentifier(users, "phone", phoneNumber);

		if (user == null)
		{
			showWaitingMessage(getString(R.string.INVITE_lookup), true);
			// The server lookup takes a typed identifier, e.g. "phone:+15551234567".
			phoneNumber = "phone:" + phoneNumber;
			App.getApi().getUserInfo(phoneNumber, onUserLookup);
		}
		else
		{ 
			String userId = (String)user.get("UserID");
			// Inviting the signed-in account itself is rejected.
			if (userId != null && userId.equals(getService().getUserAccount().get("UserID")))
				showErrorMessage(getString(R.string.INVITE_self_invite_error));
			else
			{
				// A lock user with no UserID is referred to by "phone:" plus their stored PhoneNo.
				if (userId == null) userId = "phone:" + (String)user.get("PhoneNo");			
				// A local match counts as already invited, so this opens the view screen.
				onScheduleInvite(userId, true, true);
			}
		}
	}
	
	/**
	 * On schedule invite.
	 *
	 * @param userId the user id
	 * @param bUseIdentifier the b use identifier
	 * @param bAlreadyInvited the b already invited
	 */
	public void onScheduleInvite(String userId, boolean bUseIdentifier, boolean bAlreadyInvited)
	{
		_selectedUserInfo.clear();
		_selectedUserInfo.put(INVITE_LOCK_ID, _lockId);
		_selectedUserInfo.put(INVITE_OWNER_TYPE, _ownerType);
		// INVITE_IS_NEW is always the inverse of bAlreadyInvited.
		_selectedUserInfo.put(INVITE_IS_NEW, !bAlreadyInvited);
		if (userId != null) _selectedUserInfo.put("UserID", userId);
		// The phone field is copied only when no server account supplied the user.
		if (bUseIdentifier)
		{
			_selectedUserInfo.put("PhoneNo", getIdentifier(true));
			_selectedUserInfo.put("PrettyPhoneNo", getIdentifier(false));
		}
		callActivityWithParams(bAlreadyInvited ? InviteViewUserActivity.class : InviteScheduleUserActivity.class, false, _selectedUserInfo); 		
	}
	
	/**
	 * On user lookup. Callback for user query. If the query is successful then this user is known to be
	 * an existing user with an account. If the query fails then this user has no account (yet).
	 *
	 * @param rsp the response object
	 */
	public void onUserLookup(AugustApi.Response rsp)
	{
		String userId = null;

		// On success, the account is cached under its UserID and that id is passed on. On any
		// other status, userId stays null and the typed number is used instead.
		if (rsp.status == AugustApi.Status.SUCCESS)
		{
			AugustGuest user = new AugustGuest(Data.getMapFromJSON( (JSONObject) rsp.payload));
			userId = (String)user.get("UserID");
			AugustGuest.save(userId, user);
		}
		// Either outcome opens the scheduling screen, since bAlreadyInvited is false here.
		onScheduleInvite(userId, rsp.status != AugustApi.Status.SUCCESS, false);
		
		showWaitingMessage(null, false);
	}

	/**
	 * Gets the identifier.
	 * In this case, a phone number.
	 *
	 * @param bNormalized the b normalized
	 * @return the identifier
	 */
	protected String getIdentifier(boolean bNormalized)
	{
	    // Requires phonenumber_fragment in the inflated form layout.
	    PhoneEditFieldFragment phoneNumberFragment = (PhoneEditFieldFragment)getFragmentManager().findFragmentById(R.id.phonenumber_fragment);    
        return bNormalized ? phoneNumberFragment.getNormalizedPhoneNumber() : phoneNumberFragment.getPhoneNumber();
	}
}

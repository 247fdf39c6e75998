package com.bradalia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bradalia.model.AugustGuest;
import com.bradalia.util.Geom;

/**
 * Lets the user pick OWNER or GUEST and returns the choice to the caller as an activity result.
 */
public class InviteSelectUserTypeActivity extends FormActivity
{
    public static final String INTENT_PARAM_USER_TYPE = "UserType";
    
    AugustGuest.UserType _userType;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {

	    setLayout(R.layout.single_form);
		setActionBarLayout(R.layout.submit_actionbar);	
		
		super.onCreate(savedInstanceState);
		
		initFieldsLayout(R.layout.select_user_type); 		
		
		setTitle(getString(R.string.INVITE));
        // The next button stays hidden. The choice is returned through onClickNext.
        findViewById(R.id.next_button).setVisibility(View.INVISIBLE);

		ViewGroup vg = (ViewGroup)findViewById(R.id.userType);
		for(int i = 0; i < vg.getChildCount(); i++)
    		Geom.inheritParentStateForAllDescendants((ViewGroup)vg.getChildAt(i), true);
		
		Intent intent = getIntent();
		AugustGuest.UserType userType = AugustGuest.UserType.GUEST;
		
		// find user type passed in intent, and init choice
		if (intent != null && intent.getExtras() != null)
		{
			// getInt returns a primitive, so iUserType is never null. The value indexes
			// UserType.values(), so reordering that enum changes what a passed number means.
			Integer iUserType = intent.getExtras().getInt(INTENT_PARAM_USER_TYPE, AugustGuest.UserType.GUEST.ordinal());
			if (iUserType != null) userType = AugustGuest.UserType.values()[iUserType];
		}
		updateUserType(userType);
    }
    
    // selects the user type matching the tapped view
    public void onClickSelected(View v)
    {
    	// Taps on any other view keep the current _userType.
    	switch (v.getId())
    	{
    	case R.id.owner : _userType = AugustGuest.UserType.OWNER;  break;
    	case R.id.guest : _userType = AugustGuest.UserType.GUEST; break;
    	}
    	updateUserType(_userType);
    }

    // return selected owner/guest value to the initiating activity through intent data
    @Override
    public void onClickNext(View v)
    {
		Intent resultIntent = new Intent();
		// Sent as the enum ordinal, the same form onCreate reads back from its own intent.
		resultIntent.putExtra(INTENT_PARAM_USER_TYPE, _userType.ordinal());

		setResult(RESULT_OK,  resultIntent);
		finish();
    	return;
    }
    
    /**
     * Update user type.
     *
     * @param userType the user type
     */
    protected void updateUserType(AugustGuest.UserType userType)
    {
    	_userType = userType;
    	// brute force search make sure no other button is selected before updating the selected button
  		ViewGroup parent = (ViewGroup)this.findViewById(R.id.userType);
  		// Every option is cleared first, so at most one stays selected.
  		for (int i = 0; i < parent.getChildCount(); i++)
  			parent.getChildAt(i).setSelected(false);
  		// Option views are found by a tag equal to the enum name, e.g. "OWNER". With no matching
  		// tag, nothing is selected.
  		View child = findViewById(R.id.userType).findViewWithTag(userType.name());
  		if (child != null) child.setSelected(true);
    	return;
    }
}

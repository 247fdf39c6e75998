package com.bradalia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustLock;
import com.bradalia.model.AugustRule;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import proguard.annotation.KeepName;

/**
 * The activity display for viewing or updating an invitation's settings for a user.
 */
public class InviteViewUserActivity extends InviteScheduleUserActivity
{
    /**
     * When true, the screen shows a completed invite in confirmation mode, and isUpdateable()
     * returns false.
     */
    public static final String INTENT_PARAM_BOOLEAN_CONFIRM = "ConfirmBoolean";
    
    /** The on rule removed complete. */
	AugustApi.ApiCallback onRuleRemovedComplete = new AugustApi.ApiCallback(this, "onRuleRemovedComplete");

	boolean _bConfirm;									// display in confirmation mode (user scheduling was successful)
	
	/* (non-Javadoc)
	 * @see com.bradalia.app.InviteBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Defaults to false when the extra is absent.
		_bConfirm = getIntent().getExtras().getBoolean(INTENT_PARAM_BOOLEAN_CONFIRM, false);
    }

	/**
	 * show all user types, even owner and manager in view-only mode
	 *
	 * @param userType the user type
	 * @return true, if successful
	 */
	@Override
	protected boolean filterUserType(String userType) { return true; }

	/* (non-Javadoc)
	 * @see com.bradalia.app.InviteScheduleUserActivity#initSchedulingUI()
	 */
	@Override
	protected void initSchedulingUI()
	{
		super.initSchedulingUI();
		  
		LinearLayout children = (LinearLayout)findViewById(R.id.days);
  		AugustGuest.UserType userType = (AugustGuest.UserType)getIntent().getExtras().getSerializable("UserType");
  		// A missing UserType extra falls back to GUEST.
  		if (userType == null) userType = AugustGuest.UserType.GUEST;
		AugustRule.InviteType inviteType = (AugustRule.InviteType)getIntent().getExtras().getSerializable("InviteType");
		AugustRule r = AugustRule.find(_ruleId);
		// The schedule is derived from the stored rule only when no InviteType extra was passed.
		// With no extra and no rule found, the type becomes ALWAYS.
		if (inviteType == null && r != null)
		{
			String recurrence = (String)r.get("recurrence");
			// day is the index into both _daysRecurring and the child views of R.id.days, so the
			// two must stay in the same order.
			int numRecurrenceDays = 0, day = 0; // track if any days selected -> might be RECURRING otherwise open ended TEMPORARY
			if (recurrence != null) 
			{ 
				updateInviteType(AugustRule.InviteType.RECURRING);
				r.queryRecurrenceDays(_daysRecurring);
				for (boolean elem : _daysRecurring)
				{
					if (elem)
					{
						children.getChildAt(day).setSelected(true);
						numRecurrenceDays++;
					}
					day++;
				}
			}
			// For example, a recurrence with two days set gives RECURRING. A missing recurrence or
			// zero set days gives TEMPORARY.
			inviteType = (numRecurrenceDays > 0) ? AugustRule.InviteType.RECURRING : AugustRule.InviteType.TEMPORARY;
		}
		else if (inviteType == null)
			inviteType = AugustRule.InviteType.ALWAYS;
  		// Applied after the day views are marked selected.
  		updateUserType(userType);
  		updateInviteType(inviteType);
  		
		setText(R.id.button, (isUpdateable()) ? getString(R.string.UPDATE) : getString(R.string.OK));
		if (isUpdateable())
			findViewById(R.id.buttonDelete).setVisibility(View.VISIBLE);

		// don't allow changing the alter fields of a user already added to the lock
		if (!isUpdateable())
		{
			// Read-only mode: schedule, date, time and notify controls are disabled.
			findViewById(R.id.userType).setEnabled(false);
			findViewById(R.id.scheduleTypes).setClickable(false);
			findViewById(R.id.startDate).setEnabled(false);
			findViewById(R.id.endDate).setEnabled(false);
  			findViewById(R.id.temporarySettings).findViewById(R.id.startTime).setEnabled(false);
  			findViewById(R.id.recurringSettings).findViewById(R.id.startTime).setEnabled(false);
  			findViewById(R.id.temporarySettings).findViewById(R.id.endTime).setEnabled(false);
  			findViewById(R.id.recurringSettings).findViewById(R.id.endTime).setEnabled(false);
  			// Unselected days and schedule types are hidden, so only the stored choices remain
  			// visible.
  			for (int day = 0; day < children.getChildCount(); day++)
  			{
  				children.getChildAt(day).setEnabled(false);
  				if (!children.getChildAt(day).isSelected()) children.getChildAt(day).setVisibility(View.GONE);
  			}
  			LinearLayout children2 = (LinearLayout)findViewById(R.id.scheduleTypes);
    		for (int day = 0; day < children2.getChildCount(); day++)
    		{
    			children2.getChildAt(day).setEnabled(false);
    			if (!children2.getChildAt(day).isSelected()) children2.getChildAt(day).setVisibility(View.GONE);
    		}
    		findViewById(R.id.notifyToggle).setEnabled(false);
    		// In confirmation mode, the notify settings give way to the top text.
    		findViewById(R.id.notifySettings).setVisibility(_bConfirm ? View.GONE : View.VISIBLE);
    		findViewById(R.id.form_top_text).setVisibility(_bConfirm ? View.VISIBLE : View.GONE);			
		}
		// if the current user cannot grant rights to others -> don't show notify settings.
		if (!AugustGuest.canAddGuest(_ownerType))
			findViewById(R.id.notifySettings).setVisibility(View.GONE);

		// set the state of the notification switch
		boolean bNotify = getIntent().getExtras().getBoolean("NotificationBoolean", false);
		// The lock's stored per-user data overrides the NotificationBoolean extra. The switch is
		// on only when "notification" is "both".
		AugustLock lock = AugustLock.find(_lockId);
		if (lock != null)
		{
			Map notifyData = lock.getUserDataById(_userId);
			if (notifyData != null)
				bNotify = "both".equals(notifyData.get("notification"));
		}
		((Switch)findViewById(R.id.notifyToggle)).setChecked(bNotify);
	}
	
	/* (non-Javadoc)
	 * @see com.bradalia.app.InviteScheduleUserActivity#initScheduleTimes()
	 */
	@Override
	protected void initScheduleTimes()
	{
		 // override init based on rule info
		AugustRule r = AugustRule.find(_ruleId);
		if (r != null)
		{
			Calendar startTime = r.getRuleStartTime(), endTime = r.getRuleEndTime();
			// The same Calendar object serves as both the time and the date. Null parts leave
			// their fields as they were.
			_startTimeObj = startTime; _startDateObj = startTime;
			_endTimeObj = endTime; _endDateObj = endTime;
			if (_startDateObj != null)
			{
				_startDate = getDateDisplay(_startDateObj);
				((TextView)findViewById(R.id.startDate)).setText(_startDate);
			}
			if (_endDateObj != null)
			{
				_endDate = getDateDisplay(_endDateObj);
				((TextView)findViewById(R.id.endDate)).setText(_endDate);
			}
			if (_startTimeObj != null)
			{
				_startTime = getTimeDisplay(_startTimeObj); 
				((TextView)findViewById(R.id.temporarySettings).findViewById(R.id.startTime)).setText(_startTime);
				((TextView)findViewById(R.id.recurringSettings).findViewById(R.id.startTime)).setText(_startTime);
			}
			if (_endTimeObj != null)
			{
				_endTime = getTimeDisplay(_endTimeObj); 
				((TextView)findViewById(R.id.temporarySettings).findViewById(R.id.endTime)).setText(_endTime);
				((TextView)findViewById(R.id.recurringSettings).findViewById(R.id.endTime)).setText(_endTime);
			}
		}
		else
			super.initScheduleTimes();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		// onTerminate navigates up to the house screen before the default back handling runs.
		onTerminate();
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see com.bradalia.app.FormActivity#onClickBack(android.view.View)
	 */
	@Override
	public void onClickBack(View v)
	{
		onTerminate();
		super.onClickBack(v);
	}
	
	/* (non-Javadoc)
	 * @see com.bradalia.app.InviteScheduleUserActivity#onClickInvite(android.view.View)
	 */
	@Override
	public void onClickInvite(View v)
	{
		// With no rights to update, the button reads OK and just leaves the screen.
		if (isUpdateable())
			super.onClickInvite(v);
		else
			onTerminate();
	}

	/**
	 * On click delete.
	 *
	 * @param v the v
	 */
	public void onClickDelete(View v)
	{
		showWaitingMessage(getString(R.string.REMOVING_RULE), true);
		// Removal goes by rule id when known, else by user id, else by "phone:" plus the stored
		// number.
		if (_ruleId != null)
			App.getApi().deleteRule(_ruleId, onRuleRemovedComplete);
		else if (_userId != null)
			App.getApi().removeUser(_userId, _lockId, onRuleRemovedComplete);
		else
		{
			String identifier = "phone:" + _phonenumber;
			App.getApi().removeUserWithIdentifier(identifier, _lockId, onRuleRemovedComplete);
		}
	}
	
    /**
     * On rule removed complete.
     * 
     * @param rsp the response object
     */
	@KeepName
	public void onRuleRemovedComplete(AugustApi.Response rsp)
	{
		showWaitingMessage(null, false);
		// Success returns to the house screen with a message. On failure, the error text is shown
		// through the waiting message.
		if (rsp.status == AugustApi.Status.SUCCESS)
		{
			Map params = new HashMap();
			params.put("PopupMessage", getString(R.string.REMOVE_RULE_SUCCESS));
			params.put(LockActivity.INTENT_PARAM_LOCK_ID, _lockId);
			params.put(HouseActivity.INTENT_PARAM_HOUSE_ID, getService().getUserLockByLockId(_lockId).get("HouseID"));
			navigateUp(HouseActivity.class, params);
		}
		else
			showWaitingMessage(getString(R.string.REMOVE_RULE_FAILURE), true);
	}

	/**
	 * cleans up and navigates back to the house screen.
	 */
	public void onTerminate()
	{
		// Requires the lock to be among the user's locks, because its HouseID is passed to the
		// house screen, with the lock id.
		String houseId = (String)(_service.getUserLockByLockId(_lockId)).get("HouseID");
		runUIMethod(showWaitingMessage, null, false);
		Map params = new HashMap();
		params.put("Panel", 2);
		// The success message depends on whether the invitee had a user id.
		if (_userId != null)
			params.put("PopupMessage", getString(R.string.INVITE_OLD_USER_success));
		else
			params.put("PopupMessage", getString(R.string.INVITE_NEW_USER_success));

		params.put("houseId", houseId);
		params.put(LockActivity.INTENT_PARAM_LOCK_ID, _lockId);
		navigateUp(HouseActivity.class, params);
    }
		
	/**
	 * Checks if is updateable.
	 *
	 * @return true, if is updateable
	 */
	protected boolean isUpdateable()
	{
		// Updates are allowed only for someone other than the signed-in account, when the owner
		// type may add guests, and outside confirmation mode.
		return !getService().getUserAccount().get("UserID").equals(_userId) && 
				 AugustGuest.canAddGuest(_ownerType) &&
				 !_bConfirm;
	}
}

/*
 * Collects who to invite and how long their access lasts, then sends the invite to the lock as a
 * chain of API calls. onServiceConnected fills the form from intent extras and sets the defaults:
 * guest role, ALWAYS schedule, today and tomorrow at the current hour. onClickInvite starts the
 * chain. The user is added, updated or removed, then a time rule is applied unless the schedule is
 * ALWAYS, then notifications are set, then lock info is fetched, and finally the screen navigates
 * up. The chosen schedule lives only as the view tagged TAG_SELECTED inside scheduleTypes. The
 * picker listeners fill the Calendar fields, and getDateTimeFormatted later merges them.
 */
package com.bradalia.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bradalia.api.AugustApi;
import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustRule;
import com.bradalia.ui.PersonImageView;
import com.bradalia.util.Data;
import com.bradalia.util.Geom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import proguard.annotation.KeepName;

public class InviteScheduleUserActivity extends InviteBaseActivity {

	/**
	 * Intent extra keys. INVITE_USER_TYPE is also the result key from the user-type picker, whose
	 * value is a UserType ordinal.
	 */
	public static final String INVITE_USER_TYPE = "UserType";
	public static final String INVITE_USER_SCHEDULE = "InviteType";
	public static final String INVITE_USER_ID = "UserID";
	public static final String INVITE_USER_RULE_ID = "RuleID";
	public static final String INVITE_USER_NOTIFICATION = "NotificationBoolean";
	public static final String INVITE_USER_PRETTY_PHONE_NUMBER = "PrettyPhoneNo";
	public static final String INVITE_USER_PHONE_NUMBER = "PhoneNo";
	public static final String INVITE_USER_EMAIL = "Email";
	public static final String INVITE_USER_FIRST_NAME = "FirstName";
	public static final String INVITE_USER_LAST_NAME = "LastName";

	/**
	 * Indexed by the zero-based Calendar.MONTH value, so MONTH value 2 gives "MARCH".
	 */
	public static final String[] MONTH = { "JANUARY", "FEBRUARY", "MARCH","APRIL", "MAY", "JUNE", "JULY", "AUGUST",
		                                   "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER" };
	
	/**
	 * 24 × 60 × 60 × 1000 milliseconds. Adding it moves an instant forward by one day of elapsed
	 * time.
	 */
	public static final long MILLIS_IN_DAY = 86400000L;
	
	public static final int GUEST_TYPE   = 2;
	public static final int LIMITED_TYPE = 3;
	
	public static final int SCHEDULE_TEMPORARY = 1;
	public static final int SCHEDULE_RECURRING = 2;

	/**
	 * Request code sent with the user-type picker and matched again in onActivityResult.
	 */
	static final int RESULT_USER_TYPE = 1000;
	
	String  _phonenumber;
	String  _prettyphonenumber;
	String  _email;
	String  _endDate;
	String  _endTime;
	String  _startDate;
	String  _startTime;
	/**
	 * Two-slot buffer that getDateTimeFormatted overwrites with the formatted start and end before
	 * each applyRuleToUser call.
	 */
	String[] _dateTimes = new String[2];
	
	boolean _isOwner = false;
	/**
	 * Slot i is the i-th child of the days layout and maps to AugustRule.RECURRENCE_DAYS[i] in
	 * getRecurrenceString.
	 */
	boolean []  _daysRecurring = new boolean[7];
	
	/**
	 * The date Calendars supply only the day, and the time Calendars supply only the hour and
	 * minute. getDateTimeFormatted combines them.
	 */
	Calendar _startDateObj;
	Calendar _endDateObj;
	Calendar _startTimeObj;
	Calendar _endTimeObj;
	
	AugustGuest.UserType _userType       = AugustGuest.UserType.GUEST;
	String               _userId;
	/**
	 * Starts as the rule id from the extras, which onClickInvite deletes. It is then replaced by
	 * the RuleID returned when a new rule is applied.
	 */
	String               _ruleId;
	boolean              _notify;
	
	/**
	 * Role string captured in onServiceConnected after the defaults are set. isUserRoleUpdated
	 * compares against it to decide whether the add or update call can be skipped.
	 */
	String               _origUserRoleName = null;
	
	/**
	 * Tag that marks the single selected schedule option. updateInviteType moves it, and
	 * getInviteType reads it back.
	 */
	static final String TAG_SELECTED = "selected";
	
	boolean              isNewInvite = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setLayout(R.layout.single_form);
		setActionBarLayout(R.layout.submit_actionbar);
	
		super.onCreate(savedInstanceState);
		
		initDialogUI();
		
		setTitle(getString(R.string.INVITE));
		// INVISIBLE rather than GONE, so the hidden button still takes up its space in the layout.
		findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
		ViewGroup vg = (ViewGroup)findViewById(R.id.scheduleTypes);
		
		//inherit inside the schedule types
		for(int i=0;i<vg.getChildCount();i++){
			// Every child of scheduleTypes must be a ViewGroup, or this cast throws
			// ClassCastException.
			ViewGroup child = (ViewGroup)vg.getChildAt(i);
			Geom.inheritParentStateForAllDescendants(child, true);
		}
		
		// enable each day toggle
		vg = (ViewGroup)findViewById(R.id.days);
		// The order of these children matters, because onClickPickDay turns a child's position
		// into an index into _daysRecurring.
		for(int i=0;i<vg.getChildCount();i++){
			vg.getChildAt(i).setEnabled(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case RESULT_USER_TYPE: {

			if (resultCode == RESULT_OK) {
				// Falls back to the GUEST ordinal when the extra is absent. The value indexes
				// UserType.values(), so it must be a valid ordinal.
				Integer userTypeInt = (Integer) data.getIntExtra(INVITE_USER_TYPE, AugustGuest.UserType.GUEST.ordinal());
				updateUserType(AugustGuest.UserType.values()[userTypeInt]);
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Owners see every role. Anyone else sees only the names for which canAddGuest returns false.
	 */
	protected boolean filterUserType(String name){
		return (_isOwner || !AugustGuest.canAddGuest(name));
	}
	
	protected List<Map<String, Integer>> getUserTypesList() {

		// USER_TYPES holds display strings and USER_TYPES_NAMES holds names, read as parallel
		// arrays. Index i walks both, so the names array must be at least as long. Each kept entry
		// is a map whose single "text" key holds the display string.
		String[] userTypes = getResources().getStringArray( R.array.USER_TYPES);
		String[] userTypeNames = getResources().getStringArray( R.array.USER_TYPES_NAMES);
		List<Map<String, Integer>> items = new ArrayList<Map<String, Integer>>();
		int i = 0;
		for (String userType : userTypes) {
			Map m = new HashMap();

        	if (filterUserType(userTypeNames[i])){
                m.put("text", userType);
                items.add(m);
        	}
        	i++;
		}

		return items;
	}

	/**
	 * Uses the same filter as getUserTypesList, so the names line up with the display list entry
	 * for entry.
	 */
	protected List<String> getUserTypesNamesList() {

		String[] userTypeNames = getResources().getStringArray(R.array.USER_TYPES_NAMES);
		List<String> items = new ArrayList<String>();
		int i = 0;
		for (String userType : userTypeNames) {
			if (filterUserType(userTypeNames[i])){
				items.add(userType);
			}
			i++;
		}

		return items;
	}

	protected void initDialogUI() {
		
	    initFieldsLayout(R.layout.user_schedule);
		
	    init();
		
	}
	 
	protected void initUserUI() {
		// Every read below goes through getExtras(), so the intent must carry a non-null extras
		// bundle.
		_phonenumber = getIntent().getExtras().getString(INVITE_USER_PHONE_NUMBER);
		_prettyphonenumber = getIntent().getExtras().getString(INVITE_USER_PRETTY_PHONE_NUMBER);
		_email = getIntent().getExtras().getString(INVITE_USER_EMAIL);
		
		_ruleId = getIntent().getExtras().getString(INVITE_USER_RULE_ID);
		
		// Read with get() and a cast, so a non-String value under this key throws
		// ClassCastException.
		_userId = (String) getIntent().getExtras().get(INVITE_USER_ID);
		// Must be set before initSchedulingUI runs, because getUserTypesList filters through
		// _isOwner.
		_isOwner = AugustGuest.isOwnerType(getIntent().getExtras().getString("OwnerType"));
		
		if (getIntent().getExtras().containsKey("IsNEW")){
			// Unboxed from the raw extra, so the value stored under "IsNEW" must be a Boolean.
			isNewInvite = (Boolean) getIntent().getExtras().get("IsNEW");
		}
		
		boolean bFirstNameMissing = false;
		boolean bLastNameMissing  = false;

		AugustGuest guest = null;
		
		String firstName = getIntent().getExtras().getString(INVITE_USER_FIRST_NAME);
		String lastName = getIntent().getExtras().getString(INVITE_USER_LAST_NAME);
		
		// if user is present in lock list grab details from there
		if (_userId != null) {
			// grab details of guest
			guest = AugustGuest.find(_userId);
			if (guest != null) {
				firstName = guest.getFirstName();
				lastName  = guest.getLastName();
				_phonenumber = guest.getPhoneField();
			}

			
			// A name field stays editable only when that name is missing. A known name is locked
			// and loses its background.
			if (firstName == null || firstName.isEmpty()){
				bFirstNameMissing = true;
			}
			if (lastName == null || lastName.isEmpty()){
				bLastNameMissing = true;
			}

			findViewById(R.id.firstname).setEnabled(bFirstNameMissing);
			findViewById(R.id.lastname).setEnabled(bLastNameMissing);
			if (!bFirstNameMissing){
				findViewById(R.id.firstname).setBackground(null);
			}
			if (!bLastNameMissing){
				findViewById(R.id.lastname).setBackground(null);
			}
		} 

		setText( R.id.firstname, firstName);
		setText( R.id.lastname, lastName);

       	// Visibility depends on the raw number, but the text shown is the pretty-printed one.
       	findViewById(R.id.phonenumber).setVisibility( _phonenumber == null || _phonenumber.isEmpty() ? View.GONE: View.VISIBLE);
		((TextView) findViewById(R.id.phonenumber)).setText(_prettyphonenumber);
		
		// Runs when a known user has a first name, or when any last name is present. fullname is
		// built from the two input fields after setText above, so a guest's stored names win over
		// the extras.
		if ((_userId != null && firstName != null && !firstName.isEmpty())||
			(lastName != null && !lastName.isEmpty())){
			Geom.toggleGone( findViewById(R.id.nameInput));
			Geom.toggleGone( findViewById(R.id.fullname));

		    setText( R.id.fullname , getInputText(R.id.firstname) + " " + getInputText(R.id.lastname));
		}
		
		if (guest != null){
			prepareImage( (ImageView) findViewById( R.id.imageView), guest, R.drawable.profile_default);
		}
		
        Calendar c = Calendar.getInstance();
        // The end time starts as tomorrow at the current hour.
        c.setTimeInMillis( new Date().getTime() + MILLIS_IN_DAY); // initialize as tomorrow
        c.set( Calendar.MINUTE, 0);
		String txt = getTimeDisplay(c);
        ((TextView) findViewById(R.id.endTime)).setText(txt);
	}

	protected void initSchedulingUI() {
	    
		boolean bNoChoice=false;
		
		List<Map<String, Integer>> items = getUserTypesList();
		
		// With only one role left after filtering there is nothing to choose, so the role row is
		// disabled.
		if (items.size() == 1){
			bNoChoice = true;
		}

		findViewById(R.id.userType).setEnabled(!bNoChoice);
		
		// GUEST keeps the recurring and temporary options visible, and ALWAYS hides both settings
		// panels.
		updateUserType(AugustGuest.UserType.GUEST);
		updateInviteType(AugustRule.InviteType.ALWAYS);
		
		String ownerType = getIntent().getExtras().getString("OwnerType");
		// Uses the same canAddGuest test as filterUserType, applied here to the inviting user's
		// own type.
		boolean bIsHouseGuest = !AugustGuest.canAddGuest(ownerType);
		// if this is administrator of a share house then dont need to specifiy the notification bit
		findViewById(R.id.notifySettings).setVisibility(bIsHouseGuest ? View.GONE : View.VISIBLE);

	}

	public void onClickUserType(View view) {

		Map<String, Object> params = new HashMap<String, Object>();

		// Sends the current role so the picker can show it. The answer returns through
		// onActivityResult with RESULT_USER_TYPE.
		params.put(INVITE_USER_TYPE, (Integer) _userType.ordinal());
		callActivityWithParamsForResult(com.bradalia.app.InviteSelectUserTypeActivity.class, RESULT_USER_TYPE, params);

	}

	public void onClickInviteType(View view) {

		// Clicks from views with any other id are ignored.
		switch (view.getId()) {
		case R.id.inviteTypeAlways:
			updateInviteType(AugustRule.InviteType.ALWAYS);
			break;
		case R.id.inviteTypeRecurring:
			updateInviteType(AugustRule.InviteType.RECURRING);
			break;
		case R.id.inviteTypeTemporary:
			updateInviteType(AugustRule.InviteType.TEMPORARY);
			break;
		}
	}

	protected void updateUserType(AugustGuest.UserType userType) {

		_userType = userType;
		// Guests are the only role allowed time-limited schedules. Other roles hide both the
		// recurring and temporary options.
		boolean bIsGuest = (_userType == AugustGuest.UserType.GUEST);
		
		// host and owner invites are always reset to ALWAYS
		if (!bIsGuest){
			updateInviteType(AugustRule.InviteType.ALWAYS);
		}
		
		// recurring and temporary options are only available to guests
		findViewById(R.id.inviteTypeRecurring).setEnabled(bIsGuest);
		findViewById(R.id.inviteTypeTemporary).setEnabled(bIsGuest);
		
		findViewById(R.id.inviteTypeRecurring).setVisibility(bIsGuest ? View.VISIBLE : View.GONE);	
		findViewById(R.id.inviteTypeTemporary).setVisibility(bIsGuest ? View.VISIBLE : View.GONE);	
		
		// get the type string associated with it
		String typeStr = null;
		// Array positions: 0 is owner, 1 is host, 2 is guest. getUserTypeStr uses the same order.
		// Any other role leaves typeStr null.
		String[] userTypesArr = getResources().getStringArray( R.array.USER_TYPES);
		switch (userType) {
		case OWNER:
			typeStr = userTypesArr[0];
			break;
		case GUEST:
			typeStr = userTypesArr[2];
			break;
        case HOST:
	        typeStr = userTypesArr[1];
			break;
        default:
        	break;
		}
		
		setText(R.id.userType, typeStr);
	}

	protected void updateInviteType(AugustRule.InviteType type) {

		// Clears the old tag first so that only one option carries TAG_SELECTED. findViewWithTag
		// would return just the first match.
		View view = findViewById(R.id.scheduleTypes).findViewWithTag( TAG_SELECTED);
		if (view != null) {
			view.setTag(null);
			view.setSelected(false);
		}

		View dayView = null ;
		switch (type) {
		case ALWAYS:
				dayView = findViewById(R.id.inviteTypeAlways);
				findViewById(R.id.temporarySettings).setVisibility(View.GONE);
				findViewById(R.id.recurringSettings).setVisibility(View.GONE);
			break;
		case TEMPORARY:
				dayView = findViewById(R.id.inviteTypeTemporary);
				findViewById(R.id.temporarySettings).setVisibility(View.VISIBLE);
				findViewById(R.id.recurringSettings).setVisibility(View.GONE);
			break;
		case RECURRING:
				dayView = findViewById(R.id.inviteTypeRecurring);
				findViewById(R.id.temporarySettings).setVisibility(View.GONE);
				findViewById(R.id.recurringSettings).setVisibility(View.VISIBLE);
			break;
		}
		
		// dayView is the chosen schedule option, which becomes the one getInviteType reports.
		dayView.setSelected( true);
		dayView.setTag ( TAG_SELECTED);
	}

	protected void initScheduleTimes() {

		// Start date is today and end date is this time tomorrow.
		_startDateObj = Calendar.getInstance();
		_endDateObj = Calendar.getInstance();

		_endDateObj.setTimeInMillis( _endDateObj.getTimeInMillis() + MILLIS_IN_DAY); // initialize as tomorrow
		
		Calendar c = Calendar.getInstance();
		// Start time is the current hour with minute 0. The end time's hour and minute are the
		// same, because only those fields are read later. For example, at 09:42 both become 9:00.
		c.set( Calendar.MINUTE, 0);
		_startTimeObj = c;
		
		_endTimeObj = Calendar.getInstance();
		_endTimeObj.setTimeInMillis( c.getTimeInMillis() + MILLIS_IN_DAY); // initialize as tomorrow

	}
	
	
	
	@Override
	@KeepName
	public void onSetImage( Bitmap bitmap){
		// Called through a Callback that names the method as a string, so @KeepName keeps that
		// name through ProGuard. The target view comes from the data map that setPersonImage
		// attached.
		com.bradalia.util.Callback cb = com.bradalia.util.Callback.getCurrentCallback();
		PersonImageView view = (PersonImageView) cb.getData().get("view");
		
		runUIMethod(view.getImageCallback(), bitmap);
	}
	public void setPersonImage(final PersonImageView view, AugustGuest guest){
		
		// A blank placeholder shows until the thumbnail callback delivers the real bitmap.
		view.setImageBitmap( getBitmap( R.drawable.profile_blank));
		
		com.bradalia.util.Callback onSetImage = new com.bradalia.util.Callback( this, "onSetImage", Bitmap.class);
		Map<String,Object> cbdata = new HashMap<String,Object>();
		cbdata.put("view", view);
		onSetImage.setData(cbdata);
		
		guest.getThumbnail( App.getApi(), onSetImage);
		
		
	}

	
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		
		// Order matters. initUserUI sets _isOwner before initSchedulingUI filters the roles, and
		// the original role is captured only after the GUEST/ALWAYS defaults, so it starts as the
		// guest name.
		initUserUI();
		initSchedulingUI();
		initScheduleTimes();
		
		_origUserRoleName = getUserTypeStr();
	}
	
	public void onClickInvite(View view) {
		
		String userTypeStr = getUserTypeStr();

		showWaitingMessage( getString(R.string.INVITING), true);
		
		// if we had a previous rule, delete it before adding the user
		if (_ruleId != null){
				// Passing a null callback means no response is handled, so the add step below does
				// not wait for the delete.
				App.getApi().deleteRule(_ruleId, null); // do not need rule to resolve, we can do this in a "fire-and-forget" way
		}
		
		// Some identity (phone, email or id) and a role string are both needed before the chain
		// continues.
		if ( (_phonenumber != null || _email != null || _userId != null) && (userTypeStr != null)) {
				addOrUpdateUserStep();
		}
		
	}
	
	public boolean isUserAlreadyInvited(){
		// A user with an id counts as already on the lock unless the intent marked the invite as
		// new.
		return ((_userId != null) && !isNewInvite);
	}
	
	public boolean isUserRoleUpdated(){
		String userTypeStr = getUserTypeStr();
		
		// Counts as changed when either value is missing, the two differ, or there is no user id.
		// For example, an original guest name against "limited" after choosing TEMPORARY gives
		// true.
		return ((_origUserRoleName == null) ||
				    (userTypeStr == null)        ||
			         !_origUserRoleName.equals(userTypeStr) ||
			         (_userId == null));
	}

	public void addOrUpdateUserStep() {
		
		String userTypeStr = getUserTypeStr();
		String userId = getUserId(true);
		boolean bJumpToRuleStep = false;
		
		// For an existing user whose role did not change, the role call is skipped and the chain
		// goes straight to the rule.
		if ( !isUserRoleUpdated() && !isNewInvite) {
			
			bJumpToRuleStep = true;

		} else {
			// A full role is updated in place when the user is already invited and no earlier rule
			// was given. In every other case the user is added.
			if (!userTypeStr.equals("limited")) {

				if (isUserAlreadyInvited() &&
						(_ruleId == null)){
					App.getApi().updateUserInvitationType( userId, _lockId, userTypeStr, onAddUserResponse);
				} else {
					App.getApi().addUser( userId, _lockId, userTypeStr, onAddUserResponse);
				}

			} else {
				
				// if user present in lock, we need to remove him
				if (isUserAlreadyInvited()){
					App.getApi().removeUser(_userId, _lockId, onRemoveUserResponse);
				} else {
					bJumpToRuleStep = true;
				}
			}
		}
		
		if (bJumpToRuleStep){
			applyRuleStep();
		}
	}

	public void applyRuleStep() {
		
		AugustRule.InviteType type = getInviteType();
		
		// For ALWAYS, no rule is sent and the chain jumps to onAddUserComplete with null.
		if (type != AugustRule.InviteType.ALWAYS){

			String userId = getUserId(true);
			
			if (type == AugustRule.InviteType.TEMPORARY) {
				
				// TEMPORARY runs from the start date and time to the end date and time, with an
				// empty recurrence string.
				getDateTimeFormatted(_dateTimes,false);
				App.getApi().applyRuleToUser(userId, _lockId, _dateTimes[0], _dateTimes[1], "", onAddUserComplete);

			} else if (type == AugustRule.InviteType.RECURRING) {

				// RECURRING places both times on the start date and repeats them weekly on the
				// chosen days.
				getDateTimeFormatted(_dateTimes,true);
				App.getApi().applyRuleToUser(userId, _lockId, _dateTimes[0], _dateTimes[1], getRecurrenceString(), onAddUserComplete);

			} 
		} else {
			onAddUserComplete(null);
		}
	}

	public void setNotificationStep(String userid) {

		boolean notificationOn = ((Switch) findViewById(R.id.notifyToggle)).isChecked();
		
		// The lock receives "both" when the switch is on and "neither" when it is off. _notify
		// records the choice after the request is sent.
		App.getApi().enableLockNotification( _lockId, userid, (notificationOn ? "both" : "neither") , onNotificationInviteResponse);
		
		_notify = notificationOn;
	}

	public void onClickPickTime(View view) {

		TimePickerDialog tp = null;

		switch (view.getId()) {

		case R.id.startTime:

			// The dialog opens on the stored hour with minute 0, in 12-hour mode. The listener
			// writes year, month and day as 0, which is harmless because only the hour and minute
			// are read later.
			tp = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker tp,	int hourOfDay, int minutes) {

					 Calendar c = Calendar.getInstance();
					 c.set( 0, 0, 0, hourOfDay, minutes);
					 _startTimeObj = c;
					 
					 _startTime = getTimeDisplay(c);
					 ((TextView) view).setText(_startTime);

				}
			}, _startTimeObj.get(Calendar.HOUR_OF_DAY), 0, false);
			break;

		case R.id.endTime:

			final Calendar now = Calendar.getInstance();
	        now.setTimeInMillis( new Date().getTime() + MILLIS_IN_DAY) ;

			// The end-time dialog works like the start-time one, but writes to _endTimeObj and the
			// endTime label.
			tp = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker tp,	int hourOfDay, int minutes) {

					 Calendar c = Calendar.getInstance();
					 c.set( 0, 0, 0, hourOfDay, minutes);
					 _endTimeObj = c;

					 _endTime = getTimeDisplay(c);
					 ((TextView) view).setText(_endTime);

				}
			}, _endTimeObj.get(Calendar.HOUR_OF_DAY), 0, false);
			break;

		}

		tp.show();
	}

	public void onClickPickDay(View view) {

		// Toggles the day's selection. Its position in the parent becomes the slot, so it must
		// stay below 7.
		boolean selected = !view.isSelected();
		
		view.setSelected( selected);
		
		ViewGroup vg = (ViewGroup)view.getParent();
		int index = vg.indexOfChild(view);

		_daysRecurring[index] = selected;
	}
	
	public void onClickPickDate(View view) {

		DatePickerDialog tp = null;

		switch (view.getId()) {

		case R.id.startDate:

			// The start-date dialog opens on today.
			final Calendar now = Calendar.getInstance();
	        now.setTime( new Date()) ;

			tp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() { 

				@Override
				public void onDateSet(DatePicker dp, int year, int monthOfYear,	int dayOfMonth) {

					Calendar c = Calendar.getInstance(); 
					// Only the date changes here. The time of day is overwritten later in
					// getDateTimeFormatted.
					c.set(year, monthOfYear, dayOfMonth); 
					_startDateObj = c;
					
					_startDate = getDateDisplay(c);
					((TextView) view).setText(_startDate);

				}

			}, now.get(Calendar.YEAR), now.get(Calendar.MONTH),now.get(Calendar.DAY_OF_MONTH));
			break;

		case R.id.endDate:

			// The end-date dialog opens on tomorrow.
			final Calendar thisday = Calendar.getInstance();
	        thisday.setTimeInMillis( new Date().getTime() + MILLIS_IN_DAY) ;

			tp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() { 

				@Override
				public void onDateSet(DatePicker dp, int year, int monthOfYear,	int dayOfMonth) {

					Calendar c = Calendar.getInstance(); 
					c.set(year, monthOfYear, dayOfMonth); 
					_endDateObj = c;
					
					_endDate = getDateDisplay(c);
					((TextView) view).setText(_endDate);

				}

			}, thisday.get(Calendar.YEAR), thisday.get(Calendar.MONTH),thisday.get(Calendar.DAY_OF_MONTH));
			break;

		}

		tp.show();
	}

		String getTimeDisplay(Calendar c){
			
			int mins = c.get(Calendar.MINUTE);
			int hours = c.get(Calendar.HOUR_OF_DAY);
			int hr = (c.get(Calendar.HOUR_OF_DAY)) % 12;
			
			// For example, 0:05 gives "12:05 AM" and 13:30 gives "1:30 PM". Minutes below 10 get a
			// leading zero.
			return (hr == 0 ? "12" : String.valueOf(hr)) + ":" + (mins < 10 ? ("0"+mins) : mins ) + " " + ( hours >= 12 ? "PM" : "AM");
			
		}
		
		String getDateDisplay(Calendar c){
			int month =c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// For example, MONTH value 0 and day 9 give "JANUARY 9".
			return MONTH[month]+" "+ day;
			
		}
		
		 String getRecurrenceString() {
			 String rrule = "";
			 // Builds an iCalendar-style weekly RRULE. For example, with slots 0 and 2 set, it
			 // returns "FREQ=WEEKLY;WKST=MO;BYDAY=" followed by RECURRENCE_DAYS[0] + "," +
			 // RECURRENCE_DAYS[2]. With no days selected it returns an empty string.
			 for (int i=0;i< _daysRecurring.length;i++) {
				 if (_daysRecurring[i]) {
					 if  (rrule.length() > 0) rrule +=",";
					 rrule += AugustRule.RECURRENCE_DAYS[i];
				 }
			 }
			 
			 if (rrule.length() > 0) {
				 rrule = "FREQ=WEEKLY;WKST=MO;BYDAY=" +rrule;
			 }
			 
			return rrule;
			
	    }
		
		void getDateTimeFormatted(String[] strs,boolean bSameDay) {
			// The pieces are combined in the device's time zone, then formatted in UTC with a
			// literal Z. For example, a local 09:00 in a zone two hours ahead of UTC is written as
			// T07:00Z. Seconds are dropped.
			Calendar start = Calendar.getInstance(TimeZone.getDefault());
			start.setTimeInMillis(_startDateObj.getTimeInMillis());
			start.set(Calendar.HOUR_OF_DAY,_startTimeObj.get(Calendar.HOUR_OF_DAY));
			start.set(Calendar.MINUTE,_startTimeObj.get(Calendar.MINUTE));

			Calendar end = Calendar.getInstance(TimeZone.getDefault());
			end.setTimeInMillis(bSameDay ? _startDateObj.getTimeInMillis() : _endDateObj.getTimeInMillis());
			end.set(Calendar.HOUR_OF_DAY,_endTimeObj.get(Calendar.HOUR_OF_DAY));
			end.set(Calendar.MINUTE,_endTimeObj.get(Calendar.MINUTE));

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			strs[0] = formatter.format(start.getTime());
			strs[1] = formatter.format(end.getTime());
			
		}

		String getUserTypeStr(){

			// This string is what the add and update calls send, and what isUserRoleUpdated
			// compares against _origUserRoleName.
			String[] items = getResources().getStringArray(R.array.USER_TYPES_NAMES);

			int found = 0;
			switch (_userType) {
			case OWNER:
				found = 0;
				break;
			case GUEST:
				found = 2;
				break;
			case HOST:
				found = 1;
				break;
			default:
				break;
			}
			
			// Any non-ALWAYS schedule sends the role "limited" instead of a name. Otherwise 0, 1
			// and 2 are owner, host and guest in the full name array.
			return getInviteType() != AugustRule.InviteType.ALWAYS ? "limited" : items[found];

		}

		String getUserId(boolean addTag) {
			
			// An id from the intent always wins. Otherwise the phone is used, then the email, each
			// prefixed with "phone:" or "email:" when addTag is true.
			String userid = _phonenumber != null ? ((addTag ? "phone:" : "")+ _phonenumber) : ((addTag ? "email:" : "")+_email);
			if (_userId != null) {
				userid = _userId;
			}

			return userid;
		}

		AugustRule.InviteType getInviteType() {

			// Stays null when no option is tagged or the tagged view's id is not one of the three
			// options.
			AugustRule.InviteType inviteType = null;

			ViewGroup vg = (ViewGroup) findViewById(R.id.scheduleTypes);
			View view = vg.findViewWithTag(TAG_SELECTED);
			if (view != null) {
				switch (view.getId()) {
				case R.id.inviteTypeAlways:
					inviteType = AugustRule.InviteType.ALWAYS;
					break;
				case R.id.inviteTypeRecurring:
					inviteType = AugustRule.InviteType.RECURRING;
					break;
				case R.id.inviteTypeTemporary:
					inviteType = AugustRule.InviteType.TEMPORARY;
					break;
				}
			    
			}
			
			return inviteType;

		}
		
		final
		@KeepName
		AugustApi.ApiCallback onAddUserResponse = new AugustApi.ApiCallback(this,"onAddUserResponse");
		@KeepName
		public  void onAddUserResponse(AugustApi.Response rsp) {
		
			boolean bFailure = false;
			
			if (rsp.response != null && rsp.payload != null) {
				
				Map<String, Object> payload = Data.getMapFromJSON((JSONObject)rsp.payload);
				
				// A status below 300 counts as success. So does a "UserLockConflict" code, meaning
				// the user is already on the lock, and the rule step then proceeds.
				if (rsp.response.getStatusLine().getStatusCode() >= 300 && (!"UserLockConflict".equals(payload.get("code"))) ) {
					bFailure = true;
				} else {
					applyRuleStep();
				}
			} else {
				bFailure = true;
			}

			if (bFailure) {
				runUIMethod(showErrorMessage,getString(R.string.INVITE_USER_error));
				runUIMethod(showWaitingMessage,null, false);
			}

		}

		final @KeepName AugustApi.ApiCallback onAddUserComplete = new AugustApi.ApiCallback(	this, "onAddUserComplete");
		@KeepName
		public  void onAddUserComplete(AugustApi.Response rsp) {
			
			// A null response means the ALWAYS path, where no rule was sent. Otherwise any
			// non-success status stops the chain.
			if (rsp != null && !rsp.status.equals(AugustApi.Status.SUCCESS)) {
				runUIMethod(showErrorMessage,getString(R.string.INVITE_USER_error));
				runUIMethod(showWaitingMessage,null, false);
			} else {
				
				String userid = null;
				
				if (rsp != null) {
					
					Map<String, Object> payload = Data.getMapFromJSON((JSONObject)rsp.payload);
					
					// The new rule's id is kept so that a later invite from this screen can delete
					// it.
					_ruleId =  (String)payload.get( "RuleID");
					
					userid = getUserId(true);
				} else {
					// invite type is always, so no rule was applied
					userid = getUserId(true);
				}
				
				setNotificationStep(userid);

			}
		}
		
		
		final
		@KeepName
		AugustApi.ApiCallback onNotificationInviteResponse = new AugustApi.ApiCallback(this,"onNotificationInviteResponse");
		@KeepName
		public  void onNotificationInviteResponse(AugustApi.Response rsp) {

			// Only a missing HTTP response stops the chain at this point.
			if (rsp.response != null) {

				// using getLockInfo as a sync point... therefore the user add and enableLockNotification will
				// be complete

				App.getApi().getLockInfo(_lockId, onLockInfoComplete);

			} else {

				runUIMethod(showErrorMessage,getString(R.string.INVITE_USER_error));
				runUIMethod(showWaitingMessage,null, false);
			}

		}
		
		final
		@KeepName
		AugustApi.ApiCallback onLockInfoComplete = new AugustApi.ApiCallback(this,"onLockInfoComplete");
		@KeepName
		public  void onLockInfoComplete(AugustApi.Response rsp) {

			// The lock info content is not used. The call only marks the point where the earlier
			// requests have finished.
			onInviteComplete();
		}
		
		
		final
		@KeepName
		AugustApi.ApiCallback onRemoveUserResponse = new AugustApi.ApiCallback(this,"onRemoveUserResponse");
		@KeepName
		public  void onRemoveUserResponse(AugustApi.Response rsp) {

				// The rule step proceeds only when the removal succeeded.
				if (!AugustApi.Status.SUCCESS.equals(rsp.status)) {
					runUIMethod(showErrorMessage,getString(R.string.INVITE_USER_error));
					runUIMethod(showWaitingMessage,null, false);
				} else {
					applyRuleStep();
				}
		}
		
		/**
		 * Hides the waiting message and returns to the house screen, which needs its lock and house
		 * ids whether navigateUpTo recreates it or it is started anew.
		 */
		protected void onInviteComplete() {

			runUIMethod(showWaitingMessage,null, false);
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(LockActivity.INTENT_PARAM_LOCK_ID, _lockId);
			// The house id comes from the service's cached lock entry under "HouseID".
			params.put(HouseActivity.INTENT_PARAM_HOUSE_ID, getService().getUserLockByLockId(_lockId).get("HouseID"));
			navigateUp( com.bradalia.app.HouseActivity.class, params);
			
		}

}

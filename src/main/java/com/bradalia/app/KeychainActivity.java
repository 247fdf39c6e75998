/*
 * Shows the signed-in user's houses as a list and hosts a preferences panel that slides over it.
 * Once the background service connects, a refresh runs a post-sign-in handler; when sign-in
 * completes, updateKeychain rebuilds _keychainData from the service's houses and locks and binds
 * it through ViewAdapter. The same list is shared by the row click handlers and by the
 * asynchronous temperature callback, which writes a "temperature" entry into a house map and
 * patches the visible row. Panel switches are driven by flex-layout animations whose end handler
 * swaps the headers and records the current panel.
 */
package com.bradalia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustHouse;
import com.bradalia.ui.CustomLayout;
import com.bradalia.ui.LockImageView;
import com.bradalia.util.Analytics;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.KeepName;

public class KeychainActivity extends ServiceActivity implements SwipeRefreshLayout.OnRefreshListener, CompoundButton.OnCheckedChangeListener {

  private static final LogUtil LOG = LogUtil.getLogger(KeychainActivity.class);

  /**
   * Boolean intent extra; when true, the activity refreshes the keychain as soon as the service
   * connects instead of waiting for a pull or button press.
   */
  public static final String INTENT_PARAM_REFRESH = "KEYCHAIN_REFRESH";

  SwipeRefreshLayout _refreshLayout = null;
  /**
   * Non-null while a refresh is in flight, so repeated refresh requests are ignored until sign-in
   * completes and clears it.
   */
  PostSignInHandler onRefreshKeychain = null;

  com.bradalia.util.Callback onPasswordForDebugSettings = new com.bradalia.util.Callback(this,
      "onPasswordForDebugSettings");

  com.bradalia.util.Callback onConfirmLogout = new com.bradalia.util.Callback(this, "onConfirmLogout");

  com.bradalia.util.Callback      onGetHouseTemperature   = new AugustApi.ApiCallback(this, "onGetHouseTemperature");
  /**
   * Ordered house maps with owner houses before guest houses; replaced on every updateKeychain and
   * indexed by row position in the adapter, the click listeners and the temperature callback.
   */
  List _keychainData;
  boolean _pendingRefresh;

  /**
   * Tracks which panel is showing; it only changes when a slide animation ends, so back presses
   * during an animation still see the old panel.
   */
  KeychainPanel _panel = KeychainPanel.KEYCHAIN;
  ViewAdapter _adapter = null;

  /**
   * Layout indexes passed to CustomLayout to pick the keychain or the preferences arrangement.
   */
  static final int LAYOUT_KEYCHAIN = 0;
  static final int LAYOUT_PREFERENCES = 1;

  /**
   * Parallel to textBinding: entry i of a house map fills view i, so HouseName goes to textView,
   * type to lockImageView, HouseID to imageView and temperature to temperatureView.
   */
  static final String[] keyBinding = {"HouseName", "type", "HouseID", "temperature"};
  static final int[] textBinding = {R.id.textView, R.id.lockImageView, R.id.imageView, R.id.temperatureView};

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.keychain);

    // Check if Nest is enabled for this visible session
    Boolean isNestEnabled = App.getApp().getVisibleSessionModel().getIsNestEnabled();
    // The Boolean may be null, so it is checked before unboxing; the apps panel stays hidden
    // unless the flag is explicitly true.
    if (isNestEnabled != null && isNestEnabled) {
      View myApps = findViewById(R.id.myapps_panel);
      myApps.setVisibility(View.VISIBLE);
    }

    CustomLayout c = (CustomLayout) findViewById(R.id.flex_layout);
    c.applyFlexLayout(LAYOUT_KEYCHAIN);

    // Analytics
    Analytics.beginTimedEvent(Analytics.Action.TIME_KEYCHAIN_HOUSE_CLICK);

    //setup pull-to-refresh
    _refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
    // Pull-to-refresh calls onRefresh on this activity, which goes through the same single-flight
    // handler as the refresh button.
    _refreshLayout.setOnRefreshListener(this);
    _refreshLayout.setColorScheme(R.color.color_august_guest,
      R.color.color_august_available,
      R.color.color_dark_gray,
      R.color.color_august_unlocked);

    // Display application version name

    TextView versionView = (TextView) findViewById(R.id.versionName);
    versionView.setText("v" + App.getApp().getVersionName() + "  (" + App.getApp().getAppVersion() + ")");
    versionView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return onLongClickAppVersion(v);
      }
    });

    // Check if we are arriving here just to refresh the latest data

    if (hasIntents()) {
      // Only read when the activity was started with extras; the flag is acted on later in
      // onServiceConnected because refreshing needs the service.
      _pendingRefresh = getIntent().getExtras().getBoolean(INTENT_PARAM_REFRESH, false);
    }

    // Push Alerts
    ((Switch)findViewById(R.id.push_alerts)).setChecked(App.getSettings().arePushAlertsEnabled());
    ((Switch)findViewById(R.id.push_alerts)).setOnCheckedChangeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The service may not be bound yet on resume; in that case onServiceConnected performs the
    // same sign-in check once binding completes.
    if(getService() !=  null) {
      checkSignIn();
      if ( getService().isSigningIn() ) {
        showWaitingMessage(getString(R.string.SIGNIN_waiting), true);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closes the timed event started in onCreate.
    Analytics.endTimedEvent(Analytics.Action.TIME_KEYCHAIN_HOUSE_CLICK);
  }

  @Override
  protected void onServiceConnected() {
    super.onServiceConnected();
    // Clearing the last house and lock ids marks that the user is back at the keychain rather than
    // inside a house.
    getService().setLastHouseAndLockIds(null, null);
    checkSignIn();
    if ( getService().isSigningIn() ) {
      showWaitingMessage(getString(R.string.SIGNIN_waiting), true);
    }
    if (_pendingRefresh) {
      // Automatically refresh keychain as soon as we have the service handy
      onRefreshKeychain = null;
      onRefresh();
    }
  }

  @Override
  public void updateSignInComplete() {
    showWaitingMessage(null, false);

    updateKeychain();

    onRefreshKeychain = null;
    _refreshLayout.setRefreshing(false);


  }
  @Override
  public void updateSignInError() {
    //
    // Handle the failed attempt to sign-in.
    //
    showWaitingMessage(null, false);
  }

  // Methods

  public void updateKeychain() {
    if ( _service == null ) {
      return;
    }

    // Updates our local array of houses in the keychain
    Object[] houses = _service.getUserHouses();

    if ( houses == null ) {
      return;
    }

    // Create list for view binding
    _keychainData = new ArrayList();


    // Make sure that 1.) we only add houses that actually have
    // locks,
    // and 2.) we add all the owner houses first.
    //
    // {HouseName, type, HouseID, temperature}
    int numOfGuests = 0;
    // Owners are inserted just before the guest block so owners come first in their original
    // order. For houses G1, O1, G2, O2: G1 gives [G1]; O1 goes to index 1-1=0 giving [O1,G1]; G2
    // is appended; O2 goes to index 3-2=1 giving [O1,O2,G1,G2].
    for(Object obj : houses) {


      Map house = (Map)obj;
      boolean bOwner = AugustGuest.isOwnerType((String) house.get("type"));
      // Check if the user account has a nest token
      AugustGuest userAccount = getService().getUserAccount();
      // Check only for nest temp for houses that have nest enabled and a nest token
      Boolean isNestEnabled = App.getApp().getVisibleSessionModel().getIsNestEnabled();

      // A temperature request is sent only when the session flag is true, the house map has a
      // nestEnabled entry and the user account holds a "nest" token.
      if (isNestEnabled != null && isNestEnabled && house.get("nestEnabled") != null && userAccount.hasToken("nest")) {
        App.getApi().getHouseTemperature((String) house.get("HouseID"), onGetHouseTemperature);
      }

      List<Map<String,String>> locks =
              _service.getUserLocksByHouseId((String)house.get("HouseID"));

      if(locks.size() > 0) {
        if(bOwner) {
          _keychainData.add(_keychainData.size()-numOfGuests, house);
        } else {
          numOfGuests++;
          _keychainData.add(house);
        }
      }
    }
    // The list is shown only if at least one house survived filtering and the user has locks;
    // otherwise the empty view is shown.
    if(_keychainData.size() > 0 && getService().getUserLocks().size() > 0) {
      _adapter = new ViewAdapter(this, _keychainData, keyBinding, textBinding);

      ListView listView = (ListView) findViewById(R.id.listView);
      listView.setAdapter(_adapter);
      findViewById(R.id.emptyView).setVisibility(View.GONE);
      findViewById(R.id.listView).setVisibility(View.VISIBLE);

      // listView ClickListner
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          try {
            Map m = new HashMap<String, String>();
            ListView view1 = (ListView) findViewById(R.id.listView);

            // The house is looked up by the index indexOfChild returns for the clicked row view.
            int index = indexOfChild(view);

            Map house = (Map)_keychainData.get(index);

            m.put("houseId", house.get("HouseID"));

            LOG.info("HouseId {} selected from keychain.  Index = {}", house.get("HouseID"), index);
            // Determine if one or more locks exist for this house
            List<Map<String,String>> locks =
                    getService().getUserLocksByHouseId((String)house.get("HouseID"));
            // With a single lock, open it directly
            if (locks.size() > 1) {
              // More than one lock opens the lock picker; otherwise the single lock id is added
              // and the house activity class named in the activity metadata is opened. A house
              // with no locks or an unknown class name ends in the catch block, which only logs.
              callActivityWithParams(LockPickerActivity.class, false, m);
            } else {
              String lockId = locks.get(0).get("LockID");
              m.put("lockId",lockId);
              callActivityWithParams(Class.forName((String)getMetaDataValue("HouseActivity")), false, m);
            }
          } catch (Exception e) {
            LOG.error("Failed to access house from keychain", e);
            e.printStackTrace();
          }
        }
      });

      listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

          // Only owner houses open house settings; for other houses false is returned so the long
          // press is left unconsumed.
          Map data = (Map)_keychainData.get(position);
          String houseId = (String)data.get("HouseID");

          Map params = new HashMap<String,String>();

          boolean consumed = false;
          if(AugustGuest.isOwnerType((String) data.get("type"))) {
            params.put("HouseID", houseId);
            callActivityWithParams(HouseSettingsActivity.class, false, params);
            consumed = true;
          }
          return consumed;
        }
      });


      listView.setOnScrollListener(new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
          // Only allow pull-to-refresh when the list is scrolled to the top
          int topRowVerticalPosition = (view == null ||
          view.getChildCount() == 0) ?
                  0 : view.getChildAt(0).getTop();
          // The top of the first visible child is 0 or more only when the list is scrolled fully
          // up, and an empty list counts as 0, so pull-to-refresh is enabled only at the top.
          _refreshLayout.setEnabled(topRowVerticalPosition >= 0);
        }
      });

    } else {
      findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
      findViewById(R.id.listView).setVisibility(View.GONE);

      // With no rows to scroll, pull-to-refresh is always allowed so the user can retry.
      _refreshLayout.setEnabled(true);
    }
  }


  /**
   * Collapses lock entries to one entry per HouseID, keeping the first lock map seen for each
   * house in the locks map's key iteration order; the lock maps themselves are returned as the
   * house entries.
   */
  public List generateHousesList(Map locks) {
    // Builds a list of houses, one per house id, from lock data.
    List houses = new ArrayList();

    Map housesMap = new HashMap();
    Map map;

    for(Iterator i = locks.keySet().iterator(); i.hasNext();) {
      String key = (String)i.next();
      map = (Map)locks.get(key);
      String houseId = (String)map.get("HouseID");
      if (!housesMap.containsKey(houseId)) {
        housesMap.put(houseId, map);
        houses.add(map);
      }
    }
    return houses;
  }

  // UI Callbacks
  @Override
  public void onBackPressed() {
    // While preferences are open, back closes the panel instead of leaving the activity.
    if ( _panel==KeychainPanel.KEYCHAIN ) {
      super.onBackPressed();
    } else {
      onClickPreferencesClose(null);
    }
  }

  public void onClickRefresh(View v) {
    LOG.info("User clicked 'Refresh' button");
    // Unlike pull-to-refresh, the button also shows a waiting message, which updateSignInComplete
    // or updateSignInError later dismisses.
    showWaitingMessage(getString(R.string.REFRESHING), true);
    onRefresh();
  }

  public void onClickPreferencesOpen(View v) {
    LOG.info("User clicked 'Open Preferences' button");
    transitionId = R.anim.slide_preferences_down;
    // Content is disabled for the whole slide; onAnimationEnd re-enables it once transitionId has
    // been acted on.
    enableContent(false);
    CustomLayout c = (CustomLayout) findViewById(R.id.flex_layout);
    transition = c.applyFlexAnimation(LAYOUT_PREFERENCES, this);
    c.startAnimation(transition);
  }

  public void onClickPreferencesClose(View v) {
    LOG.info("User clicked 'Close Preferences' button");
    enableContent(false);
    CustomLayout c = (CustomLayout) findViewById(R.id.flex_layout);
    transitionId = R.anim.slide_preferences_up;
    transition = c.applyFlexAnimation(LAYOUT_KEYCHAIN, this);
    c.startAnimation(transition);
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    super.onAnimationEnd(animation);
    // Compared by identity so only the panel transition started here swaps headers and updates
    // _panel; other animations pass through.
    if ( animation==transition ) {
      switch (transitionId) {
        case R.anim.slide_preferences_down:
          findViewById(R.id.keychain_header).setVisibility(View.GONE);
          findViewById(R.id.preferences_header).setVisibility(View.VISIBLE);
          _panel = KeychainPanel.PREFERENCES;
          break;
        case R.anim.slide_preferences_up:
          findViewById(R.id.keychain_header).setVisibility(View.VISIBLE);
          findViewById(R.id.preferences_header).setVisibility(View.GONE);
          _panel = KeychainPanel.KEYCHAIN;
          break;
      }
      enableContent(true);
    }
  }

  public void onClickAccount(View v) {
    LOG.info("User clicked 'Account' button");
    callActivity(ProfileActivity.class, false);
  }

  public void onClickAddLock(View v) {
    LOG.info("User clicked 'Add Lock' button");
    DebugSettings settings = App.getSettings().loadDebugSettings();
    // A debug setting selects which provisioning activity handles adding a lock.
    callActivity( settings.enableLockSelection ? ProvisionLockActivity.class : ProvisionNewLockActivity.class, false);
  }

  public void onClickHelp(View v) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/support"));
    this.startActivity(browserIntent);
  }

  public void onClickLogout(View v) {
    LOG.info("User clicked 'Logout' button");

    // The confirmation uses the account's first and last name in the message; confirming invokes
    // onConfirmLogout through its Callback and cancelling does nothing.
    showConfirmationMessage(getString(R.string.SIGN_OUT_confirm_title),
        String.format(getString(R.string.SIGN_OUT_confirm_message), _service.getUserAccount().getFirstName(),
            _service.getUserAccount().getLastName()),
        true, getString(R.string.SIGN_OUT_confirm), onConfirmLogout,
        getString(R.string.CANCEL), null);
  }

  public void onClickThirdParty(View v) {
    LOG.info("User clicked 'My Apps' button");
    callActivity(ThirdPartyActivity.class, false);
  }

  @KeepName
  public void onConfirmLogout() {
    getService().signOut(this);
  }

  /**
   * Temperature callback
   */
  @KeepName
  public void onGetHouseTemperature(AugustApi.Response rsp) {
    if(rsp.status == AugustApi.Status.SUCCESS) {
      // The id is the third path segment: a URI such as /x/H1/y splits into ["", "x", "H1", "y"],
      // which has more than three parts, and index 2 is H1.
      String[] uriParts = rsp.requestUri.split("/");
      if (uriParts.length > 3) {
        String houseId = uriParts[2];
        for(int i=0; i<_keychainData.size(); i++) {
          Map house = (Map)_keychainData.get(i);
          String tempHouseId = (String)house.get("HouseID");
          boolean equals = houseId.equals(tempHouseId);
          try {
            if (equals) {
              JSONArray temperatures = (JSONArray) rsp.payload;
              // Each payload entry contributes its Fahrenheit or Celsius value according to its
              // scale; the loop keeps the smallest and largest. An empty array leaves both at -1.
              int min = -1;
              int max = -1;
              int size = temperatures.length();
              for (int j = 0; j < size; j++) {
                JSONObject temperature = temperatures.getJSONObject(j);

                  String scale = (String) temperature.get("scale");
                  int temp;
                if ( scale.equalsIgnoreCase("F") ) {
                  temp = (Integer) temperature.get("farenheit");
                } else {
                  temp = (Integer) temperature.get("celsius");
                }
                  if (j == 0) {
                    min = temp;
                    max = temp;
                  } else {
                      if (temp < min) {
                        min = temp;
                      }
                      if (temp > max) {
                      max = temp;
                    }
                  }

              }

              // Readings 68, 72 and 70 give "68°-72°"; when all readings are equal only "68°" is
              // shown.
              String tempStr = "" + min + "\u00B0";
              if (max > min) tempStr += "-" + max + "\u00B0";
              // The map is updated so rows drawn later by getView pick up the value even if the
              // row is not on screen now.
              house.put("temperature", tempStr);
              ListView listView = (ListView) findViewById(R.id.listView);
              // Get item at current position
              View childView = listView.getChildAt(i - listView.getFirstVisiblePosition());
              if (childView != null) {
                TextView someText = (TextView) childView.findViewById(R.id.temperatureView);
                someText.setText(tempStr);
              }
            }
          } catch (JSONException ex) {
            LOG.error(ex.getMessage());
          }
        }
      }
      LOG.info("temperature came back");
    }
  }

  private boolean onLongClickAppVersion(View v) {
    LOG.info("User long-clicked on app version.  Showing him the Debug Settings password dialog");
    showConfirmationMessage(R.layout.password_dialog, null, null, true,
        getString(R.string.OK), onPasswordForDebugSettings,
        getString(R.string.CANCEL), null);
    // Returning true consumes the long press.
    return true;
  }

  @KeepName
  public void onPasswordForDebugSettings() {
    // Reads the text typed into the password dialog shown by onLongClickAppVersion; the dialog
    // must still be the current alertDialog.
    String passwordEntered = ((TextView)alertDialog.findViewById(R.id.password)).getText().toString();
    String password = App.getSettings().getEncryptedValue("debugPassword");
    String customerServicePassword = App.getSettings().getEncryptedValue("customerServicePassword");
    if( (password!=null && password.equals(passwordEntered)) ||
        (customerServicePassword!=null && customerServicePassword.equals(passwordEntered)) ) {
      Map params = new HashMap<String, String>();
      // If the entry matches both stored values, the debug reason takes precedence over customer
      // support.
      if (password!=null && password.equals(passwordEntered)) {
        LOG.warn("User has unlocked the Debug Settings Activity.  Showing it now...");
        params.put("REASON", DebugSettingsActivity.Reason.DEBUG);
      } else {
        LOG.warn("User has unlocked the Customer Service Activity.  Showing it now...");
        params.put("REASON", DebugSettingsActivity.Reason.CUSTOMER_SUPPORT);
      }
      callActivityWithParams(DebugSettingsActivity.class, false, params);
    } else {
      // The wrong-password message includes the text that was entered.
      showPopupMessage(getResources().getString(R.string.DEBUG_wrong_password, passwordEntered));
      LOG.info("Incorrect password when trying to access Debug Settings");
    }
  }

  @Override
  public void onRefresh() {
    // Starts a post-sign-in request only if none is pending; the handler waits for its requests
    // and reports back to this activity, which ends in updateSignInComplete.
    if(onRefreshKeychain == null) {
      onRefreshKeychain =  new PostSignInHandler(getService());
      onRefreshKeychain.setWaitForRequests(true);
      onRefreshKeychain.setCurrentActivity(this);
      getService().invokePostSignIn(onRefreshKeychain);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    switch(buttonView.getId()) {

      case R.id.push_alerts:
        // Persists the toggle immediately; no other switch is routed here.
        App.getSettings().setPushAlertsEnabled(isChecked);
        break;
    }
  }


  enum KeychainPanel {
    KEYCHAIN,
    PREFERENCES
  }

  /**
   * Two row layouts are used: houses where guests can be added use the left layout, all others the
   * right one.
   */
  class ViewAdapter extends SimpleAdapter {

    int[] _viewIds;
    String[] _keys;
    LayoutInflater _inflater;

    public ViewAdapter(Context ctx,
                       List l,
                       String[] keys_, int[] viewIds_) {
      super(ctx, l, R.layout.keychain_item_left, keys_, viewIds_);
      _viewIds = viewIds_;
      _keys = keys_;
      _inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
      Map data = (Map) getItem(position);
      boolean bGuest = AugustGuest.canAddGuest((String) data.get("type"));
      String tagType;
      if(bGuest) {
        tagType = getString(R.string.LEFT);
      } else {
        tagType = getString(R.string.RIGHT);
      }
      View rowView;
      // A recycled row is reused only when its tag matches the required layout type; otherwise a
      // fresh row is inflated so the two layouts never mix.
      if(convertView!=null && convertView.getTag().equals(tagType) ) {
        // reuse the recycled row of the same type
        rowView = convertView;
      } else {
        rowView = _inflater.inflate(bGuest ? R.layout.keychain_item_left: R.layout.keychain_item_right, parent, false);
      }
      if ( data != null ) {
        for ( int i = 0; i < _keys.length; i++ ) {
          // Missing values bind as empty strings, so each view in the row is still visited.
          String str = (String) data.get(_keys[i]);
          if ( str == null ) {
            str = "";
          }
          View childView = rowView.findViewById(_viewIds[i]);
          if (childView!=null ) {
            // The whole house map is passed along because the temperature view reads its value
            // from the map rather than from the string.
            setViewValue(childView, data, str);
          }
        }
      }
      return rowView;
    }


    public boolean setViewValue(View view, Object data, String textRepresentation) {
      switch (view.getId()) {
        case R.id.lockImageView:
          // Set state for lock image
          ((LockImageView) view).setState(LockImageView.State.LOCK_ICON);
          break;
        case R.id.textView:
          // Set the text
          ((TextView) view).setText(textRepresentation);
          view.requestLayout();
          break;
        case R.id.imageView:
          // The string here is the HouseID, used to find the house model whose image is loaded,
          // with a default drawable as fallback.
          AugustHouse houseData = AugustHouse.find(textRepresentation);
          prepareImage((ImageView) view, houseData, R.drawable.house_default);
          break;
        case R.id.temperatureView:
          Map house = (Map)data;
          // Without a temperature entry the view's existing text is left unchanged.
          if(house != null && house.containsKey("temperature")) {
            String temperature =(String)house.get("temperature");
            ((TextView) view).setText(temperature);
          }
          break;
      }
      return true;
    }
  }
}

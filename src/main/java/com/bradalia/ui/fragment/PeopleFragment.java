/*
 * Shows the users of the current lock as a swipe-to-refresh list and opens the invite or
 * user-detail screens from its rows. fetchLockGuests asks the service for the lock's users, and
 * the reply arrives in onPeopleViewComplete. That method rebuilds _ruleList and a fresh adapter,
 * then hands updatePeopleView to the activity to swap the spinner for the list. Row clicks go
 * through onClickInviteUser, which sets _bRefreshData so that onResume fetches again when the user
 * comes back.
 */
package com.bradalia.ui.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradalia.app.BaseActivity;
import com.bradalia.app.InviteChooseUserActivity;
import com.bradalia.app.InviteViewUserActivity;
import com.bradalia.app.R;
import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustLock;
import com.bradalia.model.AugustRule;
import com.bradalia.ui.PersonImageView;
import com.bradalia.util.Analytics;
import com.bradalia.util.AugustPhoneUtil;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.KeepName;

public class PeopleFragment extends HouseBaseFragment {
    private static final LogUtil LOG = LogUtil.getLogger(PeopleFragment.class);
    private static final String ANALYTICS_GUEST_LIST_SCREEN_NAME = "com.bradalia.app.HouseActivity$GuestList";
    /**
     * Keys and view ids pair up by index: thumbnail goes to imageView, labelname to textView and
     * rolename to roleView. GuestViewAdapter walks the keys only to find each view; the text
     * itself comes from the row's guest.
     */
    private static final String[] guests_keyBinding = new String[] {"thumbnail", "labelname","rolename"};
    private static final int[] guests_textBinding = new int[] {R.id.imageView, R.id.textView, R.id.roleView};


    /**
     * Placeholder guest for the add row, given its image and label in onCreateView. _ruleAdd wraps
     * it so it can sit in _ruleList like any other row.
     */
    final AugustGuest _guestAdd = new AugustGuest(null);
    final AugustRule _ruleAdd = new AugustRule();
    ListView _guestView;
    View _spinnerView;
    /**
     * Backing list of the adapter, one rule per row. When the user type can add guests, index 0 is
     * the add row, and onClickInviteUser relies on that.
     */
    List<AugustRule> _ruleList;
    SwipeRefreshLayout _swipeRefreshView;
    /**
     * Set after a screen is launched from a row and cleared once a real user list arrives;
     * onResume refetches while it is set.
     */
    boolean _bRefreshData;


    private String _userType;



    Callback updatePeopleView = new Callback(this, "updatePeopleView", Boolean.class);
    Callback onPeopleViewComplete = new Callback(this, "onPeopleViewComplete", List.class);

    SimpleAdapter _guestsAdapter;

    public PeopleFragment() {
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.people, null);
        _guestView = (ListView) rootView.findViewById(R.id.guestView);
        _spinnerView = rootView.findViewById(R.id.spinner);
        _swipeRefreshView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh_users);

        _guestView.setLongClickable(true);

        // The add row uses the same bitmap as both image and thumbnail.
        _guestAdd.setImage(BitmapFactory.decodeResource(getResources(), R.drawable.add_lock_circle));
        _guestAdd.setThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.add_lock_circle));
        _guestAdd.setGuestLabel(getString(R.string.ADD_GUEST));
        _ruleAdd.setGuest(_guestAdd);

        _swipeRefreshView.setColorScheme(
                R.color.color_august_guest,
                R.color.color_august_available,
                R.color.color_dark_gray,
                R.color.color_august_unlocked);
        // A pull to refresh fetches without first resetting the screen to the spinner;
        // onPeopleViewComplete stops the refresh indicator when the list arrives.
        _swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchLockGuests(false);
            }
        });
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches only after a screen was launched from a row, and shows the spinner meanwhile.
        if (_bRefreshData) {
            fetchLockGuests(true);
        }
    }

    public String getUserType() {
        return _userType;
    }

    public void setUserType(String userType) {
        _userType = userType;
    }

    // test whether we can delete the rule for the owner type
    public boolean canDeleteUserRule(AugustRule rule) {
        // Returns true only when all of these hold: the other user has a UserID, the current user
        // type may add guests, the other user is not the signed-in account, and either the current
        // user is an owner type or the other user's role cannot add guests. For example, a
        // non-owner who can add guests cannot delete another user who can also add guests.
        boolean retval = false;

        AugustGuest otherUser = rule.getGuest();
        if (otherUser != null && otherUser.get("UserID") != null) {
            if (AugustGuest.canAddGuest(_userType)) {
                // isSelf stops a user from deleting their own rule, even as an owner.
                boolean isSelf = getService().getUserAccount().get("UserID").equals(otherUser.get("UserID"));
                boolean isOwner = AugustGuest.isOwnerType(_userType);
                boolean canDeleteOther = !AugustGuest.canAddGuest(otherUser.getRole());
                if (!isSelf) {
                    if (isOwner || canDeleteOther) {
                        retval = true;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Logs a screen view and optionally resets the screen to the spinner. It then asks the service
     * for the lock's users, and the result comes back through onPeopleViewComplete.
     */
    public void fetchLockGuests(boolean bUseSpinner) {
        Analytics.onScreenView(ANALYTICS_GUEST_LIST_SCREEN_NAME);

        if (bUseSpinner) {
            // Passing null rebuilds the list with only the add row and hides it behind the spinner
            // until the reply.
            onPeopleViewComplete(null);
        }
        // A fresh list is handed to the service to be filled for this request.
        List<AugustGuest> guests = new ArrayList<AugustGuest>();

        getService().requestUsersByLockId(lockId, guests, onPeopleViewComplete);

    }

    @KeepName
    public void onPeopleViewComplete(List guestList) {
        // Skips the work when detached, since the adapter and the UI call both need the activity.
        if (getActivity() != null) {

            // A new list and adapter are built on every call instead of updating the old ones;
            // updatePeopleView attaches the new adapter.
            _ruleList = new ArrayList<AugustRule>();
            _guestsAdapter = new GuestViewAdapter(getActivity(), _ruleList, R.layout.people_item,
                    guests_keyBinding, guests_textBinding);

            // The add row goes first, so onClickInviteUser treats index 0 as the add action.
            if (AugustGuest.canAddGuest(_userType)) {
                _ruleList.add(_ruleAdd);
            }

            if (guestList != null) {
                // Without a matching lock no guest rows are added, but the refresh state below is
                // still cleared.
                AugustLock lock = AugustLock.find(lockId);
                if (lock != null) {
                    for (Object g: guestList) {
                        AugustGuest guest = (AugustGuest) g;
                        // Guests outside the limited role get one row each. A limited guest gets
                        // one row per rule id the lock knows, so one with two known rules shows
                        // twice and one with none does not appear.
                        if (!guest.getRole().equals("limited")) {
                            AugustRule rule = new AugustRule();
                            rule.setGuest(guest);
                            _ruleList.add(rule);
                        } else {
                            List rules = guest.getRules();
                            if (rules != null) {
                                for (Object id: rules) {
                                    String ruleId = (String) id;
                                    Map ruleObj = lock.getRuleById(ruleId);
                                    if (ruleObj != null) {
                                        AugustRule rule = new AugustRule(ruleObj);
                                        // Saves the rule under its id and records RuleID on it;
                                        // onClickInviteUser passes that RuleID to the detail
                                        // screen.
                                        AugustRule.save(ruleId, rule);
                                        rule.put("RuleID", ruleId);
                                        rule.setGuest(guest);
                                        _ruleList.add(rule);
                                    }
                                }
                            }
                        }
                    }
                }
                // Only a real list ends the refresh and clears _bRefreshData. The null call from
                // the spinner path leaves these flags alone, and the view update that follows
                // shows the list only when guestList is non-null.
                _swipeRefreshView.setRefreshing(false);
                _hasData = true;
                _bRefreshData = false;
            }
            ((BaseActivity)getActivity()).runUIMethod(updatePeopleView, guestList != null);
        }
    }

    @KeepName
    public void updatePeopleView(Boolean bShow) {
        // true shows the list and hides the spinner; false does the reverse.
        _spinnerView.setVisibility(bShow ? View.GONE : View.VISIBLE);
        _guestView.setVisibility(bShow ? View.VISIBLE : View.GONE);

        // Attaches whichever adapter onPeopleViewComplete built last.
        _guestView.setAdapter(_guestsAdapter);

    }


    /**
     * v is a row's invite_guest_layout. When its tag is "user", the index is the row's place among
     * the list's visible children plus the first visible position: the second visible row (child
     * 1) with position 3 at the top gives index 4. With any other tag the index stays 0.
     */
    public void onClickInviteUser(View v) {
        LOG.info("User clicked 'Invite User' button");
        Map m = new HashMap();
        int index = 0;
        if ("user".equals(v.getTag())) {
            index = ((ListView)v.getParent().getParent()).indexOfChild((View)v.getParent());
            index += ((ListView)v.getParent().getParent()).getFirstVisiblePosition();
        }
        m.put("LockID", lockId);
        m.put("OwnerType", _userType);

        // add a new user, or edit an existing user
        if (index == 0 && AugustGuest.canAddGuest(_userType)) {
            ((BaseActivity)getActivity()).callActivityWithParams(InviteChooseUserActivity.class, false, m);

        } else {
            // For an existing row, the guest's contact data is gathered for the detail screen.
            AugustRule rule = _ruleList.get(index);
            AugustGuest g = rule.getGuest();
            String userId = (String)g.get("UserID");
            // A guest without a UserID is identified as "phone:" followed by its PhoneNo.
            if (userId == null) {
                userId = "phone:"+(String)g.get("PhoneNo");
            }
            m.put("PrettyPhoneNo", g.getPhoneDisplay());
            m.put("PhoneNo", g.getPhoneField());
            m.put("Email", g.get("Email"));
            m.put("UserID", userId);
            // UserType is worked out from the current lock data. RuleID is set only on rows built
            // from a limited guest's rules, so it is null for the other rows.
            m.put("UserType", g.getUserTypeFromLockData(AugustLock.find(lockId)));
            m.put("RuleID", rule.get("RuleID"));

            ((BaseActivity)getActivity()).callActivityWithParams(InviteViewUserActivity.class, false, m);
        }

        // Makes onResume refetch when the launched screen returns.
        _bRefreshData = true;
    }

    /**
     * Binds each _ruleList entry to a people_item row, taking every shown value from the row's
     * guest rather than from the key lookups.
     */
    class GuestViewAdapter extends SimpleAdapter {
        protected int resourceId;
        LayoutInflater inflater;
        int[] viewIds;
        String[] keys;
        public GuestViewAdapter(Context ctx, List l, int templateId, String[] keys, int[] viewIds) {
            super(ctx, l, templateId, keys, viewIds);
            this.resourceId = templateId;
            this.viewIds = viewIds;
            this.keys = keys;
            inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Map data = (Map) getItem(position);
            View v;
            // Recycled rows already carry the click listener, so it is attached only to newly
            // inflated rows.
            if (convertView != null) {
                v = convertView;
            }
            else {
                v = inflater.inflate(resourceId, parent, false);

                // register click on the "invite_guest_layout"
                View inviteGuestLayout = v.findViewById(R.id.invite_guest_layout);
                inviteGuestLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickInviteUser(v);
                    }
                });
            }
            if (data != null) {
                // Walks the keys only to find each target view; the looked-up value is passed
                // along but setViewValue does not use it.
                for (int i=0; i<keys.length; i++) {
                    Object str = data.get(keys[i]);
                    setViewValue(v.findViewById(viewIds[i]), data, str);
                }
            }

            return v;
        }

        /**
         * data is the row's rule; returns true for every view.
         */
        public boolean setViewValue(View view, Object data, Object textRepresentation){

            AugustGuest g = ((AugustRule)data).getGuest();
            if (view.getId() == R.id.roleView) {
                // The role label comes from the lock data and is hidden when null or empty.
                String label = g.getRoleLabelFromLockData(AugustLock.find(lockId));
                ((TextView)view).setText(label);
                ((TextView)view).setVisibility(label != null && !label.isEmpty() ? View.VISIBLE : View.GONE);
            } else if (view.getId() == R.id.textView) {
                String label = g.getGuestLabel();
                // Without a full name, the label goes through the phone formatter, and the raw
                // label is kept when formatting yields null.
                if (g.getFullName() == null || g.getFullName().isEmpty()) {
                    String phoneNumber = AugustPhoneUtil.getFormattedPhoneNumber(label);
                    if (phoneNumber != null) {
                        label = phoneNumber;
                    }
                }

                ((TextView)view).setText(label);
                view.setVisibility(!label.isEmpty() ? View.VISIBLE : View.GONE);
            } else if (view instanceof PersonImageView) {

                ((PersonImageView) view).setImageForGuest(g);
            }

            return true;
        }
    }
}

/*
 * Runs the guided flow that finds a new lock by scanning and attaches it to a house. A State value
 * drives the logic and a Pane value picks which of three layout steps is shown; updateState maps
 * each State to a pane change, a dialog, a scan or a hand-off. After the scan times out, the names
 * of available locks are sent to the service and onUninitializedLocks picks a state from the
 * result. When a lock id arrives in the intent, the scan is skipped and house selection starts
 * once the service connects. The choose-house list puts a new-house row first: that row launches
 * ProvisionLockToHouseActivity, while any other row posts the lock to that house and, on success,
 * moves on through ProvisionPostSignInHandler.
 */
package com.bradalia.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.lock.AugustLockComm;
import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustHouse;
import com.bradalia.ui.LockImageView;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;
import com.bradalia.util.PendingCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.KeepName;

public class ProvisionNewLockActivity extends LockActivity
        implements SimpleAdapter.ViewBinder, AdapterView.OnItemClickListener  {

    private static final LogUtil LOG = LogUtil.getLogger(ProvisionNewLockActivity.class);

    /**
     * Intent extra naming a lock to provision directly; its presence switches _reason to
     * LOCK_SELECTED.
     */
    static final String INTENT_PARAM_LOCKID = "LockID";
    static final String keyBinding[] = new String[] { "lockname", "type" };
    static final int textBinding[] = new int[] { R.id.textView, R.id.lockImageView };
    /**
     * Matched by position: HouseName goes to the text view, type to the lock icon and HouseID to
     * the image view, where HousesAdapter uses it to look up the house picture.
     */
    static final String[] houseKeyBinding = new String[] { "HouseName", "type",  "HouseID" };
    static final int[] houseTextBinding = new int[] { R.id.textView, R.id.lockImageView, R.id.imageView };
    /**
     * onScanTimeout stores the scanned lock names in this callback's data under "list" before the
     * request, and onUninitializedLocks reads them back.
     */
    PendingCallback onUninitializedLocks = new PendingCallback(this, "onUninitializedLocks");
    AugustApi.ApiCallback onLockProvisioned = new AugustApi.ApiCallback(this, "onLockProvisioned");
    Callback incompleteProvision = new Callback(this, "incompleteProvision");
    Callback updateVisualState = new Callback(this, "updateVisualState", Pane.class);
    List<Map<String, Object>> _locksData = null;
    List<Map<String, ?>> _ownedHouses = null;
    String _houseId;
    String _lockId;
    String _lockName;

    /* List of possible states for the UI automata */
    enum State {
        INTRO, SCAN, ONE_LOCK_NO_HOUSES_FOUND, NO_LOCKS_FOUND, ONE_LOCK_ONE_HOUSE_FOUND,
        MULTIPLE_LOCKS_FOUND, MULTIPLE_CONFIGURED_LOCKS_FOUND, NAME_LOCK, CHOOSE_HOUSE
    }
    
    /* Set of visual states */
    enum Pane {
        INTRO, NAME_LOCK, CHOOSE_HOUSE
    }

    /* Set of reasons for the user to initiate the provision activity */
    enum Reason {
        LOCK_SELECTED, MUST_SCAN
    }
    State _state = State.INTRO;
    Pane _pane = Pane.INTRO;
    Reason _reason = Reason.MUST_SCAN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActionBarLayout(R.layout.submit_actionbar);
        super.onCreate(savedInstanceState);

        initLayout();
    }

    public void initLayout() {
        addLayoutStep(R.layout.provision_intro);
        addLayoutStep(R.layout.provision_name_lock);
        addLayoutStep(R.layout.provision_choose_house);
        enableStepIndicator(false);
        setTitle(getString(R.string.PROVISION_title));
        findViewById(R.id.next_button).setVisibility(View.INVISIBLE);

        // With an incoming lock id the intro pane is not set here; house selection waits for
        // onServiceConnected, because setupHouses needs the service.
        if (hasIntents()) {
            _lockId = getIntent().getExtras().getString(INTENT_PARAM_LOCKID);
            _reason = Reason.LOCK_SELECTED;
        }
        if (_reason == Reason.MUST_SCAN) {
            updateState(State.INTRO);
        }
    }

    /* Fill in the house list and, if a lock was passed in, jump to house selection */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        // Houses are loaded first because jumpToHouseSelection decides by the size of
        // _ownedHouses.
        setupHouses();
        if ((_lockId != null) && (_reason == Reason.LOCK_SELECTED)) {
            jumpToHouseSelection();
        }
    }

    @KeepName
    public void updateVisualState(Pane p) {
        _pane = p;
        _currpane = p.ordinal();
        updatePane();
    }

    @Override
    public void onClickNext(View v) {
        super.onClickNext(v);
        // Only the intro and name-lock panes advance from the next button; on the choose-house
        // pane a list row is the action.
        switch (_pane) {
            case INTRO:
                updateState(State.SCAN);
                break;
            case NAME_LOCK:
                String lockName = getInputText(R.id.lockName);
                if ((lockName == null) || lockName.isEmpty()) {
                    showErrorMessage(getString(R.string.PROVISION_no_lock_name));
                } else {
                    updateState(State.CHOOSE_HOUSE);
                }
                break;
        }
    }

    /* Click on a house */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = (ListView) findViewById(R.id.listView);
        // Turns the tapped row into a position in _ownedHouses: for example the third visible
        // child (index 2) with first visible position 4 gives item 6. Item 0 is the new-house row
        // added in setupHouses.
        int itemIndex = list.indexOfChild(view) + list.getFirstVisiblePosition();

        if (itemIndex == 0) {
            // creating a new house, so, jump to postprovisioning flow
            Map<String, String> params = new HashMap<String, String>();
            params.put(ProvisionLockToHouseActivity.LOCKID, _lockId);
            params.put(ProvisionLockToHouseActivity.LOCKNAME, _lockName);
            callActivityWithParams(ProvisionLockToHouseActivity.class, true, params);
        } else {
            // For an existing house the lock is posted with the name captured when the
            // choose-house pane opened, and onLockProvisioned continues from there.
            if (!_lockName.isEmpty()) {
                _houseId = (String) _ownedHouses.get(itemIndex).get("HouseID");
                App.getApi().postLockToHouse(_lockId, _houseId, _lockName, onLockProvisioned);
                showWaitingMessage(getString(R.string.PROVISION_waiting), true);
            } else {
                showErrorMessage(getString(R.string.PROVISION_no_lock_name));
            }
        }
    }

    @Override
    public void onClickBack(View v) {
        LOG.info("User clicked the 'Back' button.  Showing dialog to confirm that he wants to cancel provisioning");
        ProvisionLockActivity.showExitConfirmationDialog(this);
    }

    protected void updateState(State s) {
        // Each transition first clears any waiting message, so SCAN sets it again after starting
        // the scan.
        _state = s;
        runUIMethod(showWaitingMessage, null, false);
        switch (s) {
            case INTRO:
                runUIMethod(updateVisualState, Pane.INTRO);
                break;
            case SCAN:
                // The lock manager is cleared before scanning so locks from earlier scans are not
                // counted in this result.
                getService().getLockManager().clear();
                startScan();
                runUIMethod(showWaitingMessage, getString(R.string.PROVISION_intro_waiting), true);
                break;
            case NO_LOCKS_FOUND:
                runUIMethod(showAlertDialog, getString(R.string.PROVISION_no_locks_found_title),
                        getString(R.string.PROVISION_no_locks_found));
                break;
            case ONE_LOCK_ONE_HOUSE_FOUND:
                // One lock with at least one owned house goes on to the naming pane through a
                // recursive call.
                updateState(State.NAME_LOCK);
                break;
            case ONE_LOCK_NO_HOUSES_FOUND:
                Map<String, String> params = new HashMap<String, String>();
                params.put(ProvisionLockToHouseActivity.LOCKID, _lockId);
                // Without an owned house the user must create one; no lock name is passed, so
                // ProvisionLockToHouseActivity shows its lock-name field.
                callActivityWithParams(ProvisionLockToHouseActivity.class, true, params);
                break;
            case MULTIPLE_CONFIGURED_LOCKS_FOUND:
                runUIMethod(showAlertDialog, getString(R.string.PROVISION_multiple_configured_locks_found_title),
                        getString(R.string.PROVISION_multiple_configured_locks_found));
                break;
            case MULTIPLE_LOCKS_FOUND:
                runUIMethod(showAlertDialog, getString(R.string.PROVISION_multiple_locks_found_title),
                        getString(R.string.PROVISION_multiple_locks_found));
                break;
            case NAME_LOCK:
                runUIMethod(updateVisualState, Pane.NAME_LOCK);
                break;
            case CHOOSE_HOUSE:
                // The lock name is read here, before the pane changes, and onItemClick posts it
                // with the lock.
                _lockName = getInputText(R.id.lockName);
                runUIMethod(updateVisualState, Pane.CHOOSE_HOUSE);
                break;
        }
    }

    @Override
    public void onScanTimeout() {
        super.onScanTimeout();
        
        stopScan();

        List<String> lockIds = new ArrayList<String>();
        // Only locks that report isAvailable are kept, by name; an empty result goes straight to
        // NO_LOCKS_FOUND without asking the service.
        for (AugustLockComm l : getService().getLockManager().getLocksFound()) {
            if (l.isAvailable()) {
                lockIds.add(l.getName());
            }
        }
        Map<String, Object> cb = new HashMap<String, Object>();
        cb.put("list", lockIds);
        onUninitializedLocks.setData(cb);

        if (lockIds.size() > 0) {
            getService().requestUninitializedLocks(lockIds, onUninitializedLocks);
        } else {
            updateState(State.NO_LOCKS_FOUND);
        }
    }

    @Override
    public void onUpdateLockStatus(AugustLockComm lock) {
        super.onUpdateLockStatus(lock);
    }

    @SuppressWarnings("unchecked")
    @KeepName
    public void onUninitializedLocks() {
        List<AugustLockComm> found = getService().getLockManager().getLocksFound();

        // The response is acted on only while still in SCAN; in any other state it is ignored.
        switch (_state) {
            case SCAN:
                // check whether we found more than 1 un-initialized locks
                Callback cb = Callback.getCurrentCallback();
                List<String> lockIds = (List<String>) cb.getData().get("list");
                _locksData = new ArrayList<Map<String, Object>>();
                for (String name : lockIds) {
                    Map<String, Object> lockdata = new HashMap<String, Object>();
                    AugustLockComm lock = getService().getLockManager().getLockById(name);
                    lockdata.put("lockid", name);
                    lockdata.put("lockname", lock.getFriendlyName());
                    lockdata.put("type", "");
                    _locksData.add(lockdata);
                }
                
                // Decides by count: one name selects that lock and moves to house selection,
                // several show the multiple-locks dialog, and none shows the configured-locks
                // dialog if the scan found any lock, else the no-locks dialog. For example two
                // names give MULTIPLE_LOCKS_FOUND.
                if (lockIds.size() == 1) {
                    _lockId = (String) _locksData.get(0).get("lockid");
                    jumpToHouseSelection();
                } else if (lockIds.size() > 1) {
                    updateState(State.MULTIPLE_LOCKS_FOUND);
                } else if (found.size() > 0) {
                    updateState(State.MULTIPLE_CONFIGURED_LOCKS_FOUND);
                } else if (lockIds.size() == 0) {
                    updateState(State.NO_LOCKS_FOUND);
                }
                break;
        }
    }

    /* Binds text and lock icon of list items */
    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        if (view instanceof TextView) {
            ((TextView) view).setText(textRepresentation);
        } else if (view instanceof LockImageView) {
            LockImageView lview = (LockImageView) view;
            lview.setState(LockImageView.State.AVAILABLE);
        }
        return true;
    }

    public void setupHouses() {
        ListView listview = (ListView) findViewById(R.id.listView);

        Map<String, String> m;
        Map<String, String> houseMap;

        _ownedHouses = new ArrayList<Map<String, ?>>();
        Object data[] = getService().getUserHouses();

        // always create the 'create a new house' entry
        m = new HashMap<String, String>();
        m.put("HouseName", getString(R.string.PROVISION_choose_house_new));
        m.put("type", "guest");
        m.put("HouseID", null);
        _ownedHouses.add(m);

        // now fill in the rest with the users houses
        for (Object house : data) {
            houseMap = (Map<String, String>) house;
            if (AugustGuest.isOwnerType(houseMap.get("type"))) {
                m = new HashMap<String, String>();
                m.putAll(houseMap);
                _ownedHouses.add(m);
            }
        }

        HousesAdapter adapter = new HousesAdapter(this, _ownedHouses,
                R.layout.keychain_item_left, houseKeyBinding, houseTextBinding);
        
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

    }
    
    class HousesAdapter extends SimpleAdapter implements SimpleAdapter.ViewBinder {
        
        protected int resourceId;
        int viewIds[];
        String keys[];
        LayoutInflater inflater;


        public HousesAdapter(Context ctx, List<Map<String, ?>> data, int resid, String keys[], int viewIds[]) {
            super(ctx, data, resid, keys, viewIds);
            resourceId = resid;
            this.viewIds = viewIds;
            this.keys = keys;
            inflater = (LayoutInflater)ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
            setViewBinder(this);
        }

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Binds by view id rather than key: the lock view gets the lock icon, and the image
            // view treats the bound text as a house id and loads that house's picture with a
            // default drawable, skipping houses AugustHouse.find returns null for.
            switch (view.getId()) {
                case R.id.lockImageView:
                    LockImageView lview = (LockImageView) view;
                    lview.setState(LockImageView.State.LOCK_ICON);
                    break;
                case R.id.textView:
                    ((TextView) view).setText(textRepresentation);
                    break;
                case R.id.imageView:
                    AugustHouse houseData = AugustHouse.find(textRepresentation);
                    if (houseData != null) {
                        prepareImage((ImageView)view, houseData, R.drawable.house_default);
                    }
                    break;
            }
            return true;
        }
    }
    
    @KeepName
    public void incompleteProvision() {
        showErrorMessage(getString(R.string.PROVISION_error));
        showWaitingMessage(null, false);
    }

    @KeepName
    public void onLockProvisioned(AugustApi.Response resp) {
        if (resp.status == AugustApi.Status.SUCCESS) {
            // On success the lock exists in the cloud, so the post-sign-in handler takes over and
            // opens calibration.
            getService().invokePostSignIn(new ProvisionPostSignInHandler(_lockId, _service));
        } else {
            runUIMethod(incompleteProvision);
        }
    }

    public void jumpToHouseSelection() {
        // _ownedHouses always holds the new-house row, so a size above 1 means at least one owned
        // house; for example one owned house gives size 2 and leads to the naming pane.
        if (_ownedHouses.size() > 1) {
            updateState(State.ONE_LOCK_ONE_HOUSE_FOUND);
        } else {
            updateState(State.ONE_LOCK_NO_HOUSES_FOUND);
        }       
    }
}

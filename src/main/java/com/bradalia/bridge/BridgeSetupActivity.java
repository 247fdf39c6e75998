/*
 * Hosts the Bridge setup wizard for one lock. It reads the lock id from the intent, drops that
 * lock's BLE link, clears the lock manager, then shows the scan page in setup_layout. Later pages
 * move forward through advanceToPage, and the toolbar's next and back clicks go to whichever page
 * fills the container. Pages share state through this activity, such as wifiSSID and the toolbar,
 * and request fresh lock info through updateBridgeInfo, whose reply reaches them via
 * onBridgeUpdate. The service's network retry popup is suppressed while this screen is resumed.
 */
package com.bradalia.bridge;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bradalia.api.AugustApi;
import com.bradalia.app.App;
import com.bradalia.app.HouseActivity;
import com.bradalia.app.R;
import com.bradalia.app.ServiceActivity;
import com.bradalia.lock.AugustLockComm;
import com.bradalia.lock.AugustLockManager;
import com.bradalia.model.AugustLock;
import com.bradalia.service.AugustService;
import com.bradalia.ui.IToolbar;
import com.bradalia.ui.IToolbarAction;
import com.bradalia.ui.Toolbar;
import com.bradalia.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import proguard.annotation.KeepName;

public class BridgeSetupActivity extends ServiceActivity implements IAugustLock, IToolbarAction {
    private final static LogUtil LOG = LogUtil.getLogger(BridgeSetupActivity.class);

    public static final String PARAM_LOCK_ID = "LOCK_ID";
    public static final String FRAGMENT_CALLBACK = "FRAGMENT_CALLBACK";

    /**
     * The confirm and complete pages read this to show the network name; this class never assigns
     * it.
     */
    public String wifiSSID; // WiFi SSID that the user wants to connect Bridge to.

    private String lockId;

    Toolbar toolbar;

    /**
     * Holds the in-flight lock-info request so that a newer updateBridgeInfo call can cancel it.
     */
    AugustApi.Request requestBridgeUpdate;
    /**
     * Refers to onBridgeUpdate by string name, so renaming that method breaks the callback.
     */
    AugustApi.ApiCallback onBridgeUpdate = new AugustApi.ApiCallback(this, "onBridgeUpdate");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bridge_setup);

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);

        Bundle extras = getIntent().getExtras();
        // getExtras() must not be null, so callers must start this activity with PARAM_LOCK_ID in
        // its extras.
        lockId = extras.getString(PARAM_LOCK_ID);

        // The lock's BLE connection is dropped before setup begins; this is skipped when no
        // service is bound.
        if (getService() != null) {
            // Disconnect BLE
            AugustLockManager lockManager = getService().getLockManager();
            AugustLockComm lockComm = lockManager.getLockById(lockId);
            getService().getLockManager().disconnect(lockComm, null);
            getService().getLockManager().clear();
        }
        // Unlike advanceToPage, this first page gets no back-stack entry, so there is no earlier
        // page to pop back to.
        getFragmentManager().beginTransaction().replace(R.id.setup_layout, new BridgeSetupScanFragment()).commit();
    }

    @Override
    public AugustLock getAugustLock() {
        return AugustLock.find(lockId);
    }

    public IToolbar getBridgeToolbar() {
        return toolbar;
    }

    /**
     * Hides the keyboard, then swaps in the new page and records the transaction on the back
     * stack, so back returns to the previous page; the page's class name labels the entry.
     */
    public void advanceToPage(Fragment fragment) {
        String name = fragment.getClass().getSimpleName();
        LOG.info("Bridge setup advancing to page " + name);

        dismissKeyboard();

        getFragmentManager().beginTransaction()
                .replace(R.id.setup_layout, fragment)
                .addToBackStack("Advance to page " + name)
                .commit();
    }

    /**
     * When nothing has focus, getCurrentFocus() is null; the resulting exception is caught and
     * logged, so callers can call this without checking focus.
     */
    public void dismissKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Throwable t) {
            // Nothing we can do if this fails
            LOG.warn("Error when dismissing keyboard");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the popup is off only while this screen is in front.
        if( App.getApp().getService() != null)
            App.getApp().getService().disableNetworkRetryPopup(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if( App.getApp().getService() != null) {
            App.getApp().getService().disableNetworkRetryPopup(false);
        }
    }

    /**
     * Cancels any earlier request, stores the page's callback under FRAGMENT_CALLBACK in
     * onBridgeUpdate's data, and asks the service for lock info on this lock. A null callback
     * leaves data from an earlier call in place.
     */
    @Override
    public void updateBridgeInfo(com.bradalia.util.Callback callback) {
        if (requestBridgeUpdate != null) {
            requestBridgeUpdate.cancelWithTimeout(1);
        }

        if (callback != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put(FRAGMENT_CALLBACK, callback);
            onBridgeUpdate.setData(data);
        }

        requestBridgeUpdate = getService().requestLockInfo(lockId, onBridgeUpdate);
    }

    /**
     * Finds the callback that updateBridgeInfo stored in the current callback's data and runs it
     * with the response code; if none was stored, the reply is ignored.
     */
    @KeepName
    public void onBridgeUpdate(AugustApi.Response rsp)
    {
        if (com.bradalia.util.Callback.getCurrentCallback().getData() != null &&
                com.bradalia.util.Callback.getCurrentCallback().getData().get(BridgeSetupActivity.FRAGMENT_CALLBACK) != null) {

            com.bradalia.util.Callback onComplete = (com.bradalia.util.Callback) com.bradalia.util.Callback.getCurrentCallback().getData().get(FRAGMENT_CALLBACK);
            onComplete.execute(rsp.getResponseCode());
        }
    }

    /**
     * Toolbar clicks reach the current page only if it implements IToolbarAction; otherwise they
     * do nothing.
     */
    @Override
    public void onClickNext(View v) {
        Fragment f = getFragmentManager().findFragmentById(R.id.setup_layout);
        if (f instanceof IToolbarAction) {
            ((IToolbarAction) f).onClickNext(v);
        }
    }

    @Override
    public void onClickBack(View v) {
        Fragment f = getFragmentManager().findFragmentById(R.id.setup_layout);
        if (f instanceof IToolbarAction) {
            ((IToolbarAction) f).onClickBack(v);
        }
    }

    /**
     * Opens HouseActivity with the last-used house and this lock, then finishes so that setup no
     * longer sits behind it.
     */
    void navigateToLockScreen() {
        AugustService service = App.getApp().getService();
        String houseId = service.getLastHouseId();
        Class activityClass = HouseActivity.class;

        Map<String, Object> params = new HashMap<>();
        params.put("houseId", houseId);
        params.put("lockId", lockId);

        LOG.info("Proceeding to the " + activityClass.getName());
        callActivityWithParams(activityClass, true, params);
        finish();
    }
}

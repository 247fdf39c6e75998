/*
 * Scans for nearby locks and lists the ones that can be provisioned. Once the service connects, a
 * scan starts while a spinner shows. When the scan times out, the names of available locks are
 * sent to the service, with the same list attached to onUninitializedLocks as data. That callback
 * builds one row per attached name and switches to the UI thread to show the list or a no-locks
 * alert. Tapping a row opens ProvisionNewLockActivity with that lock's id.
 */
package com.bradalia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradalia.lock.AugustLockComm;
import com.bradalia.service.AugustService;
import com.bradalia.ui.LockImageView;
import com.bradalia.util.LogUtil;
import com.bradalia.util.PendingCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.KeepName;

public class ProvisionLockActivity
extends LockActivity
implements SimpleAdapter.ViewBinder, AdapterView.OnItemClickListener
{
	private static final LogUtil LOG = LogUtil.getLogger(ProvisionLockActivity.class);
	
	/**
	 * Carries the lock-name list set in onScanTimeout; onUninitializedLocks reads it back through
	 * Callback.getCurrentCallback.
	 */
	PendingCallback onUninitializedLocks = new PendingCallback(this, "onUninitializedLocks");
	com.bradalia.util.Callback provisionableLocksLocated = new com.bradalia.util.Callback(this, "provisionableLocksLocated");
	com.bradalia.util.Callback noProvisionableLocksLocated = new com.bradalia.util.Callback(this, "noProvisionableLocksLocated");
	
	/**
	 * Row data shared by the adapter and onItemClick, so a row's list position indexes this list
	 * directly.
	 */
	List<Map<String, Object>> _locksData = null;
	
	/**
	 * Parallel arrays: "lockname" fills R.id.textView and "friendlyName" fills R.id.friendlyName
	 * in each row.
	 */
	static final String[] keyBinding = new String[] { "lockname", "friendlyName" };
	static final int[] textBinding = new int[] { com.bradalia.app.R.id.textView, com.bradalia.app.R.id.friendlyName };
	  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The action bar layout is set before super.onCreate runs.
		setActionBarLayout(R.layout.submit_actionbar);
		
		super.onCreate(savedInstanceState);
		
	    setTitle(getString(R.string.PROVISION_choose_lock_title));
		initFieldsLayout(R.layout.provision_scan_multiple_locks);
		
		View spinner = findViewById(R.id.spinner);
		spinner.setVisibility(View.VISIBLE);
		View locksList = findViewById(R.id.listView);
		locksList.setVisibility(View.GONE);
	}
	
	
	@Override
	protected void onServiceConnected() {
		
		super.onServiceConnected();

		// start async scan
		startScan();
	}
	
	
	// once the scan times out, ask the service which of the available locks are uninitialized
	//
	@Override
	public void onScanTimeout() {
		
		super.onScanTimeout();
		
		// The scan is stopped before the results are read, so the list below is what was found up
		// to the timeout.
		stopScan();
		
		List<String> lockIds = new ArrayList<String>();
		
		for (AugustLockComm l : getService().getLockManager().getLocksFound()) {
			
			// Only available locks are sent; locks found but not available never reach the list.
			if (l.isAvailable()) {
				
				lockIds.add(l.getName());
			}
		}
		Map<String, Object> cb = new HashMap<String, Object>();
		cb.put("list", lockIds);
		onUninitializedLocks.setData(cb);	
	    getService().requestUninitializedLocks(lockIds, onUninitializedLocks);
	}
	
	
	@Override
	public void onUpdateLockStatus(AugustLockComm lock) {
		
		super.onUpdateLockStatus(lock);
	}
	
	
	@Override
	public void onClickBack(View view) {
		
		LOG.info("User clicked on 'Back' button");
    
		showExitConfirmationDialog(this);
	}
  
	
	public static void showExitConfirmationDialog(BaseActivity activity) {
		
		activity.showConfirmationMessage(
				activity.getString(R.string.PROVISION_exit_title),
				activity.getString(R.string.PROVISION_exit_message),
				true,
				activity.getString(R.string.PROVISION_exit_option_yes),
				activity.onFinishActivity,
				activity.getString(R.string.CANCEL),
				null);
	}
	
	
	@KeepName
	public void onUninitializedLocks() {
		
		AugustService service = App.getApp().getService();
		if (service != null) {
			
			com.bradalia.util.Callback cb = com.bradalia.util.Callback.getCurrentCallback();
			// The ids come from the data attached in onScanTimeout, not from the service reply.
			List<String> lockIds = (List<String>)cb.getData().get("list");

			_locksData = new ArrayList<Map<String, Object>>();
			
			for (String name : lockIds) {
				
				Map<String, Object> lockdata = new HashMap<String, Object>();
				
				AugustLockComm lock = service.getLockManager().getLockById(name);
				
				lockdata.put("lockid", name);
				lockdata.put("lockname", name);
				// getLockById is expected to return a lock for each scanned name; the id is stored
				// as both "lockid" and "lockname".
				lockdata.put("friendlyName", lock.getFriendlyName());
				lockdata.put("type", "");
				
				_locksData.add(lockdata);
			}
			
			// An empty list leads to the alert instead of an empty adapter.
			if (lockIds.size() > 0) {
				
				runUIMethod(provisionableLocksLocated);
			}
			else {
				
				runUIMethod(noProvisionableLocksLocated);
			}
		}
	}
	
	
	@KeepName
	public void provisionableLocksLocated() {
		
		// hide the spinner, show the list
		//
		View spinner = findViewById(R.id.spinner);
		spinner.setVisibility(View.GONE);
		
		View locksList = findViewById(R.id.listView);
		locksList.setVisibility(View.VISIBLE);
		
		SimpleAdapter adapter = new SimpleAdapter(this, _locksData, R.layout.provision_lock_item, keyBinding, textBinding);
		
	    ListView lv = (ListView)findViewById(R.id.listView);
	    lv.setAdapter(adapter);
	    // Setting this activity as the view binder makes setViewValue fill every bound view.
	    adapter.setViewBinder(this);
	    lv.setOnItemClickListener(this);
	}
	
	
	@KeepName
	public void noProvisionableLocksLocated() {

		// hide the spinner, show the list
		//
		View spinner = findViewById(R.id.spinner);
		spinner.setVisibility(View.GONE);
		
		View locksList = findViewById(R.id.listView);
		// The list view is made visible here too, though it has no adapter and stays empty behind
		// the alert.
		locksList.setVisibility(View.VISIBLE);
		
		showAlertDialog(null, getString(R.string.PROVISION_no_locks_found));
	}
	

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	
		String lockId = (String)_locksData.get(position).get("lockid");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("LockID", lockId);
		// The id comes from the row data at the tapped position, passed as "LockID".
		callActivityWithParams(ProvisionNewLockActivity.class, true, params);
	}

	
	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {

		if (view instanceof TextView) {
			
			((TextView)view).setText(textRepresentation);
		}
		else if (view instanceof LockImageView) {
			
			((LockImageView)view).setState(LockImageView.State.AVAILABLE);
		}
		// Returning true tells SimpleAdapter the view is already bound; any LockImageView is
		// always shown as AVAILABLE, whatever the data.
		return true;
	}
}

/*
 * Shows a lock's bridge serial number and firmware version, and lets the user remove the bridge
 * after confirming. Removal is a chain of asynchronous steps: the confirm button shows a spinner
 * and sends a delete request, its callback asks the service to refresh the lock's info, and that
 * callback closes the spinner and finishes the activity. The lock id from the launching intent is
 * the shared key each step uses to look the lock up again. When the screen is left, onPause
 * cancels the spinner and asks both stored requests to cancel.
 */
package com.bradalia.bridge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.app.App;
import com.bradalia.app.R;
import com.bradalia.app.ServiceActivity;
import com.bradalia.model.AugustLock;
import com.bradalia.ui.IToolbarAction;
import com.bradalia.ui.Toolbar;
import com.bradalia.util.LogUtil;

import proguard.annotation.KeepName;

public class WifiSettingsActivity extends ServiceActivity implements IToolbarAction {
	private final static LogUtil LOG = LogUtil.getLogger(WifiSettingsActivity.class);
	public static final String REQUESTER_CALLBACK = "REQUESTER_CALLBACK";
	
	/**
	 * Taken from the intent's LOCK_ID extra; every step looks the lock up again by this id rather
	 * than holding a lock object.
	 */
	String lockId;
	/**
	 * Both requests are kept in fields so onPause can cancel them, and so updateBridgeInfo can
	 * cancel an earlier refresh.
	 */
	AugustApi.Request requestDelete;
	AugustApi.Request requestBridgeUpdate;
	/**
	 * Each callback names its target method by string, so the handler methods below must keep
	 * exactly these names.
	 */
	AugustApi.ApiCallback onRemoveBridgeTrigger = new AugustApi.ApiCallback(this, "onRemoveBridgeTrigger");
	AugustApi.ApiCallback onBridgeUpdate = new AugustApi.ApiCallback(this, "onBridgeUpdate");

	ProgressDialog progressDialog;
	ImageView imageStatus;
	TextView textStatus;
	TextView textSerial;
	TextView textFirmware;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Parse the lockId
		this.lockId = this.getIntent().getExtras().getString("LOCK_ID");
		
		// Set up the view
		this.setContentView(R.layout.wifi_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
        	toolbar.setTitle(App.getApp().getString(R.string.LOCK_SETTINGS_wifi_settings));
        	toolbar.setNextVisible(false);
        }

        imageStatus = (ImageView) this.findViewById(R.id.status_image);
        textStatus = (TextView) this.findViewById(R.id.status_text);
        textSerial = (TextView) this.findViewById(R.id.serial_number);
        textFirmware = (TextView) this.findViewById(R.id.firmware_version);
        // The same local is reused for both tappable text views, and each listener forwards to the
        // matching onClick method.
        TextView v = (TextView) this.findViewById(R.id.unsyncBridge);
        v.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onClickRemove(v); }});
        v = (TextView) this.findViewById(R.id.wifi_settings_help);
        v.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onClickHelp(v); }});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    finish(); // Quit here!
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the foreground, so the serial and firmware fields are
		// refreshed after each resume, not just once.
		AugustLock lock = AugustLock.find(this.lockId);
		
		String bridgeSerial = lock.bridgeSerial();
		// Both null and "" fall back to placeholder text: the serial shows EMPTY, and the firmware
		// below shows UNKNOWN.
		if(bridgeSerial != null && !bridgeSerial.isEmpty())
			textSerial.setText(bridgeSerial);
		else 
			textSerial.setText(App.getApp().getResString(R.string.EMPTY));
		
		String bridgeSoftwareVersion = lock.bridgeDeviceFirmware();
		if(bridgeSoftwareVersion != null && !bridgeSoftwareVersion.isEmpty())
			textFirmware.setText(bridgeSoftwareVersion);
		else
			textFirmware.setText(App.getApp().getResString(R.string.UNKNOWN));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen during removal dismisses the spinner and asks any pending delete or
		// refresh to cancel.
		if(progressDialog != null)
			progressDialog.cancel();
		if(requestBridgeUpdate != null)
			requestBridgeUpdate.cancelWithTimeout(1);
		if(requestDelete != null)
			requestDelete.cancelWithTimeout(1);
	}

	void updateView() {
		
	}

	@Override
	public void onClickClose(View v) {
		LOG.info("User clicked the 'Back' button");
		this.finish();
	}

	@Override
	public void onClickNext(View v) {
		
	}
	
    @Override
    public void onClickBack(View v) {
        super.onBackPressed();
    }
	
	public void onClickHelp(View v) {
		LOG.info("User clicked the 'Help' button");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/"));
		this.startActivity(browserIntent);
	}

	public void onClickRemove(View v) {
		LOG.info("User clicked the 'Remove' button");
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.WIFI_SETTINGS_remove_bridge_confirm_title);
		dialogBuilder.setMessage(R.string.WIFI_SETTINGS_remove_bridge_confirm_message);
		dialogBuilder.setPositiveButton(R.string.WIFI_SETTINGS_remove_bridge, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// The lock is looked up again when the user confirms, so the bridge id sent is the
		    	// one current at that moment.
		    	AugustLock lock = AugustLock.find(WifiSettingsActivity.this.lockId);
		    	LOG.info("Removing Bridge from Lock {}", lock.getName());
		    	progressDialog = new ProgressDialog(WifiSettingsActivity.this);
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	progressDialog.setMessage(getString(R.string.WIFI_SETTINGS_removing_bridge));
		    	progressDialog.show();
		    	// The request is stored so onPause can cancel it, and its response arrives in
		    	// onRemoveBridgeTrigger.
		    	requestDelete = App.getApi().deleteBridge(lock.bridgeId(), onRemoveBridgeTrigger);
		    }
		});
		// A null listener means Cancel only closes the dialog.
		dialogBuilder.setNegativeButton(R.string.CANCEL, null);
		dialogBuilder.create().show();
	}
	
	@KeepName
	public void onRemoveBridgeTrigger(AugustApi.Response rsp)
	{
		AugustLock lock = AugustLock.find(this.lockId);
		requestDelete.continueOnFailure = true; // Carry on even if the delete call fails
		LOG.info("Bridge {} removed", lock.bridgeId());
		// The refresh runs whatever the delete response holds, since rsp is never inspected.
		updateBridgeInfo();
	}


	public void updateBridgeInfo() {
		// Cancelling any earlier refresh first keeps at most one lock-info request tracked in
		// requestBridgeUpdate.
		if(requestBridgeUpdate != null)
			requestBridgeUpdate.cancelWithTimeout(1);
		requestBridgeUpdate = getService().requestLockInfo(lockId, onBridgeUpdate);
	}
	
	@KeepName
	public void onBridgeUpdate(AugustApi.Response rsp) {
		// Nulling the field after cancelling means a later onPause will not touch a dialog that is
		// already gone.
		if(progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}		
		LOG.info("Finished update");
		// Finishing ends the removal flow, and the spinner is closed just before it.
		finish();
	}
}

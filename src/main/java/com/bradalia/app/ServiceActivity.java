package com.bradalia.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ImageView;

import com.bradalia.api.AugustApi;
import com.bradalia.ble.BLEComm;
import com.bradalia.lock.AugustLockManager;
import com.bradalia.model.AugustImage;
import com.bradalia.service.AugustService;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.KeepName;

/*
 * Base class for activities that communicate with the AugustService
 */
public abstract class ServiceActivity extends BaseActivity {
	private static final LogUtil LOG = LogUtil.getLogger(ServiceActivity.class);

	// The most recently created or resumed service activity
	static ServiceActivity _active;

	AugustService _service;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 with RESULT_OK is passed to the lock manager's _bleComm. It is ignored
		// while no service is bound.
		if (resultCode == RESULT_OK && requestCode == BLEComm.REQUEST_ENABLE_BT && _service != null)
			_service.getLockManager()._bleComm.onEnabled();
	}
	
	protected void bindService() {
		Intent intent = new Intent(this, AugustService.class);
		bindService(intent, _serviceConn, Context.BIND_AUTO_CREATE);
	}
	
	protected void unbindService() {
		unbindService(_serviceConn);
	}
	
	public AugustService getService() {
		return _service;
	}
	
	ServiceConnection _serviceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			LOG.debug("onServiceConnected");
			// An existing service reference is kept across reconnects, but every connect
			// re-registers this activity and runs checkSignIn again.
			if (_service == null) {
				_service = ((AugustService.IPCBinder)service).getService();
			}
			_service.switchActivity(ServiceActivity.this);
			ServiceActivity.this.onServiceConnected();
		}

		public void onServiceDisconnected(ComponentName className) {
			// The service is told no activity is attached; _service itself keeps its reference.
			_service.switchActivity(null);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bindService();
		// _active is also set in onResume. onPause leaves it set.
		_active = this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindService();
		if (_active == this)
			_active = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		_active = this;		
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
	}
	
	protected void onServiceConnected() {
		if (_service != null)
			checkSignIn();
	}
	
	protected void checkSignIn() {
		LOG.info("Checking Sign In");
		
		// If sign-in is already in progress nothing is started, so only one post-sign-in handler
		// runs at a time.
		if (getService().isUserComplete() && getService().hasSignedIn()) {
			// User is complete and has already signed in
			updateSignInComplete();
		} else if (!getService().isSigningIn()) {
			PostSignInHandler postSignIn = new PostSignInHandler(getService());
			postSignIn.setCurrentActivity(this);
			_service.invokePostSignIn(postSignIn);
		}
	}
	
	protected List<Map<String,String>> getLockData(){
		return AugustLockManager.getLockData(_service.getLockManager().getLocksFound());
	}
	
	public void writeToFile(String fileName, Object secrets) {

		FileOutputStream fos = null;
		try {
			fos = openFileOutput(fileName,
					Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			// Only int arrays are written, one unpadded hex value per line (255 becomes "ff"). Any
			// other type leaves an empty file.
			if (secrets instanceof int[]) {
				int[] asInt = (int[]) secrets;
				for (int i = 0; i < asInt.length; i++) {
					dos.writeBytes(Integer.toHexString(asInt[i]));
					dos.writeByte('\n');
				}
			}
			dos.flush();
			dos.close();
			fos.flush();
			fos.close();
		} catch (Throwable t) {
			// Failures are only logged; callers get no signal.
			LOG.error("Could not write to file {}", fileName);
		} finally {
			Data.closeQuietly(fos);
		}
	}
	
	// Returns the stored value of a string associated with the stringName parameter.  
	public String getStoredStringValue(String stringName) {
		return App.getSettings().getStoredStringValue(stringName);	
	}
	
	public void setStoredStringValue(String name, String value) {
		App.getSettings().setStoredStringValue(name, value);
	}
	
	// Zips the local logs and uploads them to the server.
	AugustApi.ApiCallback onLogUploaded = new AugustApi.ApiCallback(this, "onLogUploaded");
	File _logFile;
	public void sendLog() {		
		_logFile = LogUtil.getZippedLogs(getCacheDir(), null);		
		// The upload is keyed by the account's UserID and the current time in milliseconds.
		App.getApi().postLogFile((String)getService().getUserAccount().get("UserID"), System.currentTimeMillis(), _logFile, onLogUploaded);
		showWaitingMessage(getString(R.string.SENDING), true);
	}
	@KeepName
	public void onLogUploaded(AugustApi.Response rsp) {		
		
		// Whatever the response, the uploaded file is deleted
		if (_logFile != null)
			_logFile.delete();
		showWaitingMessage(null, false);
		if (rsp != null && rsp.status == AugustApi.Status.SUCCESS) {
			showPopupMessage(getResources().getString(R.string.SEND_LOG_SUCCESS));
		}
		else {
			showPopupMessage(getResources().getString(R.string.SEND_LOG_FAILURE));
		}
	}
	
	public void prepareImage(ImageView iv, AugustImage image, int defaultResId) {
		// Create a callback reference, but we don't set its data until we know
		// whether we're going to call getImage()
		final com.bradalia.util.Callback onSetImage = new com.bradalia.util.Callback(this, "onSetImage", Bitmap.class);

		Map<String,Object> cbdata = new HashMap<String,Object>();

		// A resource id of 0 leaves the current drawable in place. With a null image no load
		// starts and that drawable stays.
		if (defaultResId != 0) {
			iv.setImageDrawable(getResources().getDrawable(defaultResId));
		}
		
		if (image != null) {
			// get the URL for this image		
			String imageUrl = image.getImageUrl();
			// first put the imageview and url in the callback's data so we'll have it in the callback
			cbdata.put("view",  iv);
			cbdata.put("url", imageUrl);
			// cheat the imageview by putting the url in its tag
			iv.setTag(R.id.image_url, imageUrl);
			// put the urls into the callback's data field
			onSetImage.setData(cbdata);
			// load the image; onSetImage() receives the bitmap
			image.getImage(App.getApi(), onSetImage);									
		} else {
			iv.setTag(R.id.image_url, "");
		}
		
		
	}
	@KeepName
	public void onSetImage(Bitmap bitmap) {
		// The data read here is the view and url set in prepareImage. getImage is only called when
		// an image exists, so this callback always has both.
		com.bradalia.util.Callback cb = com.bradalia.util.Callback.getCurrentCallback();
		ImageView view = (ImageView)cb.getData().get("view");
		String imageUrl = (String)cb.getData().get("url");
		String viewUrl = (String)view.getTag(R.id.image_url);
		
		// check to see if the view url still matches the one we tagged - if not, someone has tried to
		// render a different image in this view.
		if (viewUrl.equals(imageUrl)) {
			runUIMethod(setImageViewBitmapFadeIn, view, bitmap);
		} else {
			// this image has since been replaced with another - discard it
			LOG.debug("Image has been skipped: {}", imageUrl);
		}
	}
}

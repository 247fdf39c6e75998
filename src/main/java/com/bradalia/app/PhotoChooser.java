package com.bradalia.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.bradalia.model.AugustImage;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.KeepName;

/**
 * Dialog offering camera or gallery. The chosen intent goes to _intentCallback, which by default
 * calls onChoosePhoto on this chooser.
 */
public class PhotoChooser extends ItemChooser {

	private static final LogUtil LOG = LogUtil.getLogger(PhotoChooser.class);
	
	static final int ACTION_SELECT_PHOTO = 100;
	
	Map<String, Object> _camera;
	Map<String, Object> _gallery;
	IntentCallback _intentCallback = new IntentCallback(this, "onChoosePhoto");
    /**
     * Set when the camera is chosen. handleImageIntent reads it back when the result arrives with
     * no intent.
     */
    File _tempPhotoFile = null;
    Listener _onclickListener = new Listener();	
	BaseActivity _activity = null;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		List<Map<String, Object>> items = new ArrayList<Map<String,Object>>();
		
		_camera = new HashMap<String, Object>();
		_camera.put("text", getString(R.string.PICK_FROM_CAMERA));
		_gallery = new HashMap<String, Object>();
		_gallery.put("text", getString(R.string.PICK_FROM_GALLERY));
		
		items.add(_camera);
		items.add(_gallery);
		
		// Taken here too, so a chooser the system recreates (the phone turned), on which setActivity
		// is never called, still has its activity.
		_activity = (BaseActivity) getActivity();
		
		setTitle(getString(R.string.CHOOSE_A_PHOTO));
		setListData(items);
		addOnItemListener(_onclickListener);
    }
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		removeOnItemListener(_onclickListener);
	}
	
	
	@KeepName
	public void onChoosePhoto(Intent intent) {
		
		// Starts only when some app can handle the intent. Otherwise nothing happens.
		if (intent.resolveActivity(_main.getContext().getPackageManager()) != null) {
			_activity.startActivityForResult(intent, ACTION_SELECT_PHOTO);
		}
    }
	
	
	// activity used to start the camera or gallery intent
    public void setActivity(BaseActivity activity) {
    
    	_activity = activity;
    }
    
    
	public void setIntentCallback(IntentCallback intentCallback) {
		_intentCallback = intentCallback;
	}
	
	
	public static class IntentCallback extends Callback {
    
    	public IntentCallback(Object obj, String method) {
    		super(obj, method, Intent.class);
    	}
    }
    
    
	class Listener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			
			Object obj = adapter.getItemAtPosition(position);
			Intent intent = null;
			// Rows are matched by identity against the maps built in onCreate, not by their text.
			if (obj == _camera) {
				LOG.info("User wants to capture photo using the camera");
				// lookup where we can write the photo and send along the intent
				//
				_tempPhotoFile = AugustImage.getTemporaryImageFile(_main.getContext());
				// With no temp file the intent stays null, so the camera is never launched. The
				// alert appears only if an activity is set.
				if (_tempPhotoFile == null && _activity != null) {
			    	_activity.showAlertDialog(R.string.GENERAL_ERROR, R.string.GENERAL_FILE_ERROR);
				}
				
				if (_tempPhotoFile != null) {
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_tempPhotoFile));
				}
			}
			else if (obj == _gallery) {
				LOG.info("User wants to select photo from gallery");
				
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			if (intent != null) {
				_intentCallback.execute(intent);
			}
			// The dialog closes in every case, even when no intent was sent.
			dismiss();
		}
	}
    
	
	/**
	 * Returns the chosen image, cropped to a square and scaled to the view, or null on failure.
	 */
	public Bitmap handleImageIntent(ImageView view, Intent intent) {
		
		Bitmap bitmap = null;
		Uri imageUri = null;
		if (intent != null) {
		
			// A non-null intent usually carries the image in getData. The temp file is used when
			// the intent is null or carries no data.
			imageUri = intent.getData();
			if (imageUri == null && _tempPhotoFile != null) {
				imageUri = Uri.fromFile(_tempPhotoFile);
			}
			if (imageUri == null) {
				LOG.error("imageUri is null inside image Intent");
				return bitmap;
			}
		}
		//
		// without an intent, fall back to the temporary file the camera was asked to write to
		//
		else {
			if (_tempPhotoFile != null) {
				imageUri = Uri.fromFile(_tempPhotoFile);
			}
			else {
				
				LOG.error("Inside handleImageIntent, both the Intent and the tempPhotoFile are null");
				return bitmap;
			}
		}
		bitmap = scaleBitmap(view, imageUri);
		return bitmap;
	}
	
	
	/**
	 * Resolves a content URI to the DATA column of its first row. When the resolver returns no
	 * cursor, the URI's own path is used.
	 */
	public String getPath(Uri uri) {
		
		String result = null;
		
		if (uri != null) {		
			String[] projection = { MediaStore.Images.Media.DATA };
			Context ctx = _main.getContext();
			Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
			
			if (cursor != null) {
			    try {
			        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			        cursor.moveToFirst();
			        result = cursor.getString(column_index);
			    } finally {
			        cursor.close();
			    }
			} else {
			    result = uri.getPath();
			}
		}
		
	    return result;
	}
	
	
	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes pixels,
	 * subsampled and cropped to a centered square.
	 */
	protected Bitmap scaleBitmap(ImageView imageViewView, Uri imageUri) {
	
		Bitmap bitmap;
		
		// Get the dimensions of the View
	    int targetW = imageViewView.getWidth();
	    int targetH = imageViewView.getHeight();

	    //
	    // a view that has not been measured yet reports 0,0, which would divide by zero below
	    //
	    if(targetW == 0 || targetH == 0)
	    {
	        LOG.error("image dimensions ({}, {}) prevent scaling", targetW, targetH);
	        return null;
	    }
	    
		// Get the dimensions of the bitmap
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;

	    ParcelFileDescriptor pfd;
	    FileDescriptor fd;
	    try {
	    	pfd = imageViewView.getContext().getContentResolver().openFileDescriptor(imageUri, "r");
	    	fd = pfd.getFileDescriptor();
	    }
	    catch(Exception e) {
	    	
	    	LOG.error("Error scaling bitmap", e);
	    	return null;
	    }

	    
	    BitmapFactory.decodeFileDescriptor(fd, null, bmOptions);
	    
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;

	    // Determine how much to scale down the image
	    int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;

	    try {
	    	
	    	// A non-square image decodes only its centered square region, so the wider side is
	    	// cut.
	    	if (bmOptions.outHeight != bmOptions.outWidth) {
	    		
				// decode only the centered square region
				int size = Math.min(bmOptions.outHeight, bmOptions.outWidth);
				
				// The same descriptor used for the bounds pass is decoded again here.
				BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(fd, false);
				Rect r = new Rect();
				// For 4000x3000, size is 3000, xOff is 500 and yOff is 0, giving the rect (500, 0,
				// 3500, 3000).
				int xOff = (bmOptions.outWidth-size)>>1;
				int yOff = (bmOptions.outHeight-size)>>1;
				r.set(xOff, yOff, xOff+size, yOff+size);
				bitmap = brd.decodeRegion(r, bmOptions);
	    	}
	    	else {
			    
		        bitmap = BitmapFactory.decodeFileDescriptor(fd, null, bmOptions);
	    	}
	    }
	    catch(Throwable e) {
	    	LOG.error("Error scaling bitmap", e);
	    	bitmap = null;
	    }
	    finally {
	    	try {
	    		pfd.close();
	    	}
	    	catch(Exception e) {
	    		LOG.error("Error closing file descriptor", e);
	    	}
	    }
	    return bitmap;
	}
	
	
	/**
	 * Crops to a centered square without scaling. A null or already-square bitmap is returned as
	 * is. For 300x200, it takes 200x200 starting at x = 50.
	 */
	protected Bitmap scaleBitmap(Bitmap bitmap) {
    	
        if(bitmap != null && bitmap.getHeight() != bitmap.getWidth()) {
			
        	int size = Math.min(bitmap.getHeight(), bitmap.getWidth());
        	int xOffset = (bitmap.getWidth() - size)>>1;
        	int yOffset = (bitmap.getHeight() - size)>>1;
        	bitmap = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
        }
        return bitmap;
	}
}

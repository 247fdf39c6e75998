package com.bradalia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.bradalia.app.App;
import com.bradalia.app.BaseActivity;
import com.bradalia.app.R;
import com.bradalia.model.AugustGuest;
import com.bradalia.util.Callback;
import com.makeramen.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

import proguard.annotation.KeepName;

/**
 * Rounded avatar for a guest. It shows a placeholder until the guest's thumbnail is loaded.
 */
public class PersonImageView extends RoundedImageView {
	public PersonImageView(Context context) {
		super(context);
	}

	public PersonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	Callback onImageComplete = new Callback(this, "onImageComplete", Bitmap.class);

	@KeepName
	public void onImageComplete(Bitmap b) {
		setImageBitmap(b);
	}

	public Callback getImageCallback() {
		return onImageComplete;
	}

	private AugustGuest currentGuest;

	public void setImageForGuest(AugustGuest guest) {
		currentGuest = guest;
		if (guest.getThumbnail() == null) {
			// set default
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.profile_blank);
			setImageBitmap(b);

			// Receives the fetched bitmap and hands it to the view stored under "view", if that view
			// still shows the guest stored under "guest", on the UI
			// thread through the hosting BaseActivity. The view's context must be a BaseActivity
			// or the cast fails.
			Object cb_receiver = new Object() {
				@KeepName
				public void onSetPersonImage(Bitmap b) {
					Callback cb = Callback.getCurrentCallback();
					Map<String, Object> data = cb.getData();

					PersonImageView picv = (PersonImageView) data.get("view");
					if (picv.currentGuest != data.get("guest"))
						return;
					BaseActivity act = (BaseActivity) getContext();
					act.runUIMethod(picv.getImageCallback(), b);
				}
			};

			Callback onSetPersonImage = new Callback(cb_receiver, "onSetPersonImage", Bitmap.class);
			Map<String, Object> cb_data = new HashMap<String, Object>();
			cb_data.put("view", this);
			cb_data.put("guest", guest);
			onSetPersonImage.setData(cb_data);
			guest.getThumbnail(App.getApi(), onSetPersonImage);

		}
		else
			setImageBitmap(guest.getThumbnail());
	}

}

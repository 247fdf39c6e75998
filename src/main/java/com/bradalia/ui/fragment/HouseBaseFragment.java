/*
 * Base for the house screen fragments: it holds the lock or house id that subclasses read from
 * their arguments, and a flag they set once data has loaded, reported by hasData.
 */
package com.bradalia.ui.fragment;

import android.app.Fragment;

import com.bradalia.app.App;
import com.bradalia.app.HouseActivity;
import com.bradalia.service.AugustService;

public class HouseBaseFragment extends Fragment {
	public static final String INTENT_PARAM_LOCK_ID = "lockId";
	public static final String INTENT_PARAM_HOUSE_ID = "houseId";
	public String lockId;
	public String houseId;

	protected boolean _hasData;

	HouseActivity getHouseActivity() {
		return (HouseActivity)getActivity();
	}

	public AugustService getService() {
		return App.getApp().getService();
	}

	public boolean hasData() {
		return _hasData;
	}
}

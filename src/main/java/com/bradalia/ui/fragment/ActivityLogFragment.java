/*
 * Shows a lock's recent activity as a list grouped under day labels. fetchLockLog asks the API for
 * up to MAX_LOG_COUNT events before now. onLockLogResponse copies the reply, builds a
 * LogViewAdapter over it, inserts label rows with createLogGroups and hands updateLogView to the
 * activity, which hides the spinner and binds the list. Pull-to-refresh repeats the fetch without
 * the spinner. lockId must be set through setArguments before any fetch, and the static grouping
 * and adapter are also reused by the guestbook screen.
 */
package com.bradalia.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.app.App;
import com.bradalia.app.BaseActivity;
import com.bradalia.app.R;
import com.bradalia.model.AugustGuest;
import com.bradalia.ui.PersonImageView;
import com.bradalia.util.Analytics;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.KeepName;

public class ActivityLogFragment extends HouseBaseFragment {
	/**
	 * Upper bound on events per request, passed straight to getLockLogBefore.
	 */
	static final int MAX_LOG_COUNT = 20;
	private static final String ANALYTICS_ACTIVITY_LOG_SCREEN_NAME = "com.bradalia.app.HouseActivity$ActivityLog";
	private static final LogUtil LOG = LogUtil.getLogger(ActivityLogFragment.class);

	ListView _logView;
	View _spinnerView;
	SwipeRefreshLayout _swipeRefreshView;
	SimpleAdapter _logAdapter;

	/**
	 * Parallel to log_textBinding: the key at index i is read from a row for the view at index i,
	 * and callingUser appears twice because the picture and the name both come from that user.
	 */
	static final String[] log_keyBinding = new String[]{"action", "callingUser", "callingUser", "dateTime"};
	static final int[] log_textBinding = new int[] { R.id.lockImageView, R.id.imageView, R.id.nameView, R.id.dateView };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity, null);
		_logView = (ListView)rootView.findViewById(R.id.logView);
		_swipeRefreshView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh_activity);
		_spinnerView = rootView.findViewById(R.id.spinner);
		_swipeRefreshView.setColorScheme(R.color.color_august_guest,
				R.color.color_august_available, R.color.color_dark_gray,
				R.color.color_august_unlocked);
		_swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				fetchLockLog(false);
			}
		});


		return rootView;
	}

	@Override
	public void setArguments(Bundle args) {
		// Reads only the lock id; args must be non-null or this throws.
		lockId = (String)args.get(INTENT_PARAM_LOCK_ID);
	}

	Callback updateLogView = new Callback(this, "updateLogView", Boolean.class);

	@KeepName
	public void updateLogView(Boolean bShow) {
		// Needs _logAdapter to exist already, so it only runs after onLockLogResponse; with bShow
		// false the list is hidden but the refresh indicator is still stopped.
		_spinnerView.setVisibility(View.GONE);

		_logView.setVisibility(bShow ? View.VISIBLE : View.GONE);
		_logView.setAdapter(_logAdapter);
		_swipeRefreshView.setRefreshing(false);
		_logAdapter.notifyDataSetChanged();
	}

	/**
	 * Inserts {"label": text} rows in place ahead of each run of entries, assuming entries are
	 * sorted newest first by the Long under keyName. Boundaries are today's midnight, yesterday's
	 * midnight, midnight DAY_OF_WEEK days back, seven days before that, and 0.
	 */
	public static void createLogGroups(List list, String keyName) {
		// Break up log data into Today/Yesterday etc
		Date curDate = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(curDate);
		// Sets hour, minute, seconds and milliseconds to 0.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);

		// Example: on a Wednesday (DAY_OF_WEEK 4) with today's midnight T, the boundaries are T,
		// T-1d, T-4d, T-11d and 0, so an entry at T-2d falls under THE PAST WEEK.
		long day_ms = 24 * 3600 * 1000L;
		long curtime = c.getTime().getTime();
		long[] grouping_times = new long[] { curtime, curtime - day_ms, curtime - c.get(Calendar.DAY_OF_WEEK) * day_ms , curtime - c.get(Calendar.DAY_OF_WEEK) * day_ms - 7*day_ms, 0 };
		String[] grouping_labels = new String[] { "TODAY", "YESTERDAY", "THE PAST WEEK","LAST WEEK", "BEFORE LAST WEEK" };
		// currtimeGroup indexes both arrays; groupStart is where the current group's label will be
		// inserted.
		int currtimeGroup = 0; int groupStart = 0;

		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Map entry = (Map) list.get(i);
				// Every entry needs this timestamp; a null value fails when unboxed for the
				// comparison.
				Long whenUTC = (Long) entry.get(keyName);

				// See if the element is in a new group
				if (whenUTC < grouping_times[currtimeGroup]) {
					// Only label a group that has entries
					if (i != groupStart) {
						// Insert a label
						Map log_label = new HashMap();
						log_label.put("label", grouping_labels[currtimeGroup]);
						list.add(groupStart, log_label);
						// The insert shifts the current entry one place right, so i is bumped to
						// keep pointing at it, and it becomes the first entry of the next group.
						groupStart = ++i;
					}
					// See what group it belongs in now
					while (whenUTC < grouping_times[currtimeGroup]) {
						// Can skip several empty groups at once: on a Wednesday, an entry from two
						// days back that follows today's entries moves straight from TODAY to THE
						// PAST WEEK, so no YESTERDAY label is added.
						currtimeGroup++;
					}
				}
			}
			// Labels the last group; an empty list still ends up with a single TODAY label row.
			Map log_label = new HashMap();
			log_label.put("label", grouping_labels[currtimeGroup]);
			list.add(groupStart, log_label);
		}
	}

	public void fetchLockLog(boolean bUseSpinner) {
		// Records a screen view on every fetch, pull-to-refresh included.
		Analytics.onScreenView(ANALYTICS_ACTIVITY_LOG_SCREEN_NAME);

		if (bUseSpinner) {
			_spinnerView.setVisibility(View.VISIBLE);
			_logView.setVisibility(View.GONE);
		}
		// The reply is delivered to onLockLogResponse.
		App.getApi().getLockLogBefore(lockId, System.currentTimeMillis(), MAX_LOG_COUNT, onLockLogResponse);

	}

	Callback onLockLogResponse = new AugustApi.ApiCallback(this, "onLockLogResponse");
	@KeepName
	public void onLockLogResponse(AugustApi.Response resp) {
		LOG.debug("======Lock events:\n {}", AugustApi.printArrayFromResponse(resp));

		// On a failed reply logList stays empty, so the list is rebuilt with only a TODAY label
		// row.
		List logList = new ArrayList();
		if (resp.status == AugustApi.Status.SUCCESS) {
			Object[] arr = AugustApi.getArrayFromResponse(resp);
			for (Object item : arr) {
				logList.add(item);
			}
		}

		// Skips all work once detached, since the adapter needs a Context and the update needs the
		// activity.
		if (getActivity() != null) {
			// The adapter is built before createLogGroups runs, and the label rows are added to
			// the same list object it was given.
			_logAdapter = new LogViewAdapter(getActivity(), logList, R.layout.log_item, log_keyBinding, log_textBinding);
			_hasData = true;
			createLogGroups(logList, "dateTime");
			((BaseActivity)getActivity()).runUIMethod(updateLogView, logList != null);
		}
	}


	/**
	 * Binds rows itself rather than through SimpleAdapter's default binding: getView passes the
	 * whole row to setViewValue for each view id, and rows without an action are drawn as group
	 * headers.
	 */
	static class LogViewAdapter extends SimpleAdapter {
		protected int resourceId;
		String[] keys;
		int[] viewIds;

		Context context;
		LayoutInflater inflater;

		public LogViewAdapter(Context context, List<Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			resourceId = resource;
			viewIds = to;
			keys = from;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * convertView is reused when given, so both row kinds set every visibility explicitly.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Map dataRow = (Map) this.getItem(position);
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(resourceId, parent, false);
			}

			if (dataRow != null) {
				for(int i = 0; i < keys.length; i++) {
					Object keyObj = dataRow.get(keys[i]);
					setViewValue(view.findViewById(viewIds[i]), dataRow, keyObj);
				}

				// Label rows from createLogGroups carry only "label", so a missing action marks a
				// header.
				boolean bLabel = dataRow.get("action") == null;

				view.findViewById(R.id.logEntry).setVisibility(bLabel?View.GONE:View.VISIBLE);
				view.findViewById(R.id.labelView).setVisibility(bLabel?View.VISIBLE:View.GONE);
				if (bLabel) {
					((TextView)view.findViewById(R.id.labelView)).setText((String)dataRow.get("label"));
				}


			}
			return view;
		}

		/**
		 * Uses the row rather than textRepresentation for everything but the date, returns early
		 * on header rows, and always reports true.
		 */
		public boolean setViewValue(View view, Map row, Object textRepresentation) {
			AugustGuest callingUser = null;
			AugustGuest otherUser = null;

			String action = (String)row.get("action");
            if (action == null) return true;

			action = action.toLowerCase();

			if (row instanceof Map) {
				// Non-header rows must hold a callingUser map, since it is read without a null
				// check.
				Map userObject = (Map) row.get("callingUser");
				String userID = (String) userObject.get("UserID");
				callingUser = AugustGuest.getGuest(userID, userObject);

				userObject = (Map)row.get("otherUser");
				if (userObject != null) {
					String otherID = (String) userObject.get("UserID");
					otherUser = AugustGuest.getGuest(otherID, userObject);
				}
			}

			boolean bRemote = false;
			Map info = (Map)row.get("info");
			if (info != null) {
				// Compared as text, so both a Boolean true and the string "true" count as remote.
				if (info.get("remote") != null && info.get("remote").toString().equals("true")) {
					bRemote = true;
				}
			}

			boolean bManual = false;
			Map userObject = (Map)row.get("callingUser");

			if (userObject != null) {
				String userID = (String) userObject.get("UserID");
				// Manual operations are marked by these UserID values on the calling user.
				if ("manualunlock".equals(userID) || "manuallock".equals(userID)) {
					bManual = true;
				}
			}

			switch(view.getId()) {
				case R.id.lockImageView:
					int iActivityImage = -1;

					// Remote wins over manual: an unlock with info.remote true shows the wifi icon
					// even when the caller is manualunlock.
					if (action.equals("lock")) {
						iActivityImage = bRemote ? R.drawable.ic_activity_wifi_locked
								: (bManual ? R.drawable.ic_activity_manual_lock : R.drawable.ic_activity_locked);
					} else if (action.equals("unlock")) {
						iActivityImage = bRemote ? R.drawable.ic_activity_wifi_unlocked
								: (bManual ? R.drawable.ic_activity_manual_unlock : R.drawable.ic_activity_unlocked);
					} else if (action.equals("add")) {
						iActivityImage = R.drawable.ic_activity_user_added;
					} else if (action.equals("remove")) {
						iActivityImage = R.drawable.ic_activity_user_deleted;
					}

					// Any other action gets a null bitmap, which clears an image left on a reused
					// row.
					Bitmap actionBitmap = iActivityImage != -1 ?
							BitmapFactory.decodeResource(context.getResources(), iActivityImage) : null;

					ImageView imgView = (ImageView) view;
					imgView.setImageBitmap(actionBitmap);
					break;
				case R.id.imageView:
					PersonImageView imageView = (PersonImageView)view;
					// Shows the affected user when there is one, otherwise the caller.
					imageView.setImageForGuest(otherUser!=null?otherUser:callingUser);
					break;

				case R.id.nameView:
					((TextView)view).setText(getLabel(action, callingUser, otherUser));
					break;

				case R.id.dateView:
					((TextView)view).setText(dateFormat(((Long)textRepresentation).longValue()));
					break;
			}
			return true;
		}

		/**
		 * Starts from the caller's guest label. Add and remove append the past tense and the other
		 * user's guest label, so otherUser must be present for them. The access-change actions
		 * prefer the other user's full name and fall back to the caller, and every other action
		 * shows only the caller.
		 */
		String getLabel(String action, AugustGuest callingUser, AugustGuest otherUser) {
			String label = callingUser.getGuestLabel();
			String otherLabel = otherUser != null? otherUser.getFullName() : null;

			if (action.equals("add") || action.equals("remove")) {
				// "add" ends in d and gets "ed" (added); "remove" gets "d" (removed).
				label = label + " " + action + (action.endsWith("d")?"ed":"d") + " " + otherUser.getGuestLabel();
			} else if (action.equals("privilegechange")) {
				if (otherLabel != null) {
					label = otherLabel + "'s access was changed";
				} else {
					label = label + "'s access was changed";
				}
			} else if (action.equals("addtorule")) {
				if (otherLabel != null) {
					label = otherLabel + " was added or access rule was changed";
				} else {
					label = label + " was added or access rule was changed";
				}
			}

			return label;
		}

		/**
		 * Makes a new formatter per call with the default locale and time zone, giving the
		 * abbreviated month, day, a pipe, and 12-hour time with an AM/PM marker.
		 */
		String dateFormat(long epochMillis) {
			SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
			// Use a nicer format than the default
			sdf.applyPattern("MMM d | h:mm a");
			return sdf.format(new Date(epochMillis));
		}
	}

}

/*
 * Shows a house's guestbook comments under day labels, reusing the activity log's grouping and row
 * adapter. A fetch runs as two chained requests: first the comment count, then a window of at most
 * MAX_COMMENTS_PER_REQUEST comments ending at the last one. The second reply builds a
 * GuestbookViewAdapter, adds label rows and schedules updateGuestbookView through the activity.
 * Tapping the add-comment area opens the entry screen and sets _bRefreshData, so the next onResume
 * refetches with the spinner, while pull-to-refresh refetches without it.
 */
package com.bradalia.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.app.App;
import com.bradalia.app.BaseActivity;
import com.bradalia.app.CreateGuestbookEntryActivity;
import com.bradalia.app.R;
import com.bradalia.model.AugustGuest;
import com.bradalia.ui.PersonImageView;
import com.bradalia.util.Analytics;
import com.bradalia.util.Callback;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.KeepName;

public class GuestbookFragment extends HouseBaseFragment {
	static final int MAX_COMMENTS_PER_REQUEST = 50;
	private static final String ANALYTICS_GUESTBOOK_SCREEN_NAME = "com.bradalia.app.HouseActivity$Guestbook";
	private static final LogUtil LOG = LogUtil.getLogger(GuestbookFragment.class);

	View _guestbookView;
	ListView _listView;
	SwipeRefreshLayout _swipeRefreshView;
	View _spinnerView;
	/**
	 * Total from the latest count reply, used only to pick the fetch window.
	 */
	int _numComments;
	SimpleAdapter _guestbookAdapter;
	/**
	 * Set when the entry screen is opened, cleared after a successful comment load.
	 */
	boolean _bRefreshData;

	@Override
	public void setArguments(Bundle args) {
		// Calling super keeps the bundle available from getArguments(), which onCreateView falls
		// back to when houseId is null.
		super.setArguments(args);
		houseId = (String)args.get(INTENT_PARAM_HOUSE_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (houseId == null && getArguments() != null) {
			houseId = (String)getArguments().get(INTENT_PARAM_HOUSE_ID);
		}
		View rootView = inflater.inflate(R.layout.guestbook, null);
		_guestbookView = rootView.findViewById(R.id.tab_guestbook);

		_spinnerView = rootView.findViewById(R.id.spinner);
        _swipeRefreshView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh_guestbook);
        _listView = (ListView)rootView.findViewById(R.id.listView);

        _swipeRefreshView.setColorScheme(R.color.color_august_guest,
        	R.color.color_august_available, R.color.color_dark_gray,
        	R.color.color_august_unlocked);
        _swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        	public void onRefresh() {
        		fetchGuestbook(false);
        	}
        });

        // Clicks on the add-comment area open the new entry screen
        View addCommentLayout = rootView.findViewById(R.id.add_comment_layout);
        addCommentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickAddGuestBookEntry(view);
			}
        });

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refetches only after a return from the entry screen, not on every resume.
		if (_bRefreshData) {
			fetchGuestbook(true);
		}
	}

	public void fetchGuestbook(boolean bUseSpinner) {
		Analytics.onScreenView(ANALYTICS_GUESTBOOK_SCREEN_NAME);

		if (bUseSpinner) {
			_spinnerView.setVisibility(View.VISIBLE);
			// Unlike the activity log, the whole swipe container is hidden behind the spinner
			// here.
			_swipeRefreshView.setVisibility(View.GONE);
			_listView.setVisibility(View.GONE);
		}
		// The count reply at onResponseGuestbookCount triggers the comment request.
		App.getApi().getGuestbookCount(houseId, onResponseGuestbookCount);
	}

	AugustApi.ApiCallback onResponseGuestbookCount = new AugustApi.ApiCallback(this, "onResponseGuestbookCount");
	@KeepName
	public void onResponseGuestbookCount(AugustApi.Response response) {
		if (response.status == AugustApi.Status.SUCCESS) {
			try {
				_numComments =	((JSONObject)response.payload).getInt("count");
				LOG.info("The guestbook has a total of {} comments", _numComments);
				// Start at most MAX_COMMENTS_PER_REQUEST comments before the last one
				int startIndex = Math.max(0,_numComments - MAX_COMMENTS_PER_REQUEST);
				int endIndex = _numComments;
				App.getApi().getGuestbook(houseId, startIndex, endIndex - startIndex, onResponseGuestbookComments);
			} catch (JSONException e) {
				LOG.error("Could not parse server response for number of comments");
			}
		} else {
			LOG.error("Could not determine number of comments in the guestbook");
			// Keeps the list visible if an earlier load built an adapter, otherwise hides it.
			scheduleViewUpdate(_guestbookAdapter != null);
		}
	}

	AugustApi.ApiCallback onResponseGuestbookComments = new AugustApi.ApiCallback(this, "onResponseGuestbookComments");
	@KeepName
	public void onResponseGuestbookComments(AugustApi.Response response) {
		// Returns once detached, since the adapter needs a Context.
		if (getActivity() == null) {
			return;
		}
		if (response.status == AugustApi.Status.SUCCESS) {
			List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();
			Object[] arrItems = Data.getArrayFromJSON((JSONArray)response.payload);
			if (arrItems != null && arrItems.length > 0) {
				// Add the comments in reverse order
				for (int i=arrItems.length - 1; i>=0; i--) {
					items.add((Map<String, ?>)arrItems[i]);
				}
				_guestbookAdapter = new GuestbookViewAdapter(getActivity(), items, R.layout.guestbook_item, guestbook_keyBinding, guestbook_textBinding);
			}
			// Label rows go into the same list object the adapter was built on.
			ActivityLogFragment.createLogGroups(items, "date");
			_hasData = true;
			_bRefreshData = false;
			// items is never null here, so the list is always shown after a successful load.
			scheduleViewUpdate(items != null);
		} else {
			LOG.error("Could not load guestbook comments");
			scheduleViewUpdate(_guestbookAdapter != null);
		}
	}

	/**
	 * Does nothing once detached; otherwise hands updateGuestbookView to the activity's
	 * runUIMethod.
	 */
	private void scheduleViewUpdate(boolean bShow) {
		BaseActivity activity = (BaseActivity)getActivity();
		if (activity != null) {
			activity.runUIMethod(updateGuestbookView, bShow);
		}
	}

	Callback updateGuestbookView = new Callback(this, "updateGuestbookView", Boolean.class);

	@KeepName
	public void updateGuestbookView(Boolean bShow) {
		_spinnerView.setVisibility(View.GONE);
		_swipeRefreshView.setVisibility(bShow?View.VISIBLE:View.GONE);
		_guestbookView.findViewById(R.id.listView).setVisibility(bShow?View.VISIBLE:View.GONE);
		// The adapter may still be null when no comments ever arrived; the empty view set next
		// shows noItems when the adapter is null or empty.
		_listView.setAdapter(_guestbookAdapter);
		_listView.setEmptyView(_guestbookView.findViewById(R.id.noItems));
		_swipeRefreshView.setRefreshing(false);
	}

	public void onClickAddGuestBookEntry(View view) {
		LOG.info("User clicked Add Guest Book Entry");
		Intent intent = new Intent(getActivity(), CreateGuestbookEntryActivity.class);
		// Passes the house under the HOUSE_ID extra key.
		intent.putExtra("HOUSE_ID", houseId);
		startActivity(intent);
		// Set after launching so the return to this fragment's onResume reloads the list.
		_bRefreshData = true;
	}

	/**
	 * Parallel to guestbook_textBinding: snippet feeds the text, author feeds both the picture and
	 * the name, and date feeds the date view.
	 */
	static final String[] guestbook_keyBinding = new String[]{"snippet", "author", "author", "date"};
	static final int[] guestbook_textBinding = new int[] { R.id.textView, R.id.imageView, R.id.nameView, R.id.dateView };


	/**
	 * Reuses the parent's inflater, row layout and key and view arrays, but tells header rows
	 * apart by a present label key rather than a missing action, since comment rows have no
	 * action.
	 */
	class GuestbookViewAdapter extends ActivityLogFragment.LogViewAdapter {
		public GuestbookViewAdapter(Context context, List<Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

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

				boolean bLabel = dataRow.get("label") != null;
				view.findViewById(R.id.logEntry).setVisibility(bLabel?View.GONE:View.VISIBLE);
				view.findViewById(R.id.labelView).setVisibility(bLabel?View.VISIBLE:View.GONE);
				if (bLabel) {
					((TextView)view.findViewById(R.id.labelView)).setText((String)dataRow.get("label"));
				}
			}
			return view;
		}

		@Override
		public boolean setViewValue(View view, Map row, Object textRepresentation) {
			AugustGuest author = null;
			Map authorData = (Map)row.get("author");

			// Figure out who wrote the comment
			if (authorData != null) {
				String authorID = (String) authorData.get("UserID");
				author = AugustGuest.getGuest(authorID, authorData);
			}

			// set the right data for the right view
			switch(view.getId()) {
				case R.id.textView:
					((TextView)view).setText((String)textRepresentation);
					break;
				case R.id.imageView:
					if (author != null) {
						PersonImageView imageView = (PersonImageView) view;
						imageView.setImageForGuest(author);
					}
					break;
				case R.id.nameView:
					if (authorData != null) {
						((TextView) view).setText(authorData.get("FirstName") + " " + authorData.get("LastName"));
					}
					break;
				case R.id.dateView:
					((TextView)view).setVisibility(textRepresentation!=null?View.VISIBLE:View.INVISIBLE);
					if (textRepresentation != null) {
						((TextView) view).setText(dateFormat(((Long) textRepresentation).longValue()));
					}
					break;
			}
			return true;
		}
	}
}

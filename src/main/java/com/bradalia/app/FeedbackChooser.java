/*
 * Offers four feedback choices in a list dialog and acts on the one tapped. Rating and sending
 * feedback both open FeedbackActivity with the matching Reason, ignoring does nothing more, and
 * opting out stores a setting so feedback is not asked for again. The four maps built in onCreate
 * are both the list data and the keys the click listener compares against. The listener is added
 * in onCreate and removed in onDestroy.
 */
package com.bradalia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackChooser extends ItemChooser
{
	private static final LogUtil	LOG				= LogUtil.getLogger(FeedbackChooser.class);

	Listener						_onclickListener	= new Listener();

	Map<String, Object>				_positive;
	Map<String, Object>				_negative;
	Map<String, Object>				_ignore;
	Map<String, Object>				_donotask;
	BaseActivity					_activity			= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		_positive = new HashMap<String, Object>();
		_positive.put("text", getString(R.string.FEEDBACK_CHOICE_rate_app));

		_negative = new HashMap<String, Object>();
		_negative.put("text", getString(R.string.FEEDBACK_CHOICE_send_feedback));

		_ignore = new HashMap<String, Object>();
		_ignore.put("text", getString(R.string.FEEDBACK_CHOICE_ignore));

		_donotask = new HashMap<String, Object>();
		_donotask.put("text", getString(R.string.FEEDBACK_CHOICE_do_not_ask));

		items.add(_positive);
		items.add(_negative);
		items.add(_ignore);
		items.add(_donotask);

		// This runs in onCreate, so it overwrites any activity set earlier through setActivity.
		_activity = (BaseActivity) getActivity();

		setTitle(getString(R.string.FEEDBACK_CHOICE_title));
		setListData(items);

		addOnItemListener(_onclickListener);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		removeOnItemListener(_onclickListener);
	}

	public void setActivity(BaseActivity activity)
	{
		_activity = activity;
	}

	class Listener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Matched by identity, not content, so a branch fires only if the list hands back the
			// same map instance created in onCreate.
			Object obj = parent.getItemAtPosition(position);
			if (obj == _positive)
			{
				LOG.info("User wants to rate the app");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put(FeedbackActivity.INTENT_PARAM_REASON, FeedbackActivity.Reason.POSITIVE);
				_activity.callActivityWithParams(FeedbackActivity.class, false, params);
			}

			else if (obj == _negative)
			{
				LOG.info("User wants to send feedback");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put(FeedbackActivity.INTENT_PARAM_REASON, FeedbackActivity.Reason.NEGATIVE);
				_activity.callActivityWithParams(FeedbackActivity.class, false, params);
			}

			else if (obj == _ignore)
			{
				LOG.info("User wants to ignore the feedback popup");
			}

			else if (obj == _donotask)
			{
				LOG.info("User wants to not be asked for feedback");

				// never ask again
				App.getSettings().setStoredStringValue("FeedbackShown", String.valueOf(-1L));
			}

			// Every choice, matched or not, closes the chooser.
			dismiss();
		}
	}
}

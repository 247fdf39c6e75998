/*
 * Base screen for single-page forms: it inflates a field layout into the form body, finds the
 * input fields tagged "field", and enables the Next button only while each of them has text. A
 * subclass either passes a message and a field layout as int extras, which onCreate reads, or sets
 * its layout with setLayout before super.onCreate and then calls initFieldsLayout and init itself.
 * Tapping Next, or pressing Done in a field set up for it, runs onValidateNext and then
 * onUpdateNext, which subclasses override to do the real work. It also manages a row of step
 * indicators and the soft keyboard.
 */
package com.bradalia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class FormActivity extends ServiceActivity implements TextWatcher
{
	public static final String	MESSAGE				= "message";
	public static final String	FIELDS_LAYOUT		= "fields_layout";

	private static final LogUtil	LOG					= LogUtil.getLogger(FormActivity.class);
	/**
	 * Content view used by onCreate; subclasses change it through setLayout before calling
	 * super.onCreate.
	 */
	int								_layout				= R.layout.single_form;
	int								_actionBarLayout	= R.layout.single_actionbar;

	/**
	 * Both extras are int resource ids; onCreate reads them back and unboxes them.
	 */
	public static final void startActivity(Context context, int messageId, int fields_layout_id)
	{
		Intent intent = new Intent(context, FormActivity.class);
		intent.putExtra(MESSAGE, messageId);
		intent.putExtra(FIELDS_LAYOUT, fields_layout_id);
		context.startActivity(intent);
	}

	/**
	 * Opens the given activity class with the same two extras, plus each params entry as a String
	 * extra; a params key equal to MESSAGE or FIELDS_LAYOUT replaces the int stored under that
	 * key.
	 */
	public static void startActivity(Context context, int messageId, int fields_layout_id, Class cls, Map<String, String> params)
	{
		Intent intent = new Intent(context, cls);
		intent.putExtra(MESSAGE, messageId);
		intent.putExtra(FIELDS_LAYOUT, fields_layout_id);

		Set<String> keys = params.keySet();
		for (String key : keys)
		{
			intent.putExtra(key, params.get(key));
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(_layout);
		try
		{
			// When an extra is missing, get returns null and the unboxing throws, so the rest of
			// this block is skipped and only a debug line is logged; FeedbackActivity, whose only
			// extra is its reason, reaches this catch and sets up its fields itself.
			int messageId = (Integer) getIntent().getExtras().get(MESSAGE);
			int fields_layout_id = (Integer) getIntent().getExtras().get(FIELDS_LAYOUT);

			initMessage(messageId);
			initFieldsLayout(fields_layout_id);
			init();
			// Sets the initial enabled state, because the text watchers react only to later edits.
			updateNextButton();
		}
		catch (Exception e)
		{
			LOG.debug("Missing Intent.extras inside FormActivity.onCreate");
		}
	}

	public void onClickNext(View v)
	{
		LOG.info("User clicked 'Next'");
		if (onValidateNext())
		{
			dismissKeyboard();
			onUpdateNext();
		}
	}

	public boolean onValidateNext()
	{
		ViewGroup form = (ViewGroup) getContentView();
		boolean ok = validateFieldsNonEmpty(form);

		return ok;
	}

	// Override this method in more sophisticated activities derived from
	// FormActivity
	public void onUpdateNext()
	{

	}

	public void onClickBack(View v)
	{
		LOG.info("User clicked 'Back'");
		finish();
	}

	public void init()
	{
		// make Next button trigger its click
		TextView.OnEditorActionListener clickNextAutomaticallyListener = new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					onClickNext(findViewById(R.id.next_button));
					return true;
				}
				return false;
			}
		};

		ArrayList<View> textFields = getTextFields((ViewGroup) getContentView());
		for (View view : textFields)
		{
			if (view instanceof EditText)
			{
				EditText editText = (EditText) view;
				// need to update the Next button's status
				editText.addTextChangedListener(this);

				// A bit test on the IME options: fields whose options include the Done action bits
				// get the listener.
				if ((editText.getImeOptions() & EditorInfo.IME_ACTION_DONE) == EditorInfo.IME_ACTION_DONE)
				{
					editText.setOnEditorActionListener(clickNextAutomaticallyListener);
				}
			}
		}
	}

	public void initMessage(int resId)
	{
		TextView text = (TextView) findViewById(R.id.form_top_text);
		text.setText(getResources().getText(resId));
	}

	public void initMessageWithString(String message)
	{
		TextView text = (TextView) findViewById(R.id.form_top_text);
		text.setText(message);

	}

	public void initFieldsLayout(int resId)
	{
		// Replaces whatever form_body held, so a later call swaps the field set; init must run
		// again afterwards to hook up the new fields.
		LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.form_body);

		// inflate the fields view
		View fields = getLayoutInflater().inflate(resId, null);

		// remove the previous views and add the new ones
		bodyLayout.removeAllViews();
		// Inflating with a null parent drops the root's own layout attributes, so both dimensions
		// are set to MATCH_PARENT here.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		bodyLayout.addView(fields, params);
	}

	public void showKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
	}

	public void dismissKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can be null when nothing has focus; the exception that follows is
			// caught and logged.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		catch (Exception ex)
		{
			LOG.warn("Error when dismissing keyboard", ex);
		}
	}

	public String getInputText(int id)
	{
		View formBody = findViewById(R.id.form_body);
		TextView textView = (TextView) formBody.findViewById(id);
		return textView.getText().toString();
	}

	public void setText(int id, CharSequence text)
	{
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * Expects total to be at least one, because the first child's margin is changed after the
	 * loop.
	 */
	public void initDialogProgress(int total, int resourceId, int active)
	{
		ViewGroup indicator = (ViewGroup) findViewById(R.id.dialog_progress_indicator);

		// total counts down while i counts up; for total 3 and active 1 it adds three views,
		// activates the second, and numbers them 1, 2, 3 when the number layout is used.
		for (int i = 0; total > 0; total--, i++)
		{
			View view = getLayoutInflater().inflate(resourceId, indicator, false);
			if (i == active)
				view.setActivated(true);
			if (resourceId == R.layout.progress_indicator_number)
			{
				TextView number_text = (TextView) view.findViewById(R.id.textView);
				number_text.setText(String.valueOf(i + 1));
			}
			indicator.addView(view);
		}
		// Remove left margin for first child.
		((ViewGroup.MarginLayoutParams) indicator.getChildAt(0).getLayoutParams()).leftMargin = 0;

		indicator.setVisibility(View.VISIBLE);
	}

	public void setDialogProgress(int active)
	{
		ViewGroup indicator = (ViewGroup) findViewById(R.id.dialog_progress_indicator);
		if (indicator != null)
		{
			// Clears every indicator first, so an active index outside the children leaves none of
			// them highlighted.
			for (int i = 0; i < indicator.getChildCount(); i++)
				indicator.getChildAt(i).setActivated(false);

			View activeChild = indicator.getChildAt(active);
			if (activeChild != null)
				activeChild.setActivated(true);
		}
	}

	public void setTitle(String txt)
	{
		View top_title = findViewById(R.id.form_top);
		TextView tv_top_title = (TextView) top_title.findViewById(R.id.textView);
		tv_top_title.setText(txt);
	}

	public boolean validateFieldsNonEmpty(ViewGroup form)
	{
		boolean bNonEmpty = true;
		ArrayList<View> textFields = getTextFields(form);

		for (View view : textFields)
		{
			if (view instanceof EditText)
				bNonEmpty &= ((EditText) view).getText() == null || ((EditText) view).getText().length() > 0;
		}
		return bNonEmpty;
	}

	public ArrayList<View> getTextFields(ViewGroup form)
	{
		// Fields are found by the view tag "field", not by type; init and validation both also
		// check for EditText.
		return findViewsByTag(form, "field");
	}

	public int getLayout()
	{
		return _layout;
	}

	public void setLayout(int id)
	{
		_layout = id;
	}

	public int getActionBarLayout()
	{
		return _actionBarLayout;
	}

	public void setActionBarLayout(int id)
	{
		_actionBarLayout = id;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		updateNextButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void updateNextButton()
	{
		boolean bFieldsValid = validateFieldsNonEmpty((ViewGroup) getContentView());
		findViewById(R.id.next_button).setEnabled(bFieldsValid);
	}
}

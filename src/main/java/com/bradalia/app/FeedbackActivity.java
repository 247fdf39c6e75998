/*
 * Shows a feedback screen in one of two forms, chosen by the Reason extra, and carries two click
 * handlers: one opens the app's store listing and the other prepares a support e-mail with app and
 * device details. It reuses FormActivity's layout handling, but it sets its own layout before
 * super.onCreate and builds its fields itself, because the base class finds no message extra here.
 */
package com.bradalia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class FeedbackActivity extends FormActivity
{
	public static final String	INTENT_PARAM_REASON		= "FeedbackActivity.Reason";

	enum Reason
	{
		POSITIVE, NEGATIVE
	};

	Reason	_reason	= Reason.POSITIVE;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must come before super.onCreate, because FormActivity.onCreate passes the stored layout
		// to setContentView.
		setLayout(R.layout.single_form);
		setActionBarLayout(com.bradalia.app.R.layout.submit_actionbar);

		super.onCreate(savedInstanceState);

		// Without extras the reason stays POSITIVE.
		if (hasIntents())
			_reason = (Reason) getIntent().getSerializableExtra(INTENT_PARAM_REASON);

		// Hidden rather than removed, so the form keeps its spacing and FormActivity's lookups of
		// next_button still find the view.
		findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
		initFieldsLayout(_reason == Reason.POSITIVE ? R.layout.feedback_positive : R.layout.feedback_negative);

		setTitle(getString(R.string.FEEDBACK_title));

		init();
	}

	@Override
	protected void onServiceConnected()
	{
		super.onServiceConnected();

		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		prepareImage(imageView, _service.getUserAccount(), 0);
	}

	public void onClickPositiveAction(View v)
	{
		// show the app store
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		}
		catch (ActivityNotFoundException e)
		{
			// no app store is installed to handle the request
		}
	}

	public void onClickNegativeAction(View v)
	{
		// let the user send a feedback e-mail
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "August Android App Feedback");
		String app = String.format("August App version: " + App.getApp().getAppVersion()
				+ "\nPhone: " + Build.MANUFACTURER + " - " + Build.MODEL + "\nAndroid OS version: " + android.os.Build.VERSION.RELEASE);
		emailIntent.putExtra(Intent.EXTRA_TEXT, app);

		startActivity(Intent.createChooser(emailIntent, "Send Email"));
	}
}

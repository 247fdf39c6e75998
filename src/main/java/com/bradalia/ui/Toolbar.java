/*
 * Builds a multistep action bar by inflating a layout into this LinearLayout and keeping its
 * previous button, next button and title text. IToolbar methods then change their icons,
 * visibility, text and style. Each constructor runs init, which leaves the previous button with
 * the up arrow and the next button with the inactive forward icon.
 */
package com.bradalia.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bradalia.app.App;
import com.bradalia.app.R;

public class Toolbar extends LinearLayout implements IToolbar {

	public Toolbar(Context context) {
		super(context);
		init(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	ImageButton next_button;
	ImageButton prev_button;
	TypefaceTextView title;

	/**
	 * findViewById finds the buttons and title only because inflate attaches the layout to this
	 * view first.
	 */
	void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.multistep_actionbar, this, true);
		prev_button = (ImageButton) findViewById(R.id.prev_button);
		prev_button.setImageDrawable(App.getApp().getResDrawable(R.drawable.ic_actionbar_up));
		next_button = (ImageButton) findViewById(R.id.next_button);
		setNextEnabled(false);

		title = (TypefaceTextView) findViewById(R.id.textView);

	}

	@Override
	public void setTitle(String title) {
		this.title.setText(title);
	}

	@Override
	public String getTitle() {
		return title.getText().toString();
	}

	/**
	 * Only the icon switches between active and inactive; the button's enabled flag and click
	 * handling are untouched.
	 */
	@Override
	public void setNextEnabled(boolean enabled) {
		int id = enabled ? R.drawable.ic_actionbar_forward_active : R.drawable.ic_actionbar_forward_inactive;
		next_button.setImageDrawable(App.getApp().getResDrawable(id));
	}

	@Override
	public void setNextVisible(boolean visible) {
		// INVISIBLE keeps the button's space in the layout, so hiding it leaves the other children
		// where they are.
		int visibility = visible ? VISIBLE : INVISIBLE;
		next_button.setVisibility(visibility);
	}

	@Override
	public void setPrevVisible(boolean visible) {
		int visibility = visible ? VISIBLE : INVISIBLE;
		prev_button.setVisibility(visibility);
	}

	@Override
	public void setNextIcon(Drawable drawable) {
		next_button.setImageDrawable(drawable);
		this.invalidate();
	}

	@Override
	public void setPrevIcon(Drawable drawable) {
		prev_button.setImageDrawable(drawable);
		this.invalidate();
	}

	@Override
	public void setTitleStyle(int id) {
		title.setTextAppearance(App.getApp(), id);
	}
}

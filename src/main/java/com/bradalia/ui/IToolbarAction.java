package com.bradalia.ui;

import android.view.View;

/**
 * Handles clicks on the toolbar's back and next buttons; v is the clicked view.
 */
public interface IToolbarAction
{
    /**
     * Override this to respond to the "back" arrow click
     */
    void onClickBack(View v);

    /**
     * Override this to respond to the "next" arrow click
     */
    void onClickNext(View v);
}

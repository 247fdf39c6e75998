package com.bradalia.ui;

import android.graphics.drawable.Drawable;

/**
 * Controls a toolbar made of a title and previous/next buttons. Button clicks are delivered
 * through IToolbarAction.
 */
public interface IToolbar
{
    /**
     * Set the visibility of the previous button
     */
    void setPrevVisible(boolean bVisible);

    /**
     * Set the visibility of the next button
     */
    void setNextVisible(boolean bVisible);

    /**
     * Set the enabled state of the next button (must be visible)
     */
    void setNextEnabled(boolean bEnabled);

    /**
     * Set the toolbar text
     */
    void setTitle(String strValue);

    /**
     * Get the title text
     *
     * @return string value
     */
    String getTitle();

    /**
     * Set the icon of the back button (must be visible)
     */
    void setPrevIcon(Drawable icon);

    /**
     * Set the icon of the next button (must be visible)
     */
    void setNextIcon(Drawable icon);

    /**
     * Set the title style
     */
    void setTitleStyle(int drawableId);
}

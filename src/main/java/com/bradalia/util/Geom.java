/*
 * View geometry and visibility helpers: centering a rectangle in a view's measured size,
 * hit-testing a screen point against a view, toggling visibility states and passing
 * duplicate-parent-state down a view tree. withinView fills a shared static location buffer while
 * holding its lock and hands the bounds test to withinRect.
 */
package com.bradalia.util;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class Geom {
    /**
     * Scratch buffer for screen coordinates in withinView; locking on it keeps two threads from
     * overwriting each other's coordinates.
     */
    static int [] g_location = new int[2];


    /**
     * Uses the measured size, so results are meaningful only after measurement. Horizontal-only
     * centering also sets the top to 0; e.g. width 100 and a 40-wide rect put the left edge at 30.
     */
    public static void centerRectInView(View v, RectF r, boolean bHoriz, boolean bVert) {
        if (bHoriz) {
            int w = v.getMeasuredWidth();
            r.offsetTo((w - r.width()) / 2, 0);
        }

        if (bVert) {
            int h = v.getMeasuredHeight();
            // Keep the horizontal centering when both axes are requested
            r.offsetTo(bHoriz ? r.left : 0, (h - r.height()) / 2);
        }
    }


    public static boolean withinView(View v, int x, int y) {
        synchronized (g_location) {
                v.getLocationOnScreen(g_location);

                return Geom.withinRect(g_location[0], g_location[1], v.getWidth(), v.getHeight(), x, y);
        }
    }


    /**
     * Edges count as inside on all four sides, so a 10-wide rect at x 0 accepts x from 0 through
     * 10.
     */
    public static boolean withinRect(int rectX, int rectY, int width, int height, int pointX, int pointY) {
        return pointX >= rectX && pointX <= rectX + width &&
               pointY >= rectY && pointY <= rectY + height;
    }


    /**
     * Swaps visible and invisible and leaves a gone view alone; returns whether the view is
     * visible afterwards.
     */
    public static boolean toggleVisibility(View v) {
        switch(v.getVisibility()) {
            case View.VISIBLE:
                v.setVisibility(View.INVISIBLE);
                break;
            case View.INVISIBLE:
                v.setVisibility(View.VISIBLE);
                break;
            case View.GONE:
                // Don't change
            default:
                break;
        }

        return v.getVisibility() == View.VISIBLE;
    }


    /**
     * Turns a gone view visible and any other state gone; returns true when the view is no longer
     * gone.
     */
    public static boolean toggleGone(View v) {
        switch(v.getVisibility()) {
            case View.GONE:
                v.setVisibility(View.VISIBLE);
                break;
            case View.VISIBLE:
            case View.INVISIBLE:
            default:
                v.setVisibility(View.GONE);
                break;
        }

        return v.getVisibility() != View.GONE;
    }


    public static boolean isVisible(View v) { return v.getVisibility() == View.VISIBLE; }


    /**
     * Sets duplicate-parent-state on every descendant, depth first, but not on v itself.
     */
    public static void inheritParentStateForAllDescendants(ViewGroup v, boolean bEnabled) {
        int childCount = v.getChildCount();
        View child = null;

        for (int i=0; i<childCount; i++) {
            child = v.getChildAt(i);
            child.setDuplicateParentStateEnabled(bEnabled);

            if (child instanceof ViewGroup)
                inheritParentStateForAllDescendants((ViewGroup)child, bEnabled);
        }
    }
}

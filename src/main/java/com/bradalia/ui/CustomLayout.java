/*
 * A LinearLayout that, after the normal layout pass, repositions its children itself, stacking
 * them along its orientation. It shows one child as the current panel by translating the whole
 * layout by minus that child's offset. applyFlexLayout queues a panel for the next layout pass,
 * setFlexPanel jumps to it at once, and applyFlexAnimation returns a 300 ms slide whose end state
 * is applied either before it starts or after it ends.
 */
package com.bradalia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.bradalia.app.CallbackHandler;
import com.bradalia.app.R;
import com.bradalia.util.Callback;

import proguard.annotation.KeepName;

/**
 * A LinearLayout that allows the last {@code View} to be {@code MATCH_PARENT}
 * and can slide between its child panels
 */
public class CustomLayout extends LinearLayout
{
    /**
     * Read from the first attribute of the CustomLayout styleable, default false; when true, the
     * first layout pass skips custom positioning, only makes every child visible, and clears the
     * flag.
     */
    boolean useParent;
    int currentPanel;
    /**
     * Differs from currentPanel only after applyFlexLayout; while they differ, every layout pass
     * reapplies the translation, because setFlexPanelImpl does not sync them.
     */
    int previousPanel;

    public CustomLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomLayout, 0, 0);

        useParent = a.getBoolean(0, false);
        a.recycle();
    }

    public int getCurrentPanel()
    {
        return currentPanel;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        ViewGroup v = (ViewGroup) getParent();

        if (!useParent)
        {
            int orient = getOrientation();

            switch (orient)
            {
                case HORIZONTAL:
                    onLayoutHorizontal(v);
                    break;
                case VERTICAL:
                    onLayoutVertical(v);
                    break;
            }
        }
        else
        {
            useParent = false;
            for (int i = 0; i < getChildCount(); i++)
            {
                getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
        // Asks for another layout of this view and its parent after every pass, so sizes written
        // into layout params during this pass take effect.
        requestLayout();
        v.requestLayout();
    }

    public void onLayoutVertical(View v)
    {
        int h;
        int height = 0;
        int layoutHeight = getHeight();
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View that = getChildAt(i);
            int nbm = ((LinearLayout.LayoutParams) that.getLayoutParams()).bottomMargin;
            int ntm = ((LinearLayout.LayoutParams) that.getLayoutParams()).topMargin;

            h = that.getMinimumHeight();

            if (that instanceof CustomLayout)
            { //android:layout_height="@layout/flex..." doesn't seem to work, so include/layout doesn't either
                h = that.getLayoutParams().height;
            }
            else if (h < 0)
            {
                ViewGroup.LayoutParams p = that.getLayoutParams();
                // A negative minimum height means the available height minus that amount: with
                // layoutHeight 800, minimum -100 and top margin 10, h = 800 - 100 + 1 - 10 = 691.
                // Storing it and zeroing the minimum sends later passes to the getHeight() branch.
                h = (layoutHeight + h) + 1 - ntm;
                p.height = h;
                that.setMinimumHeight(0);
            }
            else
            {
                h = that.getHeight();
            }

            // Children are stacked from 0, and height grows by each child's height plus its bottom
            // margin; the total becomes this layout's own height below.
            that.setTop(height);

            height += h + nbm;

            switch (that.getLayoutParams().height)
            { // see code above - diff sub-layout types
                case ViewGroup.LayoutParams.MATCH_PARENT:
                    that.layout(that.getLeft(), that.getTop(), that.getRight(), getTop() + layoutHeight);
                    break;
                default:
                    that.layout(that.getLeft(), that.getTop(), that.getRight(), that.getTop() + h);
                    break;
            }
        }
        if (previousPanel != currentPanel)
        {
            setFlexPanelImpl(currentPanel);
        }

        getLayoutParams().height = height;
    }

    public void onLayoutHorizontal(View v)
    {
        int h;
        int w = v.getWidth();
        int width = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View that = getChildAt(i);

            h = that.getMinimumWidth();

            if (that instanceof CustomLayout)
            { //android:layout_height="@layout/flex..." doesn't seem to work, so include/layout doesn't either
                h = that.getLayoutParams().width;
            }
            else if (h < 0)
            {
                ViewGroup.LayoutParams p = that.getLayoutParams();
                // Horizontal sizing uses the parent's width, not this layout's, and ignores
                // margins: with parent width 1080 and minimum width -200, a child gets 1080 - 200
                // + 1 = 881.
                h = (w + h) + 1;
                p.width = h;
                that.setMinimumWidth(0);
            }
            else
            {
                h = that.getWidth();
            }

            that.setLeft(width);

            width += h;

            switch (that.getLayoutParams().width)
            { // see code above - diff sub-layout types
                // MATCH_PARENT children take the parent's full width; WRAP_CONTENT ones keep their
                // measured width.
                case ViewGroup.LayoutParams.MATCH_PARENT:
                    that.layout(that.getLeft(), that.getTop(), that.getLeft() + w, that.getBottom());
                    break;
                case ViewGroup.LayoutParams.WRAP_CONTENT:
                    that.layout(that.getLeft(), that.getTop(), that.getLeft() + that.getMeasuredWidth(), that.getBottom());
                    break;
                default:
                    that.layout(that.getLeft(), that.getTop(), that.getLeft() + h, that.getBottom());
                    break;
            }
        }

        if (previousPanel != currentPanel)
        {
            setFlexPanelImpl(currentPanel);
        }

        getLayoutParams().width = width;
    }

    /**
     * Select the panel to show on the next layout pass
     *
     * @param currentPanel index of the panel to show
     */
    public void applyFlexLayout(int currentPanel)
    {
        // No translation happens here; the next layout pass sees previousPanel != currentPanel and
        // applies it.
        previousPanel = this.currentPanel;
        this.currentPanel = currentPanel;
    }

    public void setFlexPanel(int currentPanel)
    {
        // Setting both fields equal stops layout passes from reapplying, while the translation is
        // applied right away.
        previousPanel = this.currentPanel = currentPanel;
        setFlexPanelImpl(this.currentPanel);
    }

    public int calcChildOffset(int panel)
    {
        boolean bHorizontal = getOrientation() == LinearLayout.HORIZONTAL;
        View child = getChildAt(panel);

        int offset = 0;
        if (bHorizontal)
        {
            // Subtracting the leading margin puts the child's margin edge at this layout's origin
            // once translated. panel must be a valid child index, since getChildAt returns null
            // otherwise.
            offset = child.getLeft() - ((LayoutParams) child.getLayoutParams()).leftMargin;
        }
        else
        {
            offset = child.getTop() - ((LayoutParams) child.getLayoutParams()).topMargin;
        }
        return offset;
    }

    public void setFlexPanelImpl(int panel)
    {
        boolean bHorizontal = getOrientation() == LinearLayout.HORIZONTAL;
        int newTop = calcChildOffset(panel);

        if (bHorizontal)
        {
            // getLeft and getTop are relative to the LinearLayout next 'upwards'
            setTranslationX(-newTop);
        }
        else
        {
            setTranslationY(-newTop);
        }
    }

    public Animation applyFlexAnimation(int panel, Animation.AnimationListener listener)
    {
        boolean bHorizontal = getOrientation() == LinearLayout.HORIZONTAL;

        int oldTop = calcChildOffset(currentPanel);
        int newTop = calcChildOffset(panel);

        CustomTranslationAnimation anim2 = createTranslation(oldTop, newTop, bHorizontal);

        anim2.setDuration(300);
        anim2.setAnimationListener(listener);

        // Updated at once, before the returned animation plays, so later layout passes see
        // matching fields and leave the translation alone.
        previousPanel = currentPanel = panel;

        return anim2;
    }

    CustomTranslationAnimation createTranslation(int oldTop, int newTop, boolean bHorizontal)
    {
        CustomTranslationAnimation anim2;
        // Forward move, for example old 0 and new 600: the old translation stays, an extra 0 to
        // -600 is animated, and postEnd sets the final -600 afterwards.
        if (oldTop < newTop)
        {
            anim2 = new CustomTranslationAnimation(0, (oldTop - newTop), bHorizontal, true);
        }
        else
        {
            // Backward or equal move, for example old 600 and new 0: the final translation is set
            // now, and the animation runs from -600, the old visual position, back to 0.
            if (bHorizontal)
            {
                setTranslationX(-newTop);
            }
            else
            {
                setTranslationY(-newTop);
            }
            anim2 = new CustomTranslationAnimation(newTop - oldTop, 0, bHorizontal, false);
        }
        // Replaces the To value the constructor stored, so postEnd translates to newTop.
        anim2._offset2 = newTop;
        return anim2;
    }

    class CustomTranslationAnimation extends TranslateAnimation implements Animation.AnimationListener
    {
        boolean _horizontal;
        boolean _negative;
        int _offset2;

        public CustomTranslationAnimation(int From, int To, boolean bHorizontal, boolean bNegative)
        {
            // Absolute pixel deltas are placed only on the axis of the orientation; the other axis
            // stays 0.
            super(bHorizontal ? From : 0, bHorizontal ? To : 0, bHorizontal ? 0 : From, !bHorizontal ? To : 0);
            _horizontal = bHorizontal;
            _negative = bNegative;
            _offset2 = To;
        }

        Animation.AnimationListener _external;

        Callback postEnd = new Callback(this, "postEnd");

        @KeepName
        public void postEnd()
        {
            // setTranslationX and setTranslationY here belong to the enclosing CustomLayout, so
            // the layout itself receives the final offset.
            if (_horizontal)
            {
                setTranslationX(-_offset2);
            }
            else
            {
                setTranslationY(-_offset2);
            }
        }

        public void setAnimationListener(Animation.AnimationListener l)
        {
            // Registers itself so onAnimationEnd can run postEnd, and forwards to the stored
            // listener, which must not be null because every callback calls it unconditionally.
            super.setAnimationListener(this);
            _external = l;
        }

        @Override
        public void onAnimationEnd(Animation a)
        {
            // Let it finish animating before applying the final translation
            if (_negative)
            {
                // Only the forward case defers, since the backward case set its final translation
                // before starting.
                CallbackHandler.getInstance().run(postEnd);
            }

            _external.onAnimationEnd(a);
        }

        @Override
        public void onAnimationStart(Animation a)
        {
            _external.onAnimationStart(a);
        }

        @Override
        public void onAnimationRepeat(Animation a)
        {
            _external.onAnimationRepeat(a);
        }
    }
}

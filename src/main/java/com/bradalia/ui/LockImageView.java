/*
 * Renders a lock status as a filled circle whose colours and inner disc follow a State value.
 * setState picks the base colour, starts the lock, unlock or wait animator sets inflated in init,
 * or fixes the inner disc size for the settled states. onAnimationUpdate copies animated values
 * into alpha1, alpha2, arc1 and arcWait and repaints, and onDraw paints layers from those fields
 * according to the state. When a lock or unlock set ends, onAnimationEnd moves LOCKING on to LOCK
 * and UNLOCKING on to UNLOCK. init must run before any setState call, because several branches
 * start the animator sets it creates.
 */
package com.bradalia.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bradalia.app.R;
import com.bradalia.util.Anim;
import com.bradalia.util.Geom;
import com.bradalia.util.LogUtil;

@SuppressWarnings("unused")
public class LockImageView extends ImageView implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener
{
    private static final LogUtil LOG = LogUtil.getLogger(LockImageView.class);  

    /**
     * States the view can show; onDraw adds layers only for the pending, locking, unlocking, LOCK
     * and UNLOCK cases, while the rest show just the base colour.
     */
    public enum State
    {
        UNKNOWN,
        PENDING_UNLOCK,
        PENDING_LOCK,
        UNLOCK,
        LOCK,
        UNLOCKING,
        LOCKING,
        UNAVAILABLE,
        AVAILABLE,
        GUEST,
        LOCK_ICON
    }

    /**
     * Starts as UNKNOWN, but init moves it to AVAILABLE; setState, onDraw and onAnimationEnd all
     * branch on it.
     */
    State       state = State.UNKNOWN;
    AnimatorSet unlockAnim;
    AnimatorSet lockAnim;
    RectF       rect  = new RectF();
    Paint       paint = new Paint();
    /**
     * Inner disc size as a percentage of the circle's diameter; setState gives 0 for LOCK and 60
     * for UNLOCK, and an ARC1 animation changes it in between.
     */
    float       arc1;
    /**
     * Percentage of the diameter used for the wait disc drawn in the pending states.
     */
    float       arcWait;
    /**
     * Alphas, from 0 to 255, of the locked layer and the unlocked layer that LOCKING and UNLOCKING
     * draw one over the other, so animating them cross-fades the two colours.
     */
    int         alpha1    = 255;
    int         alpha2    = 0;
    /**
     * Locked and unlocked layer colours, read once in init.
     */
    int         bgColor1;
    int         bgColor2;
    /**
     * Colour of the base circle painted first on every draw; setState and onAnimationStart change
     * it.
     */
    int         bgColorBg;
    int         bgColorInner;
    ObjectAnimator fadeAnim;
    AnimatorSet    waitAnim;

    public LockImageView(Context ctx) {
        super(ctx);
        init();
    }

    public LockImageView(Context ctx, AttributeSet attrset) {
        super(ctx, attrset);
        init();

    }

    /**
     * Sets the wait disc size and repaints; onAnimationUpdate writes the same field directly when
     * an animator reports "arcWait".
     */
    void setArcWait(float val) {
        arcWait = val;
        invalidate();
    }

    /**
     * Property names that onAnimationUpdate matches to decide which field an animated value goes
     * into; PENDING is also the property name given to fadeAnim.
     */
    static final String       ARC1      = "arc1";
    static final String       BG1       = "bg1";
    static final String       BG2       = "bg2";
    static final String       PENDING   = "pending";  // property
    

    public void init() {
        // Each set gets this view as both target and listener, so its start and end reach
        // onAnimationStart and onAnimationEnd.
        unlockAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.action_unlock);
        unlockAnim.setTarget(this);
        unlockAnim.addListener(this);

        lockAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.action_lock);
        lockAnim.setTarget(this);
        lockAnim.addListener(this);
        
        waitAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.status_wait);
        waitAnim.setTarget(this);
        waitAnim.addListener(this);

        fadeAnim = Anim.getFade(255, 0, 500L, true);
        fadeAnim.setPropertyName(PENDING);
        fadeAnim.setTarget(this);
        fadeAnim.addListener(this);
        fadeAnim.addUpdateListener(this);

        // The three sets are passed with this view to Anim.applyAnimationUpdaterToSet, while
        // fadeAnim gets this view directly through addUpdateListener.
        Anim.applyAnimationUpdaterToSet(lockAnim, this);
        Anim.applyAnimationUpdaterToSet(unlockAnim, this);
        Anim.applyAnimationUpdaterToSet(waitAnim, this);

        bgColor1 = getContext().getResources().getColor(R.color.color_august_locked);
        bgColor2 = getContext().getResources().getColor(R.color.color_august_unlocked);

        // Runs only after every animator exists; AVAILABLE just sets the base colour and repaints,
        // so bgColorInner can be read afterwards.
        setState(State.AVAILABLE);
        bgColorInner = getContext().getResources().getColor(R.color.color_august_lock_inner);
        
        arc1 = 0.0f;

    }

    private Object _data = null;

    public void setData(Object data) {
        _data = data;
    }

    public State getState() {
        return state;
    }

    public void setState(State newstate) {
        
        
        // A null or unchanged state is ignored, so repeated calls never restart an animation.
        if (newstate == state || newstate == null)
            return;
        
        State oldstate = state;
        // Leaving a pending state restores both layer alphas to fully opaque before the new state
        // is applied.
        if (state == State.PENDING_LOCK || state == State.PENDING_UNLOCK) {
            alpha2 = 255;
            alpha1 = 255;
        }
        
        // The field changes before the switch, so any end callback triggered by the waitAnim.end()
        // calls below sees LOCK or UNLOCK and falls to the default branch of onAnimationEnd.
        state = newstate;

        switch (state) {
        case AVAILABLE:
        case LOCK_ICON:
        case UNAVAILABLE:
            
            switch (state) {
            case AVAILABLE:
                bgColorBg = getContext().getResources().getColor(R.color.color_august_available);
                break;
            case LOCK_ICON:
            	bgColorBg = getContext().getResources().getColor(R.color.color_august_lock_icon);
            	break;
            default:
                bgColorBg = getContext().getResources().getColor(R.color.color_august_unavailable);
            }
            invalidate();

            break;
        case PENDING_LOCK:
        case PENDING_UNLOCK:
            waitAnim.start();   // leave alpha, arc as-is
            break;
        case LOCKING:
            // Asking to lock a view that is already locked keeps LOCK and starts no animation;
            // UNLOCKING mirrors this with UNLOCK.
            if (oldstate == State.LOCK) {
                state = State.LOCK;
                break;
            }
            lockAnim.start();
            break;
        case UNLOCKING:
            if (oldstate == State.UNLOCK) {
                state = State.UNLOCK;
                break;
            }
            unlockAnim.start();
            break;

        // Settled states stop the wait animation and size the inner disc. An arc1 of 0 hides it
        // for LOCK, while 60 for UNLOCK gives a 120 px disc on a 200 px circle.
        case LOCK:
            waitAnim.end();
            bgColorBg = getContext().getResources().getColor(R.color.color_august_locked);
            arc1 = 0;
            invalidate();
            break;

        case UNLOCK:
            waitAnim.end();
            bgColorBg = getContext().getResources().getColor(R.color.color_august_unlocked);
            arc1 = 60;
            invalidate();
            break;

        case GUEST:
            bgColorBg = getContext().getResources().getColor(R.color.color_august_guest);
            invalidate();
            break;

        case UNKNOWN:
            bgColorBg = getContext().getResources().getColor(R.color.color_august_unavailable);
            invalidate();
            break;
        }

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        // Values are dispatched by property name; updates from any other animator type still reach
        // the repaint below.
        if (animation instanceof ObjectAnimator) {
            ObjectAnimator oanim = (ObjectAnimator) animation;
            String propname = oanim.getPropertyName();
            // BG1, BG2, PENDING and "arcWait" values must be Integers and ARC1 values Floats, or
            // the casts throw ClassCastException; BG2 and PENDING both write alpha2.
            if (propname.equals(BG1)) {
                alpha1 = (Integer) oanim.getAnimatedValue();
            }
            else if (propname.equals (BG2)) {
                alpha2 = (Integer) oanim.getAnimatedValue();
            }
            else if (propname.equals (ARC1)) {
                arc1 = (Float) oanim.getAnimatedValue();
            }
            else if (propname.equals (PENDING)) {

                alpha2 = ((Integer) oanim.getAnimatedValue());
            }
            else if (propname.equals("arcWait")) {
                arcWait = (int) ((Integer)(int)(Integer)oanim.getAnimatedValue());
            }
        }

        invalidate();

    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Only the lock and unlock sets switch the base colour to the lock background as they
        // begin; the wait set and fadeAnim leave it alone.
        if (animation == lockAnim || animation == unlockAnim) {
            bgColorBg = getContext().getResources().getColor(R.color.color_august_lock_bg);
        }
    }


    @Override
    public void onAnimationEnd(Animator animation) {
        // A finished LOCKING or UNLOCKING run settles into LOCK or UNLOCK. The state is first set
        // to UNAVAILABLE, so setState sees UNAVAILABLE rather than the animating state as the old
        // state.
        switch (state) {
        case LOCKING:
            state = State.UNAVAILABLE;
            setState(State.LOCK);
            break;
        case UNLOCKING:
            state = State.UNAVAILABLE;
            setState(State.UNLOCK);
            break;
        // Ends reached in any other state change nothing, including the wait set ending after LOCK
        // or UNLOCK has been set.
        default:
                
        }
    }

    @Override
    public void onAnimationCancel(Animator arg0) {

    }

    @Override
    public void onAnimationRepeat(Animator arg0) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        RectF rectInner = new RectF();
        RectF rectWait = new RectF();
        
        Drawable d = getBackground();
        if (d instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) d;
            cd.getColor();
            
        }

        // The circle is a square whose side is the smaller measured dimension, placed at the
        // origin and then passed to Geom.centerRectInView with both flags true.
        int diameter = Math.min(getMeasuredHeight(), getMeasuredWidth());
        rect.top = 0;
        rect.left = 0;
        rect.bottom = diameter;
        rect.right = diameter;
        Geom.centerRectInView(this, rect, true, true);

        // The inner and wait discs share the circle's centre. For example, a diameter of 200 and
        // an arc1 of 60 give an innerArc of 120 and an l of 60, so rectInner spans 60 px on each
        // side of the centre.
        int innerArc = (int) (((float) diameter) * arc1 / 100.0f);
        int offset = diameter / 2;
        int l = innerArc / 2;
        rectInner.top = rect.centerY() - l;
        rectInner.left = rect.centerX() - l;
        rectInner.bottom = rect.centerY() + l;
        rectInner.right = rect.centerX() + l;
        
        int innerWait = (int) (((float) diameter) * arcWait / 100.0f);
        offset = diameter / 2;
        l = innerWait / 2;
        rectWait.top = rect.centerY() - l;
        rectWait.left = rect.centerX() - l;
        rectWait.bottom = rect.centerY() + l;
        rectWait.right = rect.centerX() + l;
        
        // setColor also replaces the paint's alpha, so an alpha only takes effect when it is set
        // after the colour.
        paint.setAntiAlias(true);            
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAlpha(255);
        paint.setColor(bgColorBg);
        canvas.drawArc(rect, 0, 360, true, paint);

        switch (state)
        {
            // Pending states cover the base with opaque white, then draw the wait disc, sized by
            // arcWait, in the unavailable colour.
            case PENDING_LOCK: {
                paint.setColor(Color.WHITE);
                paint.setAlpha(255);
                canvas.drawArc(rect, 0, 360, true, paint);
                paint.setAlpha(0);
                paint.setColor(getContext().getResources().getColor(R.color.color_august_unavailable));
                canvas.drawArc(rectWait, 0, 360, true, paint);
                break;
            }           
            case PENDING_UNLOCK: {
                paint.setColor(Color.WHITE);
                paint.setAlpha(255);
                canvas.drawArc(rect, 0, 360, true, paint);
                paint.setAlpha(0);
                paint.setColor(getContext().getResources().getColor(R.color.color_august_unavailable));
                canvas.drawArc(rectWait, 0, 360, true, paint);
                break;
            }
            // The locked layer is drawn at alpha1, then the unlocked layer at alpha2 on top, then
            // the inner disc at full opacity sized by arc1, so the animated values drive both the
            // cross-fade and the disc size.
            case LOCKING:
            case UNLOCKING: {
                paint.setColor(bgColor1);
                paint.setAlpha(alpha1);
                canvas.drawArc(rect, 0, 360, true, paint);
                paint.setColor(bgColor2);
                paint.setAlpha(alpha2);
                canvas.drawArc(rect, 0, 360, true, paint);
                paint.setColor(bgColorInner);
                paint.setAlpha(255);
                canvas.drawArc(rectInner, 0, 360, true, paint);
                break;
            }
            case LOCK: {
                paint.setColor(bgColor1);
                if (state == State.PENDING_UNLOCK) {
                    paint.setAlpha(alpha2);
                    paint.setColor(getContext().getResources().getColor(R.color.color_august_unavailable));                    
                }
                canvas.drawArc(rect, 0, 360, true, paint);
                
                break;
            }
            case UNLOCK: {
                paint.setColor(bgColor2);
                if (state == State.PENDING_LOCK) {
                    paint.setAlpha(alpha2);
                    paint.setColor(getContext().getResources().getColor(R.color.color_august_unavailable));                    
                }
                canvas.drawArc(rect, 0, 360, true, paint);
                
                // UNLOCK adds the inner disc; the arc1 of 60 set by setState makes it 60 percent
                // of the diameter.
                if (state == State.UNLOCK) {
                    paint.setColor(bgColorInner);
                    paint.setAlpha(255);
                    canvas.drawArc(rectInner, 0, 360, true, paint);
                }
                
                break;
            }
            case UNAVAILABLE:
            case AVAILABLE:
            case GUEST:
            case LOCK_ICON:
            case UNKNOWN:

            };
        // Leaves the shared paint fully opaque after the last layer.
        paint.setAlpha(255);
    }



 
}

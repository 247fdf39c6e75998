package com.bradalia.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;

/**
 * <p>Anim class.</p>
 *
 */
public class Anim {
	/** Constant <code>DEFAULT_TIME=1000</code> */
	public static final long DEFAULT_TIME = 1000;
	/** Constant <code>SHORT_TIME=300</code> */
	public static final long SHORT_TIME = 300;
	
	/* Helper functions */
	
    /**
     * <p>applyAnimationUpdaterToSet.</p>
     *
     * @param aSet a {@link android.animation.AnimatorSet} object.
     * @param updater a {@link android.animation.ValueAnimator.AnimatorUpdateListener} object.
     */
    public static void applyAnimationUpdaterToSet(AnimatorSet aSet, ValueAnimator.AnimatorUpdateListener updater)
    {
        // Walks nested sets recursively. The listener goes on every ValueAnimator at any depth
        // (ObjectAnimator included), and other Animator types are skipped. Calling this twice adds
        // the listener twice.
        for (Animator anim : aSet.getChildAnimations()) {
            if (anim instanceof ValueAnimator) {
            	((ValueAnimator)anim).addUpdateListener(updater);
            } else if (anim instanceof AnimatorSet) {
            	applyAnimationUpdaterToSet((AnimatorSet) anim, updater);
            }
        }
    }
	
    /**
     * <p>applyDurationToSet.</p>
     *
     * @param aSet a {@link android.animation.AnimatorSet} object.
     * @param duration a int.
     */
    public static void applyDurationToSet(AnimatorSet aSet, int duration) {
		// Only leaf ValueAnimators get the duration. Nested sets are recursed into but are not
		// given a duration of their own.
		for (Animator anim : aSet.getChildAnimations()) {
			if (anim instanceof ValueAnimator) 
				anim.setDuration(duration);
			else if (anim instanceof AnimatorSet)
				Anim.applyDurationToSet((AnimatorSet) anim, duration);
		}
	}
	/**
	 * <p>inheritDuration.</p>
	 *
	 * @param animSet a {@link android.animation.AnimatorSet} object.
	 */
	public static void inheritDuration(AnimatorSet animSet) {
		// A nested set reporting -1 has no duration set and is left alone. Otherwise its duration
		// is re-applied, which AnimatorSet pushes down to its children, and then the recursion
		// repeats this below. As a result, a direct child set's duration overrides any durations
		// set deeper in its subtree. The top-level set itself is not touched.
		for (Animator anim : animSet.getChildAnimations()) {
			if (anim instanceof AnimatorSet) {
				if (((AnimatorSet)anim).getDuration() != -1)
					((AnimatorSet)anim).setDuration(((AnimatorSet)anim).getDuration());
				inheritDuration((AnimatorSet)anim);
			}
		}
	}

	/**
	 * <p>getFadeIn.</p>
	 *
	 * @return a {@link android.view.animation.Animation} object.
	 */
	public static Animation getFadeIn() {
		// Fades alpha from 0 to 1 over 1000 ms, decelerating.
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(1000);

		return fadeIn;
	}
	
	/**
	 * <p>getFadeIn.</p>
	 *
	 * @param dur a long.
	 * @return a {@link android.view.animation.Animation} object.
	 */
	public static Animation getFadeIn(long dur) {
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(dur);
		
		return fadeIn;
	}
	
	/**
	 * <p>getFadeOut.</p>
	 *
	 * @return a {@link android.view.animation.Animation} object.
	 */
	public static Animation getFadeOut() {
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(1000);
		// The 1000 ms offset starts the fade-out only after a 1000 ms fade-in, so getFadeInOut
		// runs 2000 ms in total.
		fadeOut.setStartOffset(1000);
		
		return fadeOut;
	}
	
	/**
	 * <p>getFadeInOut.</p>
	 *
	 * @return a {@link android.view.animation.AnimationSet} object.
	 */
	public static AnimationSet getFadeInOut() {
		// false lets each child keep its own interpolator, decelerating in and accelerating out.
		AnimationSet fadeInOut = new AnimationSet(false);
		fadeInOut.addAnimation(getFadeIn());
		fadeInOut.addAnimation(getFadeOut());
		
		return fadeInOut;
	}
	
	/**
	 * <p>getFade.</p>
	 *
	 * @param initialAlpha a int.
	 * @param finalAlpha a int.
	 * @param duration a long.
	 * @param cycle a boolean.
	 * @return a {@link android.animation.ObjectAnimator} object.
	 */
	public static ObjectAnimator getFade(int initialAlpha, int finalAlpha, long duration, boolean cycle) {
		// No target or property is set, so the caller must supply both before starting. With cycle
		// set, the fade reverses forever and has to be cancelled.
		ObjectAnimator fade = new ObjectAnimator();
		fade.setDuration(duration);
		fade.setIntValues(initialAlpha, finalAlpha);
		if (cycle) {
			fade.setRepeatCount(ObjectAnimator.INFINITE);
			fade.setRepeatMode(ValueAnimator.REVERSE);
		}
		
		return fade;
	}
	
	/**
	 * <p>getJiggle.</p>
	 *
	 * @param startAngle a float.
	 * @param endAngle a float.
	 * @param duration a long.
	 * @return a {@link android.view.animation.Animation} object.
	 */
	public static Animation getJiggle(float startAngle, float endAngle, long duration) {
		// Pivots at the view's centre, half its width and half its height. The rotation repeats
		// back and forth forever until cancelled.
		RotateAnimation jiggle = new RotateAnimation(startAngle, endAngle, 
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		jiggle.setInterpolator(new AccelerateInterpolator());
		jiggle.setDuration(duration);
		jiggle.setStartOffset(0);
		jiggle.setRepeatCount(Animation.INFINITE);
		jiggle.setRepeatMode(Animation.REVERSE);
		
		return jiggle;
	}
}

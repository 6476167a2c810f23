/*
 * Shows an integer through a format string and can count from the previous value to a new one with
 * a ValueAnimator. applyValue records the new value first, then either formats it directly or
 * animates from the old value, formatting the rounded animated integer on each frame. Duration,
 * format and interpolator are read when an animation starts, so setting them affects only later
 * animations.
 */
package com.qualadex.vkontakte.ui;

import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

public class CountingTextView extends AppCompatTextView {
	
	private int value = 0;
	private int duration = 1200;
	private TimeInterpolator interpolator;
	private String format = "%d";
	private ValueAnimator animator;

	public CountingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			setText(getText());
		}
		initInterpolator(attrs, 0);
	}
	
	private void animateValue(Integer start, Integer end) {
		ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.setInterpolator(getInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator updatedAnimator) {
				setText(String.format(getFormat(), updatedAnimator.getAnimatedValue()));
			}
		});
		// Rounds the linear blend of start and end, e.g. 0 to 10 at fraction 0.25 gives 2.5, which
		// rounds to 3.
		valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
			@Override
			public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
				return Math.round(startValue + (endValue - startValue) * fraction);
			}
		});
        valueAnimator.setDuration(getDuration());
		
		// Cancelling the earlier animator stops its update listener from overwriting the text with
		// values from the old run.
		if (animator != null) 
			animator.cancel();
		animator = valueAnimator;
		valueAnimator.start();
	}
	
	private void initInterpolator(AttributeSet attrs, int defStyleAttr) {
        interpolator = new AccelerateDecelerateInterpolator();
    }
	
	public int getDuration() {
        return duration;
    }
	
	public String getFormat() {
        return format;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }
	
	public void applyValue(int newValue, boolean anim) {
		// value is stored before animating, so a later call animates from this target even if the
		// current animation has not reached it yet.
		int prevValue = value;
		value = newValue;
		if (anim) 
			animateValue(prevValue, value);
		else
			setText(String.format(getFormat(), value));
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }
	
	public void setValue(int newValue) {
		applyValue(newValue, true);
	}
}

/*
 * Frame layout that forces equal width and height from whichever measure specs are bounded, and
 * measures normally when both specs are exact or both are unconstrained.
 */
package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout {

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// dimensions already set
		if ((widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)
			|| (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// set UNSPECIFIED value to -1
		if (widthMode != MeasureSpec.AT_MOST && widthMode != MeasureSpec.EXACTLY)
			width = -1;
		if (heightMode != MeasureSpec.AT_MOST && heightMode != MeasureSpec.EXACTLY)
			height = -1;
		// Two bounded sizes give the smaller, e.g. width at most 400 and height exactly 300 give a
		// 300 square; an unconstrained width takes the height, and an unconstrained height keeps
		// the width.
		if (width > -1 && height > -1)
			width = Math.min(height, width);
		else if (width <= -1)
			width = height;

		int spec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		super.onMeasure(spec, spec);
	}
}

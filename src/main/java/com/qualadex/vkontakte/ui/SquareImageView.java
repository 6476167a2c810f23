/*
 * Image view measured as a square: the side is the smaller of the measured width and height, or
 * the measured width alone when the height is unconstrained, e.g. 300 by 200 becomes 200 by 200.
 */
package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			w = getMeasuredWidth();
		else
			w = Math.min(getMeasuredWidth(), getMeasuredHeight());
		
		setMeasuredDimension(w, w);
	}
}

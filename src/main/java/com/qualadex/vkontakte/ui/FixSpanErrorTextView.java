/*
 * Text view that recovers from an exception thrown while measuring by replacing its text with the
 * plain string, which drops all spans, and measuring again; a second failure propagates.
 */
package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FixSpanErrorTextView extends AppCompatTextView {
	
	public FixSpanErrorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception e) {
			// retry with plain text without spans
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

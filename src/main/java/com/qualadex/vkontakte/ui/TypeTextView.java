/*
 * Text view that types a text one character every 100 ms and starts over after the full text,
 * looping while attached. animateText sets the text and the animating flag; the attach and detach
 * hooks stop the loop off-window and resume it from the saved charIndex when the view returns.
 */
package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TypeTextView extends AppCompatTextView {
	
	private CharSequence text;
	private int charIndex;
	private long charDelay = 100L;
	private Handler handler = new Handler();
	private boolean animating;

	public TypeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing before posting keeps at most one pending step, so reattaching never doubles the
		// typing speed.
		handler.removeCallbacks(typeRunnable);
		if (animating)
			handler.postDelayed(typeRunnable, charDelay);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(typeRunnable);
		super.onDetachedFromWindow();
	}

	public void animateText(CharSequence text, boolean anim) {
		handler.removeCallbacks(typeRunnable);
		animating = anim;
		if (anim) {
			this.text = text;
			charIndex = 0;
			setText("");
			handler.postDelayed(typeRunnable, charDelay);
		} else {
			setText(text);
		}
	}
	
	// types the text repeatedly, restarting after the last character
	private Runnable typeRunnable = new Runnable() {
		
		@Override
		public void run() {
			setText(text.subSequence(0, charIndex++));
			if (charIndex > text.length())
				charIndex = 0;
			handler.postDelayed(this, charDelay);
		}
	};
}

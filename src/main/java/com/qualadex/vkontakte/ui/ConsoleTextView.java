/*
 * Types a text into the view one character every 20 ms, then shows a spinning cursor after the
 * full text, advancing it every 150 ms. animateText cancels any pending steps and either starts
 * typeRunnable from the length of the prefix shared with the previous text, or shows the text at
 * once and sets stopped, which ends the loops. Both runnables share text and charIndex.
 */
package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ConsoleTextView extends AppCompatTextView {
	
	private CharSequence text;
	private int charIndex;
	private long charDelay = 20L;
	private Handler handler = new Handler();
	private boolean stopped;

	public ConsoleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void animateText(CharSequence text, boolean anim) {
		charIndex = 0;
		handler.removeCallbacks(typeRunnable);
		handler.removeCallbacks(cursorRunnable);
		if (anim) {
			// skip the prefix shared with the previous text
			if (this.text != null)
				while (charIndex < this.text.length() && charIndex < text.length()
					   && this.text.charAt(charIndex) == text.charAt(charIndex)) {
					charIndex++;
				}
			this.text = text;
			setText("");
			stopped = false;
			handler.postDelayed(typeRunnable, charDelay);
		} else {
			stopped = true;
			setText(text);
		}
	}
	
	private Runnable typeRunnable = new Runnable() {
		
		@Override
		public void run() {
			// charIndex is the shown length before the increment, so a 3-character text shows 0,
			// 1, 2 and 3 characters, and the step after the last one hands over to the cursor.
			setText(text.subSequence(0, charIndex++));
			if (charIndex > text.length()) {
				handler.postDelayed(cursorRunnable, charDelay);
			} else if (!stopped)
				handler.postDelayed(typeRunnable, charDelay);
		}
	};
	
	// spinning cursor shown after the text is fully typed
	private Runnable cursorRunnable = new Runnable() {
		
		@Override
		public void run() {
			String[] cursors = new String[] {"|", "/", "-", "\\"};
			// charIndex keeps counting from past the text length, so it serves as the frame
			// counter for the four cursor characters.
			setText(text + " " + cursors[charIndex % 4]);
			charIndex++;
			if (!stopped)
				handler.postDelayed(cursorRunnable, 150);
		}
	};
}

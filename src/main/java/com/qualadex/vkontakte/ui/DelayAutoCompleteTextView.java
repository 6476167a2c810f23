/*
 * Auto-complete field that delays filtering until input has paused for 750 ms and offers
 * suggestions for any input length, including empty. performFiltering only queues a message on the
 * main-thread handler, which later runs the superclass filtering with the queued text.
 */
package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {
	
	public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private final Handler filterHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			DelayAutoCompleteTextView.super.performFiltering((CharSequence) message.obj, message.arg1);
		}
	};

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// On gaining focus with an adapter set, the current text is filtered and the drop-down
		// opened even before any typing.
		if ((focused) && (getAdapter() != null)) {
			performFiltering(getText(), 0);
			showDropDown();
		}
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// debounce: filter only after typing pauses
		filterHandler.removeMessages(100);
		Handler handler = filterHandler;
		// obtainMessage(what, obj) leaves arg1 at 0, so the handler passes 0 as the key code.
		handler.sendMessageDelayed(handler.obtainMessage(100, text), 750L);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}
}

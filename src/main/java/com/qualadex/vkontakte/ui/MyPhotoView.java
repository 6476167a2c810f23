/*
 * Photo view that asks its attacher to recompute the image display after every layout pass and
 * every size change, so the zoomable image follows the view bounds. Both hooks skip the update
 * while getAttacher() returns null.
 */
package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

public class MyPhotoView extends PhotoView {

	public MyPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void updateAttacher() {
		PhotoViewAttacher attacher = getAttacher();
		if (attacher != null)
			attacher.update();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateAttacher();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateAttacher();
	}
}

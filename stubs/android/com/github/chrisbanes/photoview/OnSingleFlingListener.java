// Stand-in for PhotoView 2.x's OnSingleFlingListener (com.github.chrisbanes:PhotoView, which no
// registry here serves): told of a one-finger fling while the photo isn't zoomed in.
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}

// Stand-in for PhotoView 2.x's OnPhotoTapListener (com.github.chrisbanes:PhotoView, which no
// registry here serves): told of a tap on the shown photo.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /** x and y are the tap's place within the shown photo, from 0 to 1. */
    void onPhotoTap(ImageView view, float x, float y);
}

/*
 * Passes each value from a ValueAnimator to the drawer toggle's onDrawerSlide with no drawer view,
 * animating the toolbar icon; the animator must produce Float values or the cast fails.
 */
package com.qualadex.vkontakte.activities;

import android.animation.ValueAnimator;

class DrawerAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    final MainActivity mainActivity;

    DrawerAnimationUpdater(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        mainActivity.drawerToggle.onDrawerSlide(null, value);
    }
}

/*
 * Animator listener that ties a toggle animation to MainActivity's bottom bar. For a show
 * animation the bar is shown after the animation ends; for a hide animation the bar is hidden as
 * soon as it starts. The direction is fixed when the listener is built, so each listener serves
 * only one direction.
 */
package com.qualadex.vkontakte.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ToggleAnimatorListener extends AnimatorListenerAdapter {
    final MainActivity mainActivity;
    final boolean showing;

    ToggleAnimatorListener(MainActivity mainActivity, boolean show) {
        this.mainActivity = mainActivity;
        this.showing = show;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (showing)
            mainActivity.animateBottomBar(true);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        if (!showing)
            mainActivity.animateBottomBar(false);
    }
}

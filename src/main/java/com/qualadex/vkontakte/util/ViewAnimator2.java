/*
 * Fades views in or out with a short AlphaAnimation and sets the final visibility right away. Each
 * operation has a one-argument form that animates, a two-argument form that chooses whether to
 * animate, and a three-argument form whose last flag picks 300 ms when true and 150 ms when false.
 * Null views are ignored.
 */
package com.qualadex.vkontakte.util;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class ViewAnimator2 {

    public static void hide(View view) {
        hide(view, true);
    }

    public static void hide(View view, boolean animation) {
        hideAnimated(view, animation, true);
    }

    /**
     * With animation on, a view that is already GONE is left alone, while an INVISIBLE or VISIBLE
     * one is faded to GONE. Without animation, the visibility is set unconditionally.
     */
    public static void hideAnimated(View view, boolean animation, boolean regular) {
        if (view == null)
            return;
        if (animation) {
            if (view.getVisibility() == View.GONE) {
                return;
            }
            AlphaAnimation animation1 = new AlphaAnimation(1.0F, 0.0F);
            animation1.setDuration(regular ? 300L : 150L);
            animation1.setInterpolator(SmoothInterpolator.getInstance());
            // clearAnimation stops any fade still running, so two animations do not overlap on the
            // view.
            view.clearAnimation();
            view.startAnimation(animation1);
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public static void hideInvisible(View view) {
        hideInvisible(view, true);
    }

    public static void hideInvisible(View view, boolean animation) {
        hideInvisibleAnimated(view, animation, true);
    }

    /**
     * INVISIBLE, unlike GONE, keeps the view's space in the layout.
     */
    public static void hideInvisibleAnimated(View view, boolean animation, boolean timed) {
        if (view == null)
            return;
        if (animation) {
            if (view.getVisibility() == View.INVISIBLE) {
                return;
            }
            AlphaAnimation animation1 = new AlphaAnimation(1.0F, 0.0F);
            animation1.setDuration(timed ? 300L : 150L);
            animation1.setInterpolator(SmoothInterpolator.getInstance());
            view.clearAnimation();
            view.startAnimation(animation1);
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void show(View view) {
        show(view, true);
    }

    public static void show(View view, boolean animation) {
        showAnimated(view, animation, true);
    }

    /**
     * Example: showAnimated(v, true, false) on a GONE view runs a 150 ms fade from 0 to 1; on a
     * view that is already VISIBLE it returns without touching it.
     */
    public static void showAnimated(View view, boolean animation, boolean timed) {
        if (view == null)
            return;
        if (animation) {
            if (view.getVisibility() == View.VISIBLE) {
                return;
            }
            AlphaAnimation animation1 = new AlphaAnimation(0.0F, 1.0F);
            animation1.setDuration(timed ? 300L : 150L);
            animation1.setInterpolator(SmoothInterpolator.getInstance());
            view.clearAnimation();
            view.startAnimation(animation1);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

}

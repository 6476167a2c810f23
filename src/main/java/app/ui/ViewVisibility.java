/*
 * Shows or hides views, with an optional alpha fade. Each method sets a view to GONE, INVISIBLE or
 * VISIBLE, either at once or after starting a fade of 300 ms (long) or 150 ms (short) with
 * SmoothStepInterpolator. The two-argument forms always use the long duration. Null views are
 * ignored.
 */
package app.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class ViewVisibility {

    public static void setGoneWithAnimation(View view, boolean animate) {
        setGoneAnimated(view, animate, true);
    }

    public static void setGoneAnimated(View view, boolean animate, boolean longAnimation) {
        if (view == null) {
            return;
        }

        if (animate) {
            // The fade runs only when the visibility actually changes, so repeated calls on a view
            // that is already gone do not restart it.
            if (view.getVisibility() != View.GONE) {
                AlphaAnimation fade = new AlphaAnimation(1, 0);
                fade.setDuration(longAnimation ? 300 : 150);
                fade.setInterpolator(SmoothStepInterpolator.getInstance());
                // Cancels any fade still running from an earlier call before the new one starts.
                view.clearAnimation();
                view.startAnimation(fade);
                // Visibility is set right after the fade starts, not when it ends, so
                // getVisibility reports the new state at once.
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public static void setInvisibleWithAnimation(View view, boolean animate) {
        setInvisibleAnimated(view, animate, true);
    }

    public static void setInvisibleAnimated(View view, boolean animate, boolean longAnimation) {
        if (view == null) {
            return;
        }

        if (animate) {
            if (view.getVisibility() != View.INVISIBLE) {
                AlphaAnimation fade = new AlphaAnimation(1, 0);
                fade.setDuration(longAnimation ? 300 : 150);
                fade.setInterpolator(SmoothStepInterpolator.getInstance());
                view.clearAnimation();
                view.startAnimation(fade);
                view.setVisibility(View.INVISIBLE);
            }
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void setVisibleWithAnimation(View view, boolean animate) {
        setVisibleAnimated(view, animate, true);
    }

    public static void setVisibleAnimated(View view, boolean animate, boolean longAnimation) {
        if (view == null) {
            return;
        }

        if (animate) {
            if (view.getVisibility() != View.VISIBLE) {
                // Showing fades alpha from 0 to 1, the reverse of the hide methods.
                AlphaAnimation fade = new AlphaAnimation(0, 1);
                fade.setDuration(longAnimation ? 300 : 150);
                fade.setInterpolator(SmoothStepInterpolator.getInstance());
                view.clearAnimation();
                view.startAnimation(fade);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One-argument shorthands that always animate with the 300 ms duration.
     */
    public static void setGone(View view) {
        setGoneWithAnimation(view, true);
    }

    public static void setInvisible(View view) {
        setInvisibleWithAnimation(view, true);
    }

    public static void setVisible(View view) {
        setVisibleWithAnimation(view, true);
    }
}

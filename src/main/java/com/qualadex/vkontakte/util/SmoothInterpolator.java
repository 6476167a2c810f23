/*
 * Eases from 0 to 1 with f(t) = 6t²−8t³+3t⁴, whose slope 12t(1−t)² is zero at both ends and
 * greatest at t = 1/3; f(0.5) is 0.6875.
 */
package com.qualadex.vkontakte.util;

import android.view.animation.Interpolator;

public class SmoothInterpolator implements Interpolator {

    private static final SmoothInterpolator INSTANCE = new SmoothInterpolator();

    public static SmoothInterpolator getInstance() {
        return INSTANCE;
    }

    @Override
    public float getInterpolation(float input) {
        double output = 6 * Math.pow(input, 2) - 8 * Math.pow(input, 3) + 3 * Math.pow(input, 4);
        return (float) output;
    }
}

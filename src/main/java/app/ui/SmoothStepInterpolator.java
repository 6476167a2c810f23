/*
 * Eases from 0 to 1 with f(t) = 6t²−8t³+3t⁴, whose slope 12t(1−t)² is zero at both ends and
 * greatest at t = 1/3; f(0.5) is 0.6875.
 */
package app.ui;

import android.view.animation.Interpolator;

public class SmoothStepInterpolator implements Interpolator {

    private static final SmoothStepInterpolator INSTANCE = new SmoothStepInterpolator();

    public static SmoothStepInterpolator getInstance() {
        return INSTANCE;
    }

    @Override
    public float getInterpolation(float input) {
        double output = 6 * Math.pow(input, 2) - 8 * Math.pow(input, 3) + 3 * Math.pow(input, 4);
        return (float) output;
    }
}

/*
 * Holds a named curve as parallel key and value arrays with room for ten pairs, and evaluates it
 * through a Function. Only the first count pairs are treated as filled, both by toString and by
 * any subclass using the protected arrays.
 */
package math.curve;

import java.text.DecimalFormat;

public abstract class SampledCurve {

    private String name;
    /**
     * keys[i] and values[i] form one pair; both arrays must keep the same length.
     */
    protected int[] keys = new int[10];
    protected float[] values = new float[10];
    private int count;
    protected Function function;

    public SampledCurve() {
    }

    protected int getCount() {
        return count;
    }

    protected void setCount(int count) {
        this.count = count;
    }

    public String toString() {
        String t =  name;
        DecimalFormat myFormatter = new DecimalFormat("##.##");

        // Stops at count, not at the array length, so unused slots are never printed.
        for (int i = 0; i < count; i++) {
            t += "["+keys[i]+" , "+ myFormatter.format(values[i])+"] ";
        }
        return t;
    }

    public float evaluate(float d) {
        // Always asks the function for index 0 and narrows the double result to float.
        return (float) function.evaluate(d, 0);
    }

}

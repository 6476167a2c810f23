/*
 * Holds a named curve as a list of integer-position samples and evaluates it through a nested
 * Evaluator. toString lists the samples in list order, and evaluate hands work to the evaluator.
 */
package math.curve;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class Curve {
    private String name;
    public int count =  0;
    private int degree = 0;
    protected Evaluator function;
    private String suffix = null;

    ArrayList<Sample> samples = new ArrayList<Sample>();

    public String toString() {
        String t =  name;
        // Prints at most two fraction digits, so a value of 3.14159 shows as 3.14.
        DecimalFormat myFormatter = new DecimalFormat("##.##");
        for (Sample s:samples) {
            t += "["+s.position+" , "+ myFormatter.format(s.value)+"] ";
        }
        return t;
    }

    public float evaluate(float d) {
        // Takes the evaluator's double result and narrows it to float.
        return (float)function.evaluate(d);
    }

    static class Sample {
        int position;
        float value;
    }
    static class Evaluator {
        public double evaluate(float d) {
            throw new NullPointerException();
        }
    }
}

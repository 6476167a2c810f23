/*
 * Declares the abstract operations of a function of one parameter t: getting a single value by
 * index, and filling caller-supplied arrays with the gradient, values or derivatives.
 */
package math.curve;

public abstract class Function {
 
    public abstract double evaluate(double t, int index);
 
    public abstract void fillGradient(double t, double[] out);
 
    public abstract void fillValues(double t, float[] out);
 
    public abstract void fillDerivatives(double t, double[] out);
}

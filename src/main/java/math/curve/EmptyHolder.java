/*
 * Declares an empty class that has no fields, methods or constructors.
 */
package math.curve;

public class EmptyHolder {
 
}

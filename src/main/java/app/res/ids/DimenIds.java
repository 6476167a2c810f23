/*
 * Groups two fixed integer constants under one final class for shared lookup.
 */
package app.res.ids;

public final class DimenIds {
    public static final int firstDimen = 2131165277;
    public static final int secondDimen = 2131165278;
}

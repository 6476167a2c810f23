/*
 * Groups three fixed integer constants under one final class for shared lookup.
 */
package app.res.ids;

public final class AttrIds {
    public static final int firstAttr = 2130968620;
    public static final int secondAttr = 2130969128;
    public static final int thirdAttr = 2130969335;
}

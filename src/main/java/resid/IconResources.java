/*
 * Holds one fixed integer resource id for use elsewhere.
 */
package resid;

public final class IconResources {
  public static final int resourceId = 2131230804;
}

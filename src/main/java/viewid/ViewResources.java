/*
 * Holds one fixed integer view id for use elsewhere.
 */
package viewid;

public final class ViewResources {
  public static final int resourceId = 2131362520;
}

/*
 * Reports epoch milliseconds, which jump whenever the device time is changed.
 */
package clock;

public class WallClock implements Clock {

  @Override
  public long now() {
    return System.currentTimeMillis();
  }
}

/*
 * Package-private factory methods that return a new WallClock or ElapsedClock on every call; the
 * two factory classes wrap them for injection.
 */
package clock;

/**
 * Creates clocks.
 */
public abstract class Clocks {
  /**
   * Returns a clock that returns the time of the wall clock, including changes to it.
   */
  static Clock wallClock() {
    return new WallClock();
  }

  /**
   * Returns a clock that tells the time since boot time; this time is monotonic.
   */
  static Clock elapsedClock() {
    return new ElapsedClock();
  }
}

package clock;

/**
 * Source of the current time in milliseconds.
 */
public interface Clock {

  /**
   * Returns the current time in milliseconds.
   */
  long now();
}

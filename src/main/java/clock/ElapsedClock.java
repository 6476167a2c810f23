/*
 * Reports milliseconds since boot, including deep sleep, and is unaffected by wall-clock changes.
 */
package clock;

import android.os.SystemClock;

public class ElapsedClock implements Clock {

  @Override
  public long now() {
    return SystemClock.elapsedRealtime();
  }
}

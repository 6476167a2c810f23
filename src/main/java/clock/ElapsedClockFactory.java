/*
 * Supplies the elapsed-time clock through b_2: both get() and provideElapsedClock create a new
 * clock via Clocks and pass it through d_2.c with a non-null message.
 */
package clock;

import y1.b_2;
import y1.d_2;

public final class ElapsedClockFactory implements b_2<Clock> {
  @Override
  public Clock get() {
    return provideElapsedClock();
  }

  public static ElapsedClockFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Clock provideElapsedClock() {
    return d_2.c(
        Clocks.elapsedClock(), "Cannot return null from a non-@Nullable @Provides method");
  }

  private static final class InstanceHolder {
    /**
     * The holder class creates the single factory on the first create() call.
     */
    private static final ElapsedClockFactory INSTANCE = new ElapsedClockFactory();
  }
}

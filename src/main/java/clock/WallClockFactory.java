/*
 * Supplies the wall clock through b_2: both get() and provideWallClock create a new clock via
 * Clocks and pass it through d_2.c with a non-null message.
 */
package clock;

import y1.b_2;
import y1.d_2;

public final class WallClockFactory implements b_2<Clock> {
  @Override
  public Clock get() {
    return provideWallClock();
  }

  public static WallClockFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Clock provideWallClock() {
    return d_2.c(
        Clocks.wallClock(), "Cannot return null from a non-@Nullable @Provides method");
  }

  private static final class InstanceHolder {
    /**
     * The holder class creates the single factory on the first create() call.
     */
    private static final WallClockFactory INSTANCE = new WallClockFactory();
  }
}

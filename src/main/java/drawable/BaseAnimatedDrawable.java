/*
 * A drawable that can be started and stopped, and that also reports readiness and accepts a frame
 * index.
 */
package drawable;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public abstract class BaseAnimatedDrawable extends Drawable implements Animatable {
  public abstract boolean isReady();

  public abstract void setFrameIndex(int frameIndex);
}

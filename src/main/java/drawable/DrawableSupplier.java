/*
 * Wraps one non-null drawable as a Glide Resource supplier whose get() is final, so subclasses only fix
 * the drawable type and choose the instance they pass in.
 */
package drawable;

import android.graphics.drawable.Drawable;

import java.util.Objects;

import com.bumptech.glide.load.engine.Resource;

/**
 * Provides a new drawable instance, created from the wrapped drawable's constant state, for every
 * invocation of {@link #get()}.
 */
public abstract class DrawableSupplier<T extends Drawable> implements Resource<T> {
  protected final T drawable;

  public DrawableSupplier(T drawable) {
    // Null is rejected here with this message.
    this.drawable = Objects.requireNonNull(drawable, "Drawable must not be null!");
  }

  /**
   * Each caller gets its own instance, so changing its bounds or alpha leaves the wrapped original
   * untouched.
   */
  @Override
  public final T get() {
    //noinspection unchecked
    return (T) this.drawable.getConstantState().newDrawable();
  }

}

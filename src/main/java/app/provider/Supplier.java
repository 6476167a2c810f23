package app.provider;

/**
 * Supplies a value.
 *
 * @param <T> The type of the supplied value.
 */
public interface Supplier<T> {
    T get();
}

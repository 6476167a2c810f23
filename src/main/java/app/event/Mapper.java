/*
 * Single-method function turning a T value into a U value.
 */
package app.event;

public interface Mapper<T, U> {
    U apply(T value);
}

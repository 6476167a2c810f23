package app.provider;

/**
 * Receives a {@link Supplier}.
 *
 * @param <T> The type of value that will be supplied.
 */
public interface SupplierCallback<T> {
    void accept(Supplier<T> supplier);
}

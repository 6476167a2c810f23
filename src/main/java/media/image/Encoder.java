/*
 * Pairs an id with a write of a typed value to an output stream, reporting success as a boolean.
 */
package media.image;

import java.io.OutputStream;

/**
 * Writes data to an output stream.
 *
 * @param <T> The type of the data to write.
 */
public interface Encoder<T> {
    String getId();

    boolean encode(T source, OutputStream os);
}

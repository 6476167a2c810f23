/*
 * Builds a named EventHandler for a payload type, encoding and byte mapper.
 */
package app.event;

public interface TransportFactory {
    <T> EventHandler<T> create(String name, Class<T> type
            , Encoding encoding, Mapper<T, byte[]> mapper);
}

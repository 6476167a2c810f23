package futures;

import java.util.concurrent.Future;

/**
 * A typed future
 */
public interface TypedFuture<V> extends Future<V> {

}

package media.image;

import media.resource.Resource;

/**
 * {@link Encoder} that takes in a
 * {@link Resource} instead of the raw resource type.
 *
 * @param <T> The type of the data contained by the resource.
 */
public interface ResourceEncoder<T> extends Encoder<Resource<T>> {
}

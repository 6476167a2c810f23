/*
 * Decodes source data of type T into a Resource of type Z sized for a requested width and height,
 * identified by a string id and allowed to fail with IOException.
 */
package media.image;

import java.io.IOException;

import media.resource.Resource;

/**
 * An interface for decoding resources.
 *
 * @param <T> The type of the data that will be decoded.
 * @param <Z> The type of resource that will be decoded.
 */
public interface ResourceDecoder<T, Z> {

    String getId();

    /**
     * @param source  The data to decode the resource from.
     * @param width   The width of the resulting resource.
     * @param height  The height of the resulting resource.
     */
    Resource<Z> decode(T source, int width, int height) throws IOException;
}

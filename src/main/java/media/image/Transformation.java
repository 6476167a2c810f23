/*
 * Turns one Resource into another for a requested output width and height, with an id string
 * naming the transformation.
 */
package media.image;

import media.resource.Resource;

/**
 * Interface for resource transformations.
 *
 * @param <T> The type of {@link Resource} being transformed
 */
public interface Transformation<T> {

    Resource<T> transform(Resource<T> resource, int outWidth, int outHeight);

    /**
     * Returns an id for this transformation.
     */
    String getId();
}

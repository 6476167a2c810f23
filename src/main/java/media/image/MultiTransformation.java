/*
 * Chains transformations so that each stage receives the previous stage's output at the same
 * target width and height. The combined id is the stage ids concatenated in constructor order.
 * Intermediate resources are recycled as soon as the next stage has produced its result.
 */
package media.image;

import java.util.Arrays;
import java.util.Collection;

import media.resource.Resource;

/**
 * Applies multiple transformations to a {@link Resource} of the same type,
 * in the order in which they are passed to the constructor.
 */
public class MultiTransformation<T> implements Transformation<T> {
    private final Collection<? extends Transformation<T>> transformations;
    private String cachedId;

    @SafeVarargs
    public MultiTransformation(Transformation<T>... transformations) {
        // Rejects an empty varargs array; a single transformation is allowed, and transform then
        // just delegates to it.
        if (transformations.length < 1) {
            throw new IllegalArgumentException(
                    "MultiTransformation must contain at least one Transformation");
        }
        this.transformations = Arrays.asList(transformations);
    }

    @Override
    public Resource<T> transform(Resource<T> resource, int width, int height) {
        Resource<T> previous = resource;

        for (Transformation<T> transformation: transformations) {
            // Example with stages A and B: A turns the input r0 into r1; B turns r1 into r2, after
            // which r1 is recycled because it is neither r0 nor r2.
            Resource<T> transformed = transformation.transform(previous, width, height);

            // Recycle intermediate results, never the original resource.
            if (previous != null && !previous.equals(resource) && !previous.equals(transformed)) {
                previous.recycle();
            }
            previous = transformed;
        }
        return previous;
    }

    @Override
    public String getId() {
        // Built on the first call and reused afterwards, which assumes the stage ids do not
        // change.
        if (cachedId == null) {
            StringBuilder cachedIdBuilder = new StringBuilder();
            for (Transformation<T> transformation: transformations) {
                cachedIdBuilder.append(transformation.getId());
            }
            cachedId = cachedIdBuilder.toString();
        }
        return cachedId;
    }
}

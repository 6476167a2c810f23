/*
 * Keys feed themselves into a shared MessageDigest through updateDigest, which may throw
 * UnsupportedEncodingException, and redeclare equals and hashCode as part of the key contract.
 */
package media.image;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * A key that adds itself to a message digest.
 *
 * <p>Implementations must implement hashCode and equals.
 */
public interface CacheKey {
    void updateDigest(MessageDigest messageDigest) throws UnsupportedEncodingException;

    @Override
    boolean equals(Object o);

    @Override
    int hashCode();
}

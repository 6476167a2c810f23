/*
 * Wraps a non-null string as a cache key: two signatures are equal and hash alike exactly when
 * their strings match, and the digest receives the string's UTF-8 bytes.
 */
package app.signature;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Objects;

import media.image.CacheKey;

public class StringSignature implements CacheKey {

    private final String signature;

    public StringSignature(String signature) {
        // Rejecting null here lets equals, hashCode and updateDigest use the field without checks.
        this.signature = Objects.requireNonNull(signature, "Signature cannot be null!");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so a subclass holding the same string is not equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StringSignature that = (StringSignature) o;

        return signature.equals(that.signature);
    }


    @Override
    public void updateDigest(MessageDigest messageDigest) throws UnsupportedEncodingException {
        messageDigest.update(signature.getBytes("UTF-8"));
    }

    @Override
    public int hashCode() {
        return signature.hashCode();
    }

    @Override
    public String toString() {
        return "StringSignature{" +
                "signature='" + signature + '\'' +
                '}';
    }
}

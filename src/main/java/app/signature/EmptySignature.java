/*
 * Supplies one shared cache key whose digest update writes nothing, so combining it into a key
 * adds no identifying bytes.
 */
package app.signature;

import java.security.MessageDigest;

import media.image.CacheKey;

/**
 * A singleton for providing an empty signature that doesn't add any
 * identifying information to the cache key.
 */
public final class EmptySignature implements CacheKey {
    private static final EmptySignature INSTANCE = new EmptySignature();

    public static EmptySignature get() {
        return INSTANCE;
    }

    private EmptySignature() {
        // Do nothing.
    }

    /**
     * Leaving the digest untouched means mixing this key in never changes the resulting digest.
     */
    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // Do nothing.
    }
}

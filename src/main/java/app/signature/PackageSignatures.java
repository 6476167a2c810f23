/*
 * Builds a cache-key signature for a package from its installed version code, and keeps one
 * instance per package name in a static concurrent map. getSignature checks the map first and only
 * builds a signature on a miss; createSignature reads the package info and wraps the version code
 * in a StringSignature.
 */
package app.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import media.image.CacheKey;

/**
 * Generates and stores a signature for the given context based on the in-use
 * package version.
 */
public final class PackageSignatures {
    private static final ConcurrentHashMap<String, CacheKey> cache = new ConcurrentHashMap<>();

    public static CacheKey getSignature(Context context) {
        String packageName = context.getPackageName();
        CacheKey result = cache.get(packageName);
        if (result == null) {
            result = createSignature(context);
            // Two threads can both miss and both build a signature; putIfAbsent keeps whichever
            // was stored first and the other caller switches to it, so every caller gets the same
            // instance.
            final CacheKey current = cache.putIfAbsent(packageName, result);
            if (current != null) {
                result = current;
            }
        }
        return result;
    }

    private static CacheKey createSignature(Context context) {
        PackageInfo info = null;

        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 /*flags*/);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the lookup failed, a random UUID is used instead, so the key matches no other run but
        // stays fixed for this process once cached.
        final String versionCode = info != null ? String.valueOf(info.versionCode) : UUID.randomUUID().toString();
        return new StringSignature(versionCode);
    }
}

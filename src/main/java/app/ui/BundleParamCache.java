/*
 * Stores strings under fresh random UUID keys so callers can pass the key and read the value back
 * later. Each value goes into an LruCache of 256 entries and, when it opened, into diskCache under
 * the BundleParams cache directory. The JSON helpers wrap the same get and put.
 */
package app.ui;

import android.text.TextUtils;
import android.util.LruCache;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.Session;

public class BundleParamCache {

    private static j5.a_2 diskCache;
    private static LruCache<String, String> memoryCache;

    static {
        // Any failure here leaves diskCache null, and the methods below then use memory only.
        try {
            memoryCache = new LruCache<>(256);
            diskCache = j5.a_2.D(new File(Session.getContext().getCacheDir(), "BundleParams"), 1, 1, 64 * 1024 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static String get(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            String value = memoryCache.get(key);
            // On a memory miss the value is read from index 0 of what diskCache.z returns; a disk
            // hit is not copied back into memoryCache.
            if (value == null && diskCache != null) {
                j5.a_2.e_2 edit = diskCache.z(key);
                if (edit != null) {
                    value = edit.d(0);
                }
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject getJsonObject(String key) {
        try {
            // Any exception while reading or parsing is printed, and null is returned.
            return new JSONObject(get(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONArray getJsonArray(String key) {
        try {
            return new JSONArray(get(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String put(String value) {
        // Every call makes a new key, so putting the same value twice stores it twice.
        String uuid = UUID.randomUUID().toString();
        try {
            memoryCache.put(uuid, value);
            if (diskCache != null) {
                j5.a_2.c_2 edit = diskCache.x(uuid);
                // When diskCache.x gives null the value lives only in memory, yet the key is still
                // returned.
                if (edit == null) {
                    return uuid;
                }
                edit.g(0, value);
                edit.e();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuid;
    }


    public static String putArray(JSONArray array) {
        return put(array.toString());
    }


    public static String putObject(JSONObject payload) {
        return put(payload.toString());
    }
}

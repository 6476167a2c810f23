package com.qualadex.vkontakte.util;

import android.text.TextUtils;
import android.util.LruCache;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.disk.DiskCache;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-level string store: a 256-entry memory LRU in front of a 64 MB disk cache. Keys are random
 * UUIDs handed out by put.
 */
public class BundleCache {

	private static DiskCache diskCache;
	private static LruCache<String, String> memoryCache;

	static {
		try {
			memoryCache = new LruCache<>(256);
			diskCache = DiskCache.open(new File(Session.getContext().getCacheDir(), "BundleParams"), 1, 1, 64 * 1024 * 1024);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String get(String key){
		if (TextUtils.isEmpty(key))
			return null;

		try {
			String value = memoryCache.get(key);
			// A memory hit is returned directly; without a disk cache a miss is final.
			if (value!=null || diskCache==null)
				return value;

			DiskCache.Snapshot snap = diskCache.get(key);
			if (snap != null)
				value = snap.getString(0);
			return value;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null on a missing key or unparsable text.
	 */
	public static JSONObject getJsonObject(String key){
		try {
			return new JSONObject(get(key));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JSONArray getJsonArray(String key){
		try {
			return new JSONArray(get(key));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Always returns the new key, even if the disk write fails; the value may then live only in
	 * memory until evicted.
	 */
	public static String put(String value){
		String key = UUID.randomUUID().toString();
		try {
			memoryCache.put(key, value);
			if (diskCache==null)
				return key;

			DiskCache.Editor edit = diskCache.edit(key);
			if (edit==null)
				return key;

			edit.set(0, value);
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	public static String putArray(JSONArray value){
		return put(value.toString());
	}

	public static String putObject(JSONObject value){
		return put(value.toString());
	}
}

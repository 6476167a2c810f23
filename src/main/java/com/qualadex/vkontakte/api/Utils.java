/*
 * Stateless helpers that look up and remove ApiObject items by id and convert between long arrays
 * and lists. They also shorten or group numbers for display, join lists with commas, build and
 * split query strings, and produce an MD5 hex digest. findById reuses indexOfById, and both
 * query-string builders go through buildQuery.
 */
package com.qualadex.vkontakte.api;

import android.net.Uri;
import android.text.TextUtils;

import com.qualadex.vkontakte.api.model.ApiObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Any methods that doesn't fit to other classes here
 */
public class Utils {
	public static <T extends ApiObject> T findById(List<T> list, long uid) {
        int index = indexOfById(list, uid);
        return index < 0 ? null : list.get(index);
    }

    /**
     * Linear scan on the id field that returns the first matching index, or -1 for a null list or
     * no match.
     */
    public static <T extends ApiObject> int indexOfById(List<T> list, long uid) {
        if (list == null)
            return -1;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == uid)
                return i;
        }

        return -1;
    }

    /**
     * Boxes each value in order; a null array gives null and an empty one gives an empty list.
     */
    public static List<Long> toLongList(long[] longs) {
        if (longs == null)
            return null;

        List<Long> list = new ArrayList<>(longs.length);
        for (int i = 0; i < longs.length; i++) {
            list.add(longs[i]);
        }

        return list;
    }

    /**
     * Locale.ENGLISH keeps a dot as the decimal mark. For example, 999 gives "999", 1234 gives
     * "1.2K", 45678 gives "45K" because integer division drops the rest, and 2500000 gives "2.5M".
     */
    public static String formatCount(int count) {
        if (count < 1000)

            return Integer.toString(count);

        else if (count < 10000)

            return String.format(Locale.ENGLISH, "%.1fK", (float) count / 1000);

        else if (count < 1000000)

            return String.format(Locale.ENGLISH, "%dK", count / 1000);

        else if (count < 10000000)

            return String.format(Locale.ENGLISH, "%.1fM", (float) count / 1000000);

        else

            return String.format(Locale.ENGLISH, "%dM", count / 1000000);
    }

    /**
     * Pads to three digits only when something is already in the builder, so the leading group
     * stays unpadded and later groups keep their zeros.
     */
    private static StringBuilder appendPadded(StringBuilder sb, int num) {
        if (sb.length() > 0) {
            if (num < 100) {
                sb.append('0');
            }
            if (num < 10) {
                sb.append('0');
            }
        }

        sb.append(num);

        return sb;
    }

    /**
     * Peels off groups of thousands from the top: 1234567 gives 1, 234 and 567, producing "1 234
     * 567", and 7005 gives "7 005" because the later group is padded.
     */
    public static String formatWithSpaces(int num) {
        StringBuilder sb = new StringBuilder();

        if (num >= 1000000000) {
            appendPadded(sb, num / 1000000000);
            sb.append(' ');
            num = num % 1000000000;
        }

        if (num >= 1000000 || sb.length() > 0) {
            appendPadded(sb, num / 1000000);
            sb.append(' ');
            num = num % 1000000;
        }

        if (num >= 1000 || sb.length() > 0) {
            appendPadded(sb, num / 1000);
            sb.append(' ');
            num = num % 1000;
        }

        appendPadded(sb, num);

        return sb.toString();
    }

	/**
	 * True when mask and flag share any set bit, so a flag with several bits matches on partial
	 * overlap: mask 5 with flag 6 gives true.
	 */
	public static boolean hasFlag(int mask, int flag) {
		return (mask & flag) != 0;
	}

    /**
     * Removes only the first item with this id and returns the index it had, or -1 for a null list
     * or no match; returning right after remove keeps the loop off the shifted list.
     */
    public static <T extends ApiObject> int removeById(List<T> list, long uid) {
		if (list == null)
			return -1;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == uid) {
                list.remove(i);
                return i;
            }
        }

		return -1;
    }

    /**
     * Unboxes each element, so a null element throws NullPointerException.
     */
    public static long[] toLongArray(List<Long> list) {
        if (list == null)
            return null;

        long[] longs = new long[list.size()];

        for (int i = 0; i < longs.length; i++) {
            longs[i] = list.get(i);
        }

        return longs;
    }

	/**
	 * Joins with bare commas and no spaces; an empty list gives an empty string.
	 */
	public static String joinStrings(List<String> list) {
		if (list == null)
			return null;

		StringBuilder sb = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            if (i != 0)
                sb.append(",");
            sb.append(list.get(i));
        }

		return sb.toString();
	}

	public static String joinLongs(List<Long> list) {
		if (list == null)
			return null;

		StringBuilder sb = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            if (i != 0)
                sb.append(",");
            sb.append(Long.toString(list.get(i)));
        }

		return sb.toString();
	}

    /**
     * Only values are encoded, never keys, and pairs follow the map's iteration order;
     * String.valueOf turns a null value into "null".
     */
    private static String buildQuery(Map<String, Object> params, boolean encode) {
        List<String> pairs = new ArrayList<>(params.size());

        for (Map.Entry<String, Object> pair : params.entrySet()) {
            Object obj = pair.getValue();
            pairs.add(String.format("%s=%s", pair.getKey(), encode
                    ? Uri.encode(String.valueOf(obj)) : (String.valueOf(obj))));
        }

        return TextUtils.join("&", pairs);
    }

    /**
     * Each &-separated piece must contain '=' with text after it, or splitted[1] throws; values
     * stay undecoded, and a repeated key keeps its last value.
     */
    public static Map<String, String> parseQuery(String s) {
        String[] pairs = s.split("&");

        Map<String, String> map = new HashMap<String, String>(pairs.length);

        for (String pair : pairs) {
            String[] splitted = pair.split("=");
            map.put(splitted[0], splitted[1]);
        }

        return map;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns lowercase hex, two
     * characters per byte; it returns an empty string if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();

            for (byte b : messageDigest) {
                // Masking with 0xFF maps the signed byte into 0 to 255: -1 becomes "ff", and 10
                // becomes "a", which is padded to "0a".
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() < 2)
                    hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String toQueryString(Map<String, Object> params) {
        return buildQuery(params, false);
    }

    /**
     * Same as toQueryString except that each value passes through Uri.encode.
     */
    public static String toEncodedQueryString(Map<String, Object> params) {
        return buildQuery(params, true);
    }
}

package com.qualadex.vkontakte.api;

import android.text.TextUtils;

import java.util.Map;

/**
 * An OAuth access token as the sign-in page hands it back in the redirect's fragment
 * (access_token=...&expires_in=...&user_id=...). serialize writes the same form with the expiry as
 * an absolute time, and parse reads both.
 */
public class AccessToken {
    public final String value;
    public final long userId;
    /**
     * Seconds since the epoch when the token stops working; 0 means it does not expire.
     */
    public final long expiresAt;

    public AccessToken(String value, long userId, long expiresAt) {
        this.value = value;
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    /**
     * Returns null for empty text, text that is no query string, or one without access_token (an
     * error redirect such as error=access_denied).
     */
    public static AccessToken parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            Map<String, String> map = Utils.parseQuery(data);
            String value = map.get("access_token");
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            long expiresAt = toLong(map.get("expires_at"));
            long expiresIn = toLong(map.get("expires_in"));
            if (expiresAt == 0 && expiresIn > 0) {
                expiresAt = System.currentTimeMillis() / 1000 + expiresIn;
            }
            return new AccessToken(value, toLong(map.get("user_id")), expiresAt);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static long toLong(String s) {
        return TextUtils.isEmpty(s) ? 0 : Long.parseLong(s);
    }

    public String serialize() {
        return "access_token=" + value + "&user_id=" + userId + "&expires_at=" + expiresAt;
    }

    public boolean isExpired() {
        return expiresAt != 0 && expiresAt <= System.currentTimeMillis() / 1000;
    }
}

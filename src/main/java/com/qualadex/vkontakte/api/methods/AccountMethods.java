/*
 * Builds account-level API requests: bans and unbans, counters, privacy and profile settings,
 * online status, and device registration for push notifications. Each public method packs its
 * arguments into a fresh ApiParams and wraps it with an API method name in a new ApiRequest, and
 * no state is kept between calls. The push-related methods registerDevice, setPushSettings and
 * setSilenceMode all use getDeviceId, so each sends the same ANDROID_ID value as device_id.
 */
package com.qualadex.vkontakte.api.methods;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.Session;

public class AccountMethods {

    public static ApiRequest banUser(long userId) {
        ApiParams ap = new ApiParams();
        ap.put("user_id", userId);
        return new ApiRequest("account.banUser", ap);
    }

    /**
     * Goes to the execute.account_getBanned script, with offset and count passed through
     * unchecked.
     */
    public static ApiRequest getBannedUsers(int offset, int count) {
        ApiParams ap = new ApiParams();
        ap.put("offset", offset);
        ap.put("count", count);
        return new ApiRequest("execute.account_getBanned", ap);
    }

    public static ApiRequest getCounters() {
        ApiParams ap = new ApiParams();
        // The filter is a fixed comma-separated list, so every call asks for the same eight
        // counter kinds.
        ap.put("filter", "friends,messages,photos,videos,gifts,events,groups,notifications");
        return new ApiRequest("account.getCounters", ap);
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the content resolver of the context that
     * Session.getContext returns, so that context must be available before any push method builds
     * its request.
     */
    private static String getDeviceId() {
        return Settings.Secure.getString(Session.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static ApiRequest getPrivacySettings() {
        return new ApiRequest("account.getPrivacySettings");
    }

    public static ApiRequest getProfileInfo() {
        return new ApiRequest("account.getProfileInfo");
    }

    public static ApiRequest registerDevice(String token, String settings, boolean fcm) {
        ApiParams ap = new ApiParams();
        String deviceId = getDeviceId();
        ap.put("token", token);
        // device_model joins the device id and Build.MODEL with one space, e.g. id "a1" and model
        // "X" give "a1 X".
        ap.put("device_model", deviceId + " " + Build.MODEL);
        ap.put("device_id", deviceId);
        ap.put("system_version", Build.VERSION.RELEASE);
        // Null or empty settings leave the parameter out entirely, and push_provider is sent only
        // when fcm is true.
        if (!TextUtils.isEmpty(settings)) ap.put("settings", settings);
        if (fcm) ap.put("push_provider", "fcm");
        return new ApiRequest("account.registerDevice", ap);
    }

    /**
     * The key becomes the parameter name itself, so one call saves one profile field: key "k" and
     * value "v" send k=v.
     */
    public static ApiRequest saveProfileInfo(String key, String value) {
        ApiParams ap = new ApiParams();
        ap.put(key, value);
        return new ApiRequest("account.saveProfileInfo", ap);
    }

    public static ApiRequest setOffline() {
        return new ApiRequest("account.setOffline");
    }

    public static ApiRequest setOnline() {
        return new ApiRequest("account.setOnline");
    }

    public static ApiRequest setPrivacy(String key, String value) {
        ApiParams ap = new ApiParams();
        ap.put("key", key);
        ap.put("value", value);
        return new ApiRequest("account.setPrivacy", ap);
    }

    public static ApiRequest setPushSettings(String settings) {
        ApiParams ap = new ApiParams();
        ap.put("device_id", getDeviceId());
        if (!TextUtils.isEmpty(settings)) ap.put("settings", settings);
        return new ApiRequest("account.setPushSettings", ap);
    }

    public static ApiRequest setSilenceMode(long peerId, long time) {
        ApiParams ap = new ApiParams();
        ap.put("device_id", getDeviceId());
        ap.put("peer_id", peerId);
        ap.put("time", time);
        return new ApiRequest("account.setSilenceMode", ap);
    }

    public static ApiRequest unbanUser(long userId) {
        ApiParams ap = new ApiParams();
        ap.put("user_id", userId);
        return new ApiRequest("account.unbanUser", ap);
    }

}

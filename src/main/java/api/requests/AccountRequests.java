/*
 * Builds ApiRequest objects for account-level calls: blocking users, counters, privacy and profile
 * settings, online status and push-device setup. Each static method fills a fresh ApiParams and
 * pairs it with a method name; nothing is sent here, so the caller decides when to send. The
 * device-related methods share getDeviceId, which reads the Android secure ID through Session's
 * context, so Session must already hold a context when they are called.
 */
package api.requests;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.vk.api.ApiParams;
import app.vk.api.ApiRequest;
import app.vk.api.Session;

public class AccountRequests {
    public static ApiRequest banUser(long i) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("user_id", i);
        return new ApiRequest("account.banUser", apiParams);
    }

    /**
     * Goes through the server-side execute.account_getBanned procedure rather than a plain account
     * method; offset and count are passed unchanged, with no cap.
     */
    public static ApiRequest getBannedUsers(int i, int i2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("offset", i);
        apiParams.put("count", i2);
        return new ApiRequest("execute.account_getBanned", apiParams);
    }

    public static ApiRequest getCounters() {
        ApiParams apiParams = new ApiParams();
        apiParams.put("filter", "friends,messages,photos,videos,gifts,events,groups,notifications");
        return new ApiRequest("account.getCounters", apiParams);
    }

    public static ApiRequest getPrivacySettings() {
        return new ApiRequest("account.getPrivacySettings");
    }

    public static ApiRequest getProfileInfo() {
        return new ApiRequest("account.getProfileInfo");
    }

    /**
     * Reads Settings.Secure "android_id" through Session.getContext(); registerDevice,
     * setPushSettings and setSilenceMode all send this same value as device_id, so the three calls
     * name one device.
     */
    private static String getDeviceId() {
        return Settings.Secure.getString(Session.getContext().getContentResolver(), "android_id");
    }

    public static ApiRequest registerDevice(String str, String str2, boolean z) {
        ApiParams apiParams = new ApiParams();
        // The ID is read once and used twice: alone as device_id and as the prefix of
        // device_model, so an ID "x1" on model "M" gives device_model "x1 M".
        String deviceId = getDeviceId();
        apiParams.put("token", str);
        apiParams.put("device_model", deviceId + " " + Build.MODEL);
        apiParams.put("device_id", deviceId);
        apiParams.put("system_version", Build.VERSION.RELEASE);
        // A null or empty str2 omits settings, and push_provider "fcm" is added only when z is
        // true.
        if (!TextUtils.isEmpty(str2)) {
            apiParams.put("settings", str2);
        }
        if (z) {
            apiParams.put("push_provider", "fcm");
        }
        return new ApiRequest("account.registerDevice", apiParams);
    }

    public static ApiRequest saveProfileInfo(String str, String str2) {
        ApiParams apiParams = new ApiParams();
        // The first argument becomes the parameter name itself, so saveProfileInfo("status", "x")
        // sends status=x; each call saves one field.
        apiParams.put(str, str2);
        return new ApiRequest("account.saveProfileInfo", apiParams);
    }

    public static ApiRequest setOffline() {
        return new ApiRequest("account.setOffline");
    }

    public static ApiRequest setOnline() {
        return new ApiRequest("account.setOnline");
    }

    public static ApiRequest setPrivacy(String str, String str2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("key", str);
        apiParams.put("value", str2);
        return new ApiRequest("account.setPrivacy", apiParams);
    }

    public static ApiRequest setPushSettings(String str) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("device_id", getDeviceId());
        // A null or empty settings string sends only device_id.
        if (!TextUtils.isEmpty(str)) {
            apiParams.put("settings", str);
        }
        return new ApiRequest("account.setPushSettings", apiParams);
    }

    public static ApiRequest setSilenceMode(long j, long j2) {
        ApiParams apiParams = new ApiParams();
        // peer_id and time are sent exactly as given, alongside the same device_id that
        // registerDevice sends.
        apiParams.put("device_id", getDeviceId());
        apiParams.put("peer_id", j);
        apiParams.put("time", j2);
        return new ApiRequest("account.setSilenceMode", apiParams);
    }

    public static ApiRequest unbanUser(long j) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("user_id", j);
        return new ApiRequest("account.unbanUser", apiParams);
    }
}

/*
 * Represents a person parsed from JSON: parse reads names and account state, stops early for
 * deleted, banned or hidden accounts, and otherwise reads photos, presence, status and
 * relationship flags. The getters derive display values from these fields, and setOnline updates
 * presence in memory and in the inherited json object together. UserProfile extends this class and
 * parses its own fields after these.
 */
package com.qualadex.vkontakte.api.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.qualadex.vkontakte.api.AppStrings;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.TimeUtils;

public class User extends ApiObject {

    public String firstName;
    public String lastName;
    public boolean isDeleted;
    public boolean isBanned;
    public boolean isHidden;
    public boolean isBlacklisted;

    public String photo200;
    /**
     * Fallback avatar, passed to optString as the default when photo_100 is missing.
     */
    public String photo100 = "http://vk.com/images/camera_b.gif";

    public Sex sex;
    public String birthDate;
    public boolean isOnline;
    public boolean isOnlineMobile;
    public long onlineApp;
    public int platform;
    public long lastSeen;
    public boolean isFriend;
    public String status;
    public boolean isClosed;
    public boolean canAccessClosed;
    public int commonCount;
    public long invitedBy;

    public User(JSONObject json) {
        super(json);
        parse(json);
    }

    /**
     * Runs after ApiObject has set id; subclasses parse their own fields afterwards.
     */
    private void parse(JSONObject json) {
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        String deactivated = json.optString("deactivated");
        // Only the exact strings "deleted" and "banned" set these flags; any other value, or none,
        // leaves both false.
        isDeleted = "deleted".equals(deactivated);
        isBanned = "banned".equals(deactivated);
        isHidden = json.optInt("hidden") == 1;

        // For inactive accounts all later fields keep their defaults, so sex stays null and
        // photo100 keeps the fallback.
        if (isDeleted || isBanned || isHidden) {
            return;
        }

        isBlacklisted = getFlag(json, "blacklisted");

        photo100 = json.optString("photo_100", photo100);
        photo200 = json.optString("photo_200");
        birthDate = json.optString("bdate");

        isOnline = getFlag(json, "online");
        isOnlineMobile = getFlag(json, "online_mobile");
        onlineApp = json.optLong("online_app");

        lastSeen = getLong(json.optJSONObject("last_seen"), "time");
        platform = getInt(json.optJSONObject("last_seen"), "platform");

        status = json.optString("status");
        // The number indexes the enum: 0 is Unknown, 1 Female, 2 Male; a value outside 0 to 2
        // throws ArrayIndexOutOfBoundsException.
        sex = Sex.values()[json.optInt("sex", 0)];

        isFriend = getFlag(json, "is_friend");
        isClosed = json.optBoolean("is_closed");
        canAccessClosed = json.optBoolean("can_access_closed");

        commonCount = json.optInt("common_count");
        invitedBy = json.optInt("invited_by");
    }

    public String getFullName() {
        return firstName + " " + lastName;
    }

    /**
     * Get most prefer photo link
     */
    public String getPhoto() {
        if (!TextUtils.isEmpty(photo200)) {
            return photo200;
        }
        return photo100;
    }

    public String getOnlineStatus() {
        StringBuilder text = new StringBuilder();
        if (isOnline) {
            text.append(Session.getContext().getString(AppStrings.online));
        } else {
            int resource;
            // Only Female picks the female wording; Male, Unknown and a null sex all use the male
            // one.
            if (Sex.Female.equals(sex)) {
                resource = AppStrings.last_seen_female;
            } else {
                resource = AppStrings.last_seen_male;
            }

            text.append(Session.getContext().getString(resource));
            text.append(' ');
            text.append(TimeUtils.formatTimeAgo(lastSeen));
        }
        return text.toString();
    }

    public enum Sex {
        Unknown,
        Female,
        Male
    }

    public int getOnlinePlatform() {
        /* offline */
        if (!isOnline) {
            return 0;
        }

        /* website */
        if (!isOnlineMobile) {
            return 4;
        }

        // A listed app id decides first; any other nonzero app id skips the platform check and
        // returns 3.
        if (onlineApp != 0) {
            int applicationId = (int) onlineApp;
            switch (applicationId) {
                case 3469984:
                case 2685278:
                case 2274003:
                    return 1;
                case 3140623:
                    return 2;
                case 4630925:
                case 6347434:
                    return 5;
            }
        } else {
            // Without an app id the last_seen platform decides: 2 or 3 give 2, 4 gives 1, anything
            // else gives 3.
            if (platform == 2 || platform == 3) {
                return 2;
            } else if (platform == 4) {
                return 1;
            }
        }

        return 3;
    }

    public void setOnline(boolean flag, int platform) {
        this.isOnline = flag;
        if (this.isOnline) {
            // lastSeen becomes the current Unix time in seconds; any nonzero platform up to 5
            // counts as mobile, so 0 or 6 and above mean not mobile.
            this.lastSeen = System.currentTimeMillis() / 1000;
            this.platform = platform;
            this.isOnlineMobile = platform != 0 && platform <= 5;
        } else {
            this.isOnlineMobile = false;
        }
        // Clearing onlineApp makes getOnlinePlatform fall back to the platform number.
        this.onlineApp = 0;

        try {
            json.put("online", isOnline ? 1 : 0);
            json.put("online_mobile", isOnlineMobile ? 1 : 0);
            json.remove("online_app");

            JSONObject OnlineStatus = json.optJSONObject("last_seen");
            if (OnlineStatus == null) {
                OnlineStatus = new JSONObject();
            }
            // A zero platform leaves any stored platform as it was, and going offline keeps the
            // old time, so last_seen still shows when the user was last online.
            if (platform != 0) {
                OnlineStatus.put("platform", platform);
            }
            if (flag) {
                OnlineStatus.put("time", lastSeen);
            }
            json.put("last_seen", OnlineStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

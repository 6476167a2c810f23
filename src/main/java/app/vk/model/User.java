/*
 * Parses a user profile from JSON and derives display values from it: avatar URL, full name, an
 * online or last-seen text, and a numeric online icon code. setOnline changes the presence fields
 * and writes them back into the backing JSON, so the object and its JSON stay in step.
 */
package app.vk.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.DateFormatter;
import app.core.Session;
import app.core.StringIds;

public class User extends ApiObject {
    public String firstName;
    public String lastName;
    /**
     * This placeholder avatar is kept when the JSON has no "photo_100" or when the user is
     * deleted, banned or hidden.
     */
    public String photo100 = "https://vk.com/images/camera_b.gif";
    public String photo200;
    public boolean deleted;
    public boolean hidden;
    public boolean banned;
    public boolean blacklisted;
    public String bdate;
    public boolean online;
    public boolean onlineMobile;
    public long onlineApp;
    public long lastSeen;
    public int platform;
    public String status;
    public Sex sex;
    public boolean isFriend;
    public boolean isClosed;
    public boolean canAccessClosed;
    public int commonCount;
    public long invitedBy;

    public enum Sex { Unknown, Female, Male }

    public User(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject json) {
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        String status = json.optString("deactivated");
        deleted = "deleted".equals(status);
        banned = "banned".equals(status);
        hidden = json.optInt("hidden") == 1;

        // For deleted, banned or hidden users parsing stops here, so every later field keeps its
        // default, and sex stays null.
        if (deleted || banned || hidden)
            return;

        blacklisted = getBoolean(json, "blacklisted");
        photo100 = json.optString("photo_100", photo100);
        photo200 = json.optString("photo_200");
        bdate = json.optString("bdate");
        online = getBoolean(json, "online");
        onlineMobile = getBoolean(json, "online_mobile");
        onlineApp = json.optLong("online_app");
        lastSeen = getLong(json.optJSONObject("last_seen"), "time");
        platform = getInt(json.optJSONObject("last_seen"), "platform");
        this.status = json.optString("status");
        // The integer indexes the enum by position: 0 is Unknown, 1 is Female and 2 is Male.
        sex = Sex.values()[json.optInt("sex", 0)];
        isFriend = getBoolean(json, "is_friend");
        isClosed = json.optBoolean("is_closed");
        canAccessClosed = json.optBoolean("can_access_closed");
        commonCount = json.optInt("common_count");
        invitedBy = json.optInt("invited_by");
    }

    /**
     * Uses photo200 unless it is empty, and falls back to photo100 otherwise.
     */
    public String getAvatarUrl() {
        if (!TextUtils.isEmpty(photo200))
            return photo200;
        else
            return photo100;
    }

    public String getOnlineText() {
        StringBuilder sb = new StringBuilder();
        if (online)
            sb.append(Session.getContext().getString(StringIds.userOnline));

        else {
            // A null or non-female sex selects the male wording.
            sb.append(Session.getContext().getString(Sex.Female.equals(sex) ? StringIds.lastSeenFemale : StringIds.lastSeenMale));
            sb.append(' ');
            sb.append(DateFormatter.formatTimestamp(lastSeen));
        }

        return sb.toString();
    }

    /**
     * Returns an icon code for the online state, 0 when offline.
     */
    public int getOnlineStatus() {
        if (!online)
            return 0;

        // Online but not on mobile always gives 4.
        if (!onlineMobile)
            return 4;

        // Reached only for mobile users. A nonzero onlineApp is matched against a few fixed app
        // ids that give 1, 2 or 5, and any other id gives 3.
        if (onlineApp != 0) {
            switch ((int) onlineApp) {
                case 3469984:
                case 2685278:
                case 2274003:
                    return 1;

                case 3140623:
                    return 2;

                case 4630925:
                case 6347434:
                    return 5;

                default:
                    return 3;
            }
        }
        else {
            // Without an app id the platform decides: 2 and 3 give 2, 4 gives 1, and anything else
            // gives 3.
            switch (platform) {
                case 2:
                    return 2;

                case 3:
                    return 2;

                case 4:
                    return 1;

                default:
                    return 3;
            }
        }
    }

    /**
     * Updates presence and mirrors it into the JSON. Only platform ids 1 to 5 count as mobile, so
     * 4 sets onlineMobile while 0 or 7 does not.
     */
    public void setOnline(boolean online, int platformId) {
        this.online = online;
        if (online) {
            lastSeen = System.currentTimeMillis() / 1000;
            platform = platformId;
            onlineMobile = platformId != 0 && platformId <= 5;
        }
        else {
            onlineMobile = false;
        }
        // Clearing the app id, and removing "online_app" below, makes getOnlineStatus fall back to
        // the platform switch.
        onlineApp = 0;

        try {
            json.put("online", online? 1 : 0);
            json.put("online_mobile", onlineMobile ? 1 : 0);
            json.remove("online_app");
            JSONObject jsonLastSeen = json.optJSONObject("last_seen");
            if (jsonLastSeen == null)
                jsonLastSeen = new JSONObject();

            // A zero platform id leaves the stored platform untouched. The time is written only
            // when going online, so going offline keeps the previous last-seen time.
            if (platformId != 0)
                jsonLastSeen.put("platform", platformId);

            if (online)
                jsonLastSeen.put("time", lastSeen);

            json.put("last_seen", jsonLastSeen);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getFullName() {
        return firstName + " " + lastName;
    }
}

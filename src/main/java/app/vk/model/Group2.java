/*
 * Parses a community into fields, storing its id negated so that it has the opposite sign from
 * user ids. getTypeLabel turns the type and closed state into a label from string resources. A
 * default avatar URL is set before parsing, and the JSON value replaces it only when present.
 */
package app.vk.model;

import android.content.Context;

import org.json.JSONObject;

import app.vk.core.Session;
import app.vk.core.StringIds;

public class Group2 extends ApiObject {
    public String name;
    public int isClosed;
    public String screenName;
    public boolean isAdmin;
    public int adminLevel;
    public boolean isMember;
    public GroupType type;
    public String photo100;
    public String photo200;
    public String status;
    public long startDate;
    public long endDate;

    public Group2(JSONObject json) {
        super(json);
        photo100 = "https://vk.com/images/camera_b.gif";
        // ApiObject has already read the positive id, so it is negated here before readId uses it;
        // an id of 42 becomes -42.
        id = -id;
        readId(json);
    }

    private void readId(JSONObject v) {
        name = v.optString("name");
        // When screen_name is missing, the default is built from the absolute id, so -42 gives
        // "club42".
        screenName = v.optString("screen_name", String.format("club%d", Math.abs(id)));
        isClosed = v.optInt("is_closed");
        isAdmin = v.optInt("is_admin") == 1;
        adminLevel = v.optInt("admin_level");
        isMember = v.optInt("is_member") == 1;
        // valueOf throws IllegalArgumentException for any type string other than group, page or
        // event; a missing key falls back to group.
        type = GroupType.valueOf(v.optString("type", "group"));
        photo100 = v.optString("photo_100", photo100);
        photo200 = v.optString("photo_200");
        status = v.optString("status");
        startDate = v.optLong("start_date");
        endDate = v.optLong("end_date");
    }

    public enum GroupType {
        group, page, event
    }

    /**
     * Pages return the page label. Groups return open, closed or private for isClosed values 0, 1
     * and 2. Events break out of the switch to the event label on the last line, and so does a
     * group with any other isClosed value.
     */
    public String getTypeLabel() {
        Context context = Session.getContext();
        switch (type) {
            case group:
                switch (isClosed) {
                    case 0:
                        return context.getString(StringIds.groupTypeOpen);
                    case 1:
                        return context.getString(StringIds.groupTypeClosed);
                    case 2:
                        return context.getString(StringIds.groupTypePrivate);
                }
                break;
            case page:
                return context.getString(StringIds.groupTypePage);
            case event:
                break;
            default:
                return null;
        }
        return context.getString(StringIds.groupTypeEvent);
    }
}

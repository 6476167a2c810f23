package com.qualadex.vkontakte.api.model;

import android.content.Context;

import com.qualadex.vkontakte.api.AppStrings;
import com.qualadex.vkontakte.api.Session;

import org.json.JSONObject;

public class Group extends ApiObject {
    public GroupType type;
    public String name;
    public int closed;
    public boolean admin;
    public boolean member;
    public String photo200;
    public String photo100 = "http://vk.com/images/camera_b.gif";
    public String status;
    public int adminLevel;
    public long startDate;

    public Group(JSONObject json) {
        super(json);
        // A JSON id of 42 becomes -42, and parse then runs with the id already negated.
        id = -id;
        parse(json);
    }

    private void parse(JSONObject json) {
        name = json.optString("name");
        // Math.abs undoes the negation for the fallback name, so id -42 yields club42.
        String screenName = json.optString("screen_name", String.format("club%d", Math.abs(id)));
        closed = json.optInt("is_closed");
        admin = json.optInt("is_admin") == 1;
        adminLevel = json.optInt("admin_level");
        member = json.optInt("is_member") == 1;
        // valueOf throws IllegalArgumentException for any type string outside group, page and
        // event; a missing key defaults to group.
        type = GroupType.valueOf(json.optString("type", "group"));

        // The class default URL survives when photo_100 is absent.
        photo100 = json.optString("photo_100", photo100);
        photo200 = json.optString("photo_200");

        status = json.optString("status");
        startDate = json.optLong("start_date");
        long endDate = json.optLong("end_date");
    }

    public String getTypeName() {
        Context context = Session.getContext();
        switch (type) {
            case group:
                switch (closed) {
                    case 0:
                        return context.getString(AppStrings.group_type_open);
                    case 1:
                        return context.getString(AppStrings.group_type_close);
                    case 2:
                        return context.getString(AppStrings.group_type_private);
                }
                // Any other closed state falls back to the event label
                return context.getString(AppStrings.group_type_event);
            case event:
                return context.getString(AppStrings.group_type_event);
            case page:
                return context.getString(AppStrings.group_type_page);
        }
        return null;
    }

    public enum GroupType {
        group,
        page,
        event
    }
}

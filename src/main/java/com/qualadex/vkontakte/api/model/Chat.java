/*
 * Parses a group chat from JSON: title and admin id come from top-level keys, and each "users"
 * element becomes a User appended in order.
 */
package com.qualadex.vkontakte.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chat extends ApiObject {

    public String title;
    public List<User> users = new ArrayList<>();
    public int adminId;

    public Chat(JSONObject json) {
        super(json);
        parse(json);
    }

    private void parse(JSONObject json) {
        String type = json.optString("type");
        title = json.optString("title");
        adminId = json.optInt("admin_id");
        // Any exception while building a User is caught and printed, leaving users with the
        // entries added before it.
        try {
        JSONArray jsonUsers = json.optJSONArray("users");
        if (jsonUsers != null) {
            for (int i=0; i<jsonUsers.length(); i++) {
                users.add(new User(jsonUsers.optJSONObject(i)));
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Reads a conversation's type, title, admin id and member list from JSON, turning each member into
 * a User.
 */
package app.vk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chat extends ApiObject {
    public String type;
    public String title;
    public int adminId;

    public List<User> users;

    public Chat(JSONObject json) {
        super(json);
        // The list must exist before readId runs, because readId appends to it.
        users = new ArrayList<>();
        readId(json);
    }

    private void readId(JSONObject json) {
        type = json.optString("type");
        title = json.optString("title");
        adminId = json.optInt("admin_id");

        // If building a member throws, the error is printed and the loop stops, and the users
        // parsed before it stay in the list.
        try {
            JSONArray jsonArray = json.optJSONArray("users");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    users.add(new User(jsonArray.optJSONObject(i)));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Wraps one privacy setting read from JSON: its key, section and title, the category values it
 * offers, and a nested value object whose category can be read and changed in place. Settings with
 * no id get one from a counter shared by the whole process. privacyLabel turns a category string
 * into a localized label and falls back to a default label for any unlisted category.
 */
package app.vk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.Session;
import app.core.StringIds;

public class PrivacySetting extends ApiObject {

    /**
     * Shared by all instances and starting at 1, so the first setting with no id gets 1 and the
     * next gets 2; it is never reset.
     */
    private static int idCounter = 1;

    public String key;
    public String section;
    public String title;
    public ArrayList<String> supportedValues;
    private JSONObject value;

    //settings come without an id, so a local one is assigned and written back to the json
    public PrivacySetting(JSONObject json)
    {
        super(json);

        // Only a zero id is replaced, so a setting that already has a nonzero id keeps it.
        if (id == 0) {
            id = idCounter++;
            try {
                json.put("id", id);
            } catch (Exception e) { }
        }
        readId(json);
    }

    private void readId(JSONObject json)
    {
        key = json.optString("key");
        section = json.optString("section");
        title = json.optString("title");
        value = json.optJSONObject("value");
        json.optJSONArray("value");
        supportedValues = new ArrayList<String>();
        JSONArray array = json.optJSONArray("supported_values");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String sup = array.optString(i);
                // "some" is dropped from the offered choices, while getCategory still reports
                // "some" when the value object has no category.
                if (!"some".equals(sup))
                    supportedValues.add(array.optString(i));
            }
        }
    }

    public static String privacyLabel(String category) {
        switch (category) {
            case "all":
                return Session.getString(StringIds.privacyAll);
            case "friends":
                return Session.getString(StringIds.privacyFriends);
            case "friends_of_friends":
                return Session.getString(StringIds.privacyFriendsOfFriends);
            case "friends_of_friends_only":
                return Session.getString(StringIds.privacyFriendsOfFriendsOnly);
            case "only_me":
                return Session.getString(StringIds.privacyOnlyMe);
            case "nobody":
                return Session.getString(StringIds.privacyNobody);
        }
        return Session.getString(StringIds.privacyDefault);
    }

    public String getCategory() {
        if (value != null && value.has("category"))
            return value.optString("category");
        return "some";
    }

    /**
     * Writes into the value object taken from the JSON, so the change also appears in that JSON.
     */
    public void setCategory(String value) {
        try {
            this.value.put("category", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

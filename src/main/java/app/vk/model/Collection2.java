/*
 * Models a named collection of groups with a photo, parsed from JSON and kept editable. Group ids
 * are stored negated in groupIds, and syncGroups negates them back when it rewrites the json
 * array. Every setter and group change updates both the field and the stored json.
 */
package app.vk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.vk.core.Session;
import app.vk.core.StringIds;

public class Collection2 extends ApiObject {
    public String photo;
    public String title;
    /**
     * Holds ids negated from the JSON, so a JSON entry 42 becomes -42; addGroup and removeGroup
     * expect ids in this negated form.
     */
    public List<Long> groupIds = new ArrayList<>();

    public Collection2(JSONObject json) {
        super(json);
        photo = "https://app.example/vk/no_image.png";
        readId(json);
    }

    private void readId(JSONObject json) {
        JSONObject title2 = json.optJSONObject("title");
        if (title2 != null) {
            // When title is an object, the value under the key named by the titleKey string
            // resource is used; otherwise title is read as plain text.
            title = title2.optString(Session.getString(StringIds.titleKey));
        } else {
            title = json.optString("title");
        }
        if (json.has("photo")) {
            photo = json.optString("photo");
        }
        JSONArray groups = json.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                groupIds.add(-groups.optLong(i));
            }
        }
    }

    /**
     * Rebuilds the whole groups array from groupIds and negates each id back, so -42 is written as
     * 42 and readId gives the same list again on re-parse.
     */
    private void syncGroups() {
        try {
            JSONArray a = new JSONArray();
            for (int i = 0; i < groupIds.size(); i++)
                a.put(-groupIds.get(i));
            json.put("groups", a);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addGroup(long groupId) {
        try {
            if (groupIds.contains(groupId))
                return;
            groupIds.add(groupId);
            syncGroups();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeGroup(long groupId) {
        try {
            // Boxing the id makes this call remove(Object) by value; passing a bare long would not
            // match that overload in the same way.
            groupIds.remove(Long.valueOf(groupId));
            syncGroups();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPhoto(String photo) {
        try {
            this.photo = photo;
            json.put("photo", photo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTitle(String title) {
        try {
            this.title = title;
            json.put("title", title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

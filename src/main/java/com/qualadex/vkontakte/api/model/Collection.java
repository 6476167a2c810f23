/*
 * Models an editable named set of community ids parsed from JSON; each mutator updates the field
 * and then writes the change into the inherited json object, with saveGroups rebuilding the whole
 * "groups" array. photo starts as a no-image path on the collections host until the JSON or
 * setPhoto replaces it.
 */
package com.qualadex.vkontakte.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.AppStrings;
import com.qualadex.vkontakte.api.Session;

public class Collection extends ApiObject {

    public String title;
    public List<Long> groups = new ArrayList<>();
    public String photo = Settings2.getCollectionsHost() + "/vk/no_image.png";

    public Collection(JSONObject json) {
        super(json);
        parse(json);
    }

    private void parse(JSONObject json) {
        JSONObject jsonTitle = json.optJSONObject("title");
        if (jsonTitle != null)
        {
            // An object title holds one string per language, keyed by the session string for
            // AppStrings.lang; a missing key gives an empty title.
            title = jsonTitle.optString(Session.getString(AppStrings.lang));
        }
        else
        {
            title = json.optString("title");
        }
        if (json.has("photo")) {
            photo = json.optString("photo");
        }

        // group ids are stored as positive numbers, kept negated in memory
        JSONArray jsonGroups = json.optJSONArray("groups");
        if (jsonGroups != null)
        {
            for (int i=0; i<jsonGroups.length(); i++)
            {
                groups.add(-1 * jsonGroups.optLong(i));
            }
        }
    }

    private void saveGroups()
    {
        try {
            JSONArray jsonGroups = new JSONArray();
            for (int i = 0; i<groups.size(); i++)
            {
                // Negating again restores the stored positive form: in-memory -42 is written as
                // 42.
                jsonGroups.put(-1 * groups.get(i));
            }
            json.put("groups", jsonGroups);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void addGroup(long group) {
        try {
            // Duplicates return before any write, so addGroup never stores one id twice.
            if (groups.contains(group))
            {
                return; // silent. do not save
            }
            groups.add(group);
            saveGroups();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void removeGroup(long group) {
        try {
            // The long argument boxes to Long, so this removes by value, not by index; an absent
            // id leaves the list unchanged but still rewrites "groups".
            groups.remove(group);
            saveGroups();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setPhoto(String photo) {
        try {
            this.photo = photo;
            json.put("photo", photo);
        }
        catch (Exception e)
        {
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

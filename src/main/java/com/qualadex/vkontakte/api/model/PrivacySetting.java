/*
 * One privacy option read from JSON, holding its key, section, title, current value object and
 * supported values. getCategory and setCategory read and write "category" inside that nested value
 * object in place, so a change shows up in the JSONObject given to the constructor. getKeyLabel
 * maps a category to a localized label through Session.
 */
package com.qualadex.vkontakte.api.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.qualadex.vkontakte.api.AppStrings;
import com.qualadex.vkontakte.api.Session;

public class PrivacySetting extends ApiObject {
    /**
     * Shared by every instance and never reset, so local ids run 1, 2, 3 in creation order for as
     * long as the class stays loaded.
     */
    private static int nextId = 1;

    private JSONObject valueObject;

    public String key;
    public String section;
    public String title;
    public ArrayList<String> supportedValues;

    public PrivacySetting(JSONObject jsonObject){
        super(jsonObject);
        // settings without an id get a local sequential one
        if(id == 0){
            id = nextId++;
            try {
                jsonObject.put("id", (long)id);
            }catch (Exception e){}
        }

        load(jsonObject);
    }

    private void load(JSONObject jsonObject){
        key = jsonObject.optString("key");
        section = jsonObject.optString("section");
        title = jsonObject.optString("title");
        // valueObject is null when "value" is missing or not an object; getCategory then gives
        // "some" and setCategory changes nothing.
        valueObject = jsonObject.optJSONObject("value");

        JSONArray varray = jsonObject.optJSONArray("value");

        supportedValues = new ArrayList<>();
        JSONArray jarray = jsonObject.optJSONArray("supported_values");
        if(jarray != null){
            for(int i=0;i<jarray.length();i++){
                String value = jarray.optString(i);
                // "some" is dropped from the supported values, so it is never offered as a choice,
                // though getCategory can still return it.
                if("some".equals(value)) continue;
                supportedValues.add(jarray.optString(i));
            }
        }
    }

    public String getCategory(){
        if(valueObject != null && valueObject.has("category"))
            return valueObject.optString("category");
        return "some";
    }

    public void setCategory(String cat){
        try {
            valueObject.put("category", cat);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getKeyLabel(String value){
        // value must not be null, because switching on a null String throws NullPointerException;
        // any value not listed, including "some", gets the privacy_some label.
        switch (value){
            case "all":
                return Session.getString(AppStrings.privacy_all);
            case "friends":
                return Session.getString(AppStrings.privacy_friends);
            case "friends_of_friends":
                return Session.getString(AppStrings.privacy_friends_of_friends);
            case "friends_of_friends_only":
                return Session.getString(AppStrings.privacy_friends_of_friends_only);
            case "nobody":
                return Session.getString(AppStrings.privacy_nobody);
            case "only_me":
                return Session.getString(AppStrings.privacy_only_me);
            default:
                return Session.getString(AppStrings.privacy_some);
        }
    }
}

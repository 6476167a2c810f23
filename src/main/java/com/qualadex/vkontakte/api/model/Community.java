/*
 * Community entry read from JSON, keeping its title, the "icon_278" image, member count, genre and
 * platform id. One specific id has its genre and platform id replaced with fixed values after
 * parsing.
 */
package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

import com.qualadex.vkontakte.api.AppStrings;
import com.qualadex.vkontakte.api.Session;

public class Community extends ApiObject {
    public String title;   // String  Community title
    public String icon;
    public int membersCount;   // Integer  Community members number
    public String genre;
    public String platformId;

    /**
     * Constructor without JSON: load is skipped and every field keeps its default.
     */
    public Community(){
        super(null);
    }

    public Community(JSONObject jsonObject){
        super(jsonObject);
        load(jsonObject);
    }

    private void load(JSONObject jsonObject){
        title = jsonObject.optString("title");
        String description = jsonObject.optString("description");
        String avatar = jsonObject.optString("icon_139");
        icon = jsonObject.optString("icon_278");
        membersCount = jsonObject.optInt("members_count");
        genre = jsonObject.optString("genre");
        platformId = jsonObject.optString("platform_id");

        // this entry gets a fixed genre and platform id
        if(id == 4550763L){
            genre = Session.getContext().getString(AppStrings.educational);
            platformId = "com.axidep.poliglot";
        }
    }
}

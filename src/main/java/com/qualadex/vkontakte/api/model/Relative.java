/*
 * Relative entry read from JSON that keeps only its relation type. getRelationLabel turns that
 * type into a gendered, localized word using the resources of Session's context.
 */
package com.qualadex.vkontakte.api.model;

import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONObject;

import com.qualadex.vkontakte.api.AppStrings;
import com.qualadex.vkontakte.api.Session;

public class Relative extends ApiObject {
    public String type;

    public Relative(JSONObject jsonObject){
        super(jsonObject);

        load(jsonObject);
    }

    private void load(JSONObject jsonObject){
        String name = jsonObject.optString("name");
        type = jsonObject.optString("type");
    }

    public String getRelationLabel(boolean female){
        // An empty or missing type returns null before Session is touched.
        if(TextUtils.isEmpty(type)) return null;

        // Once type is non-empty, Session.getContext() must return a Context.
        Resources res = Session.getContext().getResources();
        // female selects the female form and false selects the male one; for example "child" gives
        // relative_daughter or relative_son. Any type not listed returns null, so callers must
        // handle a missing label.
        switch (type){
            case "parent":
                if(female) return res.getString(AppStrings.relative_mother);
                return res.getString(AppStrings.relative_father);
            case "grandparent":
                if(female) return res.getString(AppStrings.relative_grandmother);
                return res.getString(AppStrings.relative_grandfather);
            case "child":
                if(female) return res.getString(AppStrings.relative_daughter);
                return res.getString(AppStrings.relative_son);
            case "grandchild":
                if(female) return res.getString(AppStrings.relative_granddaughter);
                return res.getString(AppStrings.relative_grandson);
            case "sibling":
                if(female) return res.getString(AppStrings.relative_sister);
                return res.getString(AppStrings.relative_brother);
            default:
                return null;
        }
    }
}

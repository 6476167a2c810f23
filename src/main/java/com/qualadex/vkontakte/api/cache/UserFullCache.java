/*
 * Stores UserProfile objects by user id in a BaseCache named "users_full", separate from the plain
 * "users" cache; getUserFull rebuilds a UserProfile from the saved JSON or returns null.
 */
package com.qualadex.vkontakte.api.cache;

import com.qualadex.vkontakte.api.model.UserProfile;

import org.json.JSONObject;

public class UserFullCache extends BaseCache {
    @Override
    protected String getCacheName() {
        return "users_full";
    }

    @Override
    protected int getCacheVersion() {
        return 1;
    }

    public void saveUserFull(UserProfile u) {
        super.saveObject(u.id, u.json);
    }

    public UserProfile getUserFull(long userId) {
        JSONObject obj = super.loadObject(userId);
        if (obj == null) {
            return null;
        }
        return new UserProfile(obj);
    }
}

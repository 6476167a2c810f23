/*
 * Stores User objects by user id in a BaseCache named "users"; CacheManager.cacheResponse fills it
 * from response profiles, and getUser returns null for an unknown id.
 */
package com.qualadex.vkontakte.api.cache;

import com.qualadex.vkontakte.api.model.User;

import org.json.JSONObject;

public class UserCache extends BaseCache {
    @Override
    protected String getCacheName() {
        return "users";
    }

    @Override
    protected int getCacheVersion() {
        return 1;
    }

    public void saveUser(User u) {
        super.saveObject(u.id, u.json);
    }

    public User getUser(long userId) {
        JSONObject obj = super.loadObject(userId);
        if (obj == null) {
            return null;
        }
        return new User(obj);
    }
}

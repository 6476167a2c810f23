/*
 * Holds one process-wide instance of each cache and gives static access to them. Each getter
 * creates its instance on first use, and initAll builds fresh ones eagerly. clearAll wipes each
 * cache's stored data and drops the instance, so the next getter call starts a new one.
 * cacheResponse feeds the user and group caches from an API response.
 */
package com.qualadex.vkontakte.api.cache;

import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheManager {

    private static UserCache userCache;
    private static UserFullCache userFullCache;
    private static GroupCache groupCache;
    private static GroupFullCache groupFullCache;
    private static FileStorage fileStorage;

    private static MessageCache messageCache;

    private static CityCache cityCache;

    public static CityCache getCityCache() {
        if (cityCache == null) {
            cityCache = new CityCache();
        }
        return cityCache;
    }

    /**
     * Each cache is fetched through its getter before clearing, so one not yet created is built
     * first and its data still removed; the field is then nulled.
     */
    public static void clearAll() {
        getUserCache().clearDisk();
        userCache = null;
        getUserFullCache().clearDisk();
        userFullCache = null;
        getGroupCache().clearDisk();
        groupCache = null;
        getGroupFullCache().clearDisk();
        groupFullCache = null;
        getFileStorage().clearFiles();
        fileStorage = null;
        // MessageCache uses its own clearAll instead of clearDisk.
        getMessageCache().clearAll();
        messageCache = null;
        getCityCache().clearDisk();
        cityCache = null;
    }

    public static FileStorage getFileStorage() {
        if (fileStorage == null) {
            fileStorage = new FileStorage();
        }
        return fileStorage;
    }

    public static GroupCache getGroupCache() {
        if (groupCache == null) {
            groupCache = new GroupCache();
        }
        return groupCache;
    }

    public static GroupFullCache getGroupFullCache() {
        if (groupFullCache == null) {
            groupFullCache = new GroupFullCache();
        }
        return groupFullCache;
    }

    /**
     * Replaces any existing instances without clearing their stored data.
     */
    public static void initAll() {
        userCache = new UserCache();
        userFullCache = new UserFullCache();
        groupCache = new GroupCache();
        groupFullCache = new GroupFullCache();
        fileStorage = new FileStorage();
        messageCache = new MessageCache();
        cityCache = new CityCache();
    }

    public static MessageCache getMessageCache() {
        if (messageCache == null) {
            messageCache = new MessageCache();
        }
        return messageCache;
    }

    /**
     * Reads the optional "profiles" and "groups" arrays; either may be absent, and entries that
     * are not JSON objects are skipped. For example, a response with two profile objects and no
     * groups key stores two users and nothing else.
     */
    public static void cacheResponse(JSONObject response) {
        JSONArray profiles = response.optJSONArray("profiles");
        if (profiles != null) {
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject obj = profiles.optJSONObject(i);
                if (obj != null) {
                    getUserCache().saveUser(new User(obj));
                }
            }
        }

        JSONArray groups = response.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject obj = groups.optJSONObject(i);
                if (obj != null) {
                    getGroupCache().saveGroup(new Group(obj));
                }
            }
        }
    }

    public static UserCache getUserCache() {
        if (userCache == null) {
            userCache = new UserCache();
        }
        return userCache;
    }

    public static UserFullCache getUserFullCache() {
        if (userFullCache == null) {
            userFullCache = new UserFullCache();
        }
        return userFullCache;
    }
}

/*
 * Stores GroupFullProfile objects by group id in a BaseCache named "groups_full", kept apart from
 * the plain "groups" cache; loads rebuild a GroupFullProfile from the saved JSON, or return null.
 */
package com.qualadex.vkontakte.api.cache;

import com.qualadex.vkontakte.api.model.GroupFullProfile;

import org.json.JSONObject;

public class GroupFullCache extends BaseCache {
    @Override
    protected String getCacheName() {
        return "groups_full";
    }

    @Override
    protected int getCacheVersion() {
        return 1;
    }

    public void saveGroupFull(GroupFullProfile u) {
        super.saveObject(u.id, u.json);
    }

    public GroupFullProfile getGroupFull(long groupId) {
        JSONObject obj = super.loadObject(groupId);
        if (obj == null) {
            return null;
        }
        return new GroupFullProfile(obj);
    }
}

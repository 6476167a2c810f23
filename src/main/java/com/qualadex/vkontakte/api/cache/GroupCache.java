/*
 * Stores Group objects by group id in a BaseCache named "groups", saving each group's JSON and
 * building a new Group from it on load; an unknown id yields null.
 */
package com.qualadex.vkontakte.api.cache;

import com.qualadex.vkontakte.api.model.Group;

import org.json.JSONObject;

public class GroupCache extends BaseCache {
    @Override
    protected String getCacheName() {
        return "groups";
    }

    @Override
    protected int getCacheVersion() {
        return 1;
    }

    public void saveGroup(Group u) {
        super.saveObject(u.id, u.json);
    }

    public Group getGroup(long groupId) {
        JSONObject obj = super.loadObject(groupId);
        if (obj == null) {
            return null;
        }
        return new Group(obj);
    }
}

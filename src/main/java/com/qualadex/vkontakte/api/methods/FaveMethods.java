/*
 * Builds bookmark requests for groups, users, links, photos and posts. Single add and remove calls
 * use the plain fave methods, while bulk removal and user listing go through named execute
 * scripts, with bulk removal taking a joined id list. The group methods take a negative owner id
 * and negate it, so -42 becomes group_id 42, while user ids pass as given.
 */
package com.qualadex.vkontakte.api.methods;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.Utils;

import java.util.List;

public class FaveMethods {

    public static ApiRequest addGroup(long groupId) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        return new ApiRequest("fave.addGroup", ap);
    }

    public static ApiRequest addUser(long userId) {
        ApiParams ap = new ApiParams();
        ap.put("user_id", userId);
        return new ApiRequest("fave.addUser", ap);
    }

    public static ApiRequest getLinks(int offset, int count) {
        ApiParams ap = new ApiParams();
        ap.put("offset", offset);
        ap.put("count", count);
        return new ApiRequest("fave.getLinks", ap);
    }

    public static ApiRequest getPhotos(int offset, int count) {
        ApiParams ap = new ApiParams();
        ap.put("offset", offset);
        ap.put("count", count);
        return new ApiRequest("fave.getPhotos", ap);
    }

    /**
     * Only posts ask for extended output; the other list methods send just offset and count.
     */
    public static ApiRequest getPosts(int offset, int count) {
        ApiParams ap = new ApiParams();
        ap.put("offset", offset);
        ap.put("count", count);
        ap.put("extended", Boolean.TRUE);
        return new ApiRequest("fave.getPosts", ap);
    }

    public static ApiRequest getUsers(int offset, int count) {
        ApiParams ap = new ApiParams();
        ap.put("offset", offset);
        ap.put("count", count);
        return new ApiRequest("execute.faveGetUsers", ap);
    }

    public static ApiRequest removeGroup(long groupId) {
        ApiParams ap = new ApiParams();
        ap.put("group_id", -groupId);
        return new ApiRequest("fave.removeGroup", ap);
    }

    /**
     * The list is collapsed into one link_ids value by Utils.joinStrings, so all links go out in a
     * single request.
     */
    public static ApiRequest removeLinks(List<String> list) {
        ApiParams ap = new ApiParams();
        ap.put("link_ids", Utils.joinStrings(list));
        return new ApiRequest("execute.faveRemoveLinks", ap);
    }

    public static ApiRequest removeUser(long userId) {
        ApiParams ap = new ApiParams();
        ap.put("user_id", userId);
        return new ApiRequest("fave.removeUser", ap);
    }

    /**
     * Follows the same pattern as removeLinks, with Utils.joinLongs building the user_ids value.
     */
    public static ApiRequest removeUsers(List<Long> list) {
        ApiParams ap = new ApiParams();
        ap.put("user_ids", Utils.joinLongs(list));
        return new ApiRequest("execute.faveRemoveUsers", ap);
    }

}

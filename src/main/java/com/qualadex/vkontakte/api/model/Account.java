/*
 * Stored login account that pairs a user id with an AccessToken and mirrors both into its JSON as
 * "id" and a serialized "token", so it can be saved and later rebuilt through the JSON
 * constructor.
 */
package com.qualadex.vkontakte.api.model;

import android.content.Context;

import org.json.JSONObject;

import com.qualadex.vkontakte.api.AccessToken;
import com.qualadex.vkontakte.api.Session;

public class Account extends ApiObject {
    public AccessToken token;

    public Account(JSONObject jsonObject){
        super(jsonObject);
        if(jsonObject != null)
            load(jsonObject);
    }

    public Account(long id, AccessToken token){
        // Passing null skips load; a new JSONObject is then created so setId and setToken have
        // somewhere to write.
        this((JSONObject) null);
        json = new JSONObject();
        setId(id);
        setToken(token);
    }

    private void load(JSONObject jsonObject){
        id = jsonObject.optLong("id");
        token = AccessToken.parse(jsonObject.optString("token"));
    }

    private void setId(long id){
        this.id = id;
        try {
            json.put("id", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes this stored account the session's, so its user is logged in.
     */
    public void activate(Context context) {
        Session.setToken(token);
    }

    public void setToken(AccessToken token) {
        this.token = token;
        try {
            // A null token makes serialize() throw NullPointerException, which is caught and
            // printed; the field is still assigned.
            json.put("token", token.serialize());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

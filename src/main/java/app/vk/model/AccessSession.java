/*
 * Holds an account id and its access token and keeps both in step with a backing JSON object. It
 * can be built from JSON or from a uid and a token.
 */
package app.vk.model;

import org.json.JSONObject;

import app.core.AccessToken;

public class AccessSession extends ApiObject {
    public AccessToken token;

    public AccessSession(JSONObject json)
    {
        super(json);
        if (json != null){
            readId(json);
        }
    }

    private void readId(JSONObject json) {
        id = json.optLong("id");
        token = AccessToken.parse(json.optString("token"));
    }

    private void setId(long id) {
        this.id = id;
        try {
            json.put("id", id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setToken(AccessToken value) {
        token = value;
        try {
            json.put("token", value.getValue());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public AccessSession(long uid, AccessToken token) {
        this(null);
        // The json field must exist before setId and setToken run, because both write their values
        // into it.
        json = new JSONObject();
        setId(uid);
        setToken(token);
    }
}

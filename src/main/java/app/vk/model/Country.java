/*
 * Wraps a country JSON object, reading only its title on top of the id.
 */
package app.vk.model;

import org.json.JSONObject;

public class Country extends ApiObject {
    public String title;

    public Country(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject v) {
        title = v.optString("title");
    }
}

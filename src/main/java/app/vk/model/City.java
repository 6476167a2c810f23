/*
 * Wraps a city JSON object, reading title, region and area as strings that are empty when their
 * keys are absent; the id comes from ApiObject.
 */
package app.vk.model;

import org.json.JSONObject;

public class City extends ApiObject {
    public String title;
    public String area;
    public String region;

    public City(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject v) {
        title = v.optString("title");
        region = v.optString("region");
        area = v.optString("area");
    }
}

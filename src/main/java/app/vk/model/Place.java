/*
 * Reads a location record from JSON: title, address, coordinates, check-in count and numeric
 * country and city ids. Missing coordinates become NaN through optDouble, while missing numbers
 * and strings give 0 or empty.
 */
package app.vk.model;

import org.json.JSONObject;

public class Place extends ApiObject {

    public String title;
    public String address;
    public double latitude;
    public double longitude;
    public int checkins;
    public long country;
    public long city;

    public Place(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject json) {
        title = json.optString("title");
        latitude = json.optDouble("latitude");
        longitude = json.optDouble("longitude");
        checkins = json.optInt("checkins");
        country = json.optLong("country");
        city = json.optLong("city");
        address = json.optString("address");
    }
}

/*
 * Maps one school entry from JSON onto plain fields, keeping the type both as a number and as
 * text.
 */
package app.vk.model;

import org.json.JSONObject;

public class School extends ApiObject {
    public int country;
    public int city;
    public String name;
    public int yearFrom;
    public int yearTo;
    public int yearGraduated;
    public String className;
    public String speciality;
    public int type;
    public String typeString;

    public School(JSONObject json) {
        super(json);
        readId(json);
    }

    /**
     * Missing keys leave ints at 0 and strings empty, because optInt and optString fall back to
     * those defaults.
     */
    private void readId(JSONObject json) {
        country = json.optInt("country");
        city = json.optInt("city");
        name = json.optString("name");
        yearFrom = json.optInt("year_from");
        yearTo = json.optInt("year_to");
        yearGraduated = json.optInt("year_graduated");
        className = json.optString("class");
        speciality = json.optString("speciality");
        type = json.optInt("type");
        typeString = json.optString("type_str");
    }
}

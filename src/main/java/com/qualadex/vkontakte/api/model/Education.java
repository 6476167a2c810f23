/*
 * Education entry read from JSON: name, city id, start, end and graduation years, class and
 * speciality. When a key is missing, optInt gives 0 and optString gives an empty string.
 */
package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

public class Education extends ApiObject {
    public String name;
    public int city;
    public int yearFrom;
    public int yearTo;
    public int yearGraduated;
    public String speciality;
    public String className;

    public Education(JSONObject jsonObject) {
        super(jsonObject);
        load(jsonObject);
    }

    private void load(JSONObject jsonObject){
        int country = jsonObject.optInt("country");
        city = jsonObject.optInt("city");
        name = jsonObject.optString("name");
        yearFrom = jsonObject.optInt("year_from");
        yearTo = jsonObject.optInt("year_to");
        yearGraduated = jsonObject.optInt("year_graduated");
        className = jsonObject.optString("class");
        speciality = jsonObject.optString("speciality");
        int type = jsonObject.optInt("type");
        String typeName = jsonObject.optString("type_str");
    }
}

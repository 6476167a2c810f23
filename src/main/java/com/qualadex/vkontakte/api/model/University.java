/*
 * Reads one university entry of a profile, keeping name, faculty name, chair name and graduation
 * year; missing strings become empty.
 */
package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

/**
 * University entry from a profile; the id is read by ApiObject from "id".
 */
public class University extends ApiObject {

    public String name;
    public String facultyName;
    public int graduationYear;
    public String chairName;

    public University(JSONObject json) {
        super(json);

        parse(json);
    }

    private void parse(JSONObject json) {
        int countryId = json.optInt("country");
        int cityId = json.optInt("city");
        name = json.optString("name");
        String facultyId = json.optString("faculty");
        facultyName = json.optString("faculty_name");
        int chairId = json.optInt("chair");
        chairName = json.optString("chair_name");
        // optInt falls back to 0, so a graduationYear of 0 means the year was missing or not a
        // number.
        graduationYear = json.optInt("graduation");
        String educationForm = json.optString("education_form");
        String educationStatus = json.optString("education_status");
    }

}

/*
 * Maps one university entry from JSON: location, name, faculty and chair ids with their names,
 * graduation year, and education form and status.
 */
package app.vk.model;

import org.json.JSONObject;

public class University extends ApiObject {
    public int country;
    public int city;
    public String name;
    public String faculty;
    public String facultyName;
    public int chair;
    public String chairName;
    public int graduation;
    public String educationForm;
    public String educationStatus;

    public University(JSONObject json) {
        super(json);
        readId(json);
    }

    /**
     * Absent keys become 0 or an empty string through the optInt and optString defaults.
     */
    private void readId(JSONObject json) {
        country = json.optInt("country");
        city = json.optInt("city");
        name = json.optString("name");
        faculty = json.optString("faculty");
        facultyName = json.optString("faculty_name");
        chair = json.optInt("chair");
        chairName = json.optString("chair_name");
        graduation = json.optInt("graduation");
        educationForm = json.optString("education_form");
        educationStatus = json.optString("education_status");
    }
}

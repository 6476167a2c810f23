/*
 * Shows the account's profile fields as an editable preference screen and saves each edited field
 * to the server. loadProfile fetches the profile, keeps it in profileResponse and passes it to
 * buildProfileScreen. That method lays out name, gender, birthday, birthday visibility and
 * relation entries, plus read-only partner, country and city rows. Each editable entry gets a
 * ProfileFieldChangeListener for its server field, which changes the shown title only after the
 * server confirms the change. The static label arrays must be filled in onActivityCreated before
 * any build, because both the builder and the listener index them by the numeric field value.
 */
package app.settings;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.DatePicker;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.SettingsActivity;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;

import api.requests.AccountRequests;

import app.ui.BundleParamCache;
import app.vk.model.User;

import org.json.JSONObject;

public class ProfileInfoFragment extends PreferenceFragment {

    /**
     * Last "response" object for the profile. It is null until loaded or restored, and it is saved
     * into the instance state only when present.
     */
    private JSONObject profileResponse;

    /**
     * Static so the static listener class can read them; the index of each label is the numeric
     * value the server uses for that field.
     */
    private static CharSequence[] genderNames;
    private static CharSequence[] visibilityNames;
    /**
     * Rebuilt on every screen build from the female or male array, so it follows the gender in the
     * last reply.
     */
    private static CharSequence[] relationNames;

    /**
     * Replaces the preference screen on every call, so a restored build followed by a fresh load
     * just redraws. Each list entry shows the chosen label as its title and the field caption as
     * its summary. Every lookup of a label by index sits in its own try, so an out-of-range value
     * only leaves that title unset; other errors end the build where they occur.
     */
    private void buildProfileScreen(JSONObject response) {
        try {

            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(screen);

            final PreferenceCategory namesCategory = new PreferenceCategory(screen.getContext());
            namesCategory.setTitle(R.string.pref_cat_common_info);
            screen.addPreference(namesCategory);

            final EditTextPreference firstNamePref = new EditTextPreference(screen.getContext());
            firstNamePref.setTitle(response.optString("first_name"));
            // The default value gives the edit dialog the current name as its starting text.
            firstNamePref.setDefaultValue(response.optString("first_name"));
            firstNamePref.setOnPreferenceChangeListener(new ProfileFieldChangeListener("first_name"));
            namesCategory.addPreference(firstNamePref);

            final EditTextPreference lastNamePref = new EditTextPreference(screen.getContext());
            lastNamePref.setTitle(response.optString("last_name"));
            lastNamePref.setDefaultValue(response.optString("last_name"));
            lastNamePref.setOnPreferenceChangeListener(new ProfileFieldChangeListener("last_name"));
            namesCategory.addPreference(lastNamePref);

            // Keys are the indexes into genderNames, so "1" selects the second label.
            CharSequence[] keys = new CharSequence[] { "0", "1", "2" };
            final ListPreference genderPref = new ListPreference(screen.getContext());
            genderPref.setSummary(R.string.pref_title_sex);
            try {
                // optInt gives 0 for a missing field, which picks the first label, the not-set
                // text.
                genderPref.setTitle(genderNames[response.optInt("sex")]);
            } catch (Exception ex) { ex.printStackTrace(); }
            genderPref.setEntryValues(keys);
            genderPref.setEntries(genderNames);
            genderPref.setDefaultValue(response.optString("sex"));
            genderPref.setOnPreferenceChangeListener(new ProfileFieldChangeListener("sex"));
            namesCategory.addPreference(genderPref);

            final PreferenceCategory bdCategory = new PreferenceCategory(screen.getContext());
            bdCategory.setTitle(R.string.pref_cat_birthday);
            screen.addPreference(bdCategory);

            final Preference bdPref = new Preference(screen.getContext());
            String bdate = response.optString("bdate");
            // An empty date or "0.0.0" counts as unset and shows the not-set text.
            bdPref.setTitle(TextUtils.isEmpty(bdate) || "0.0.0".equals(bdate) ? getString(R.string.not_set) : bdate);
            bdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference clickedPreference) {
                    // Plain preferences never fire their change listener themselves, so the date
                    // callback calls it by hand with the new title. For example, 5 March 1990
                    // arrives as monthOfYear 2 and becomes "05.03.1990".
                    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            //перегоняем НОВОЕ название
                            clickedPreference.getOnPreferenceChangeListener().onPreferenceChange(clickedPreference, String.format("%02d.%02d.%04d", dayOfMonth, monthOfYear + 1, year));
                        }
                    };
                    // The current title is parsed as day.month.year. A title that is not a date
                    // throws on the first number, the error is printed, and the defaults 1.1.1990
                    // remain.
                    String bd = clickedPreference.getTitle().toString();
                    int day = 1, month = 1, year = 1990;
                    try {
                        String[] parts = bd.split("\\.");
                        if (parts.length > 0 && !TextUtils.isEmpty(parts[0])) day = Integer.parseInt(parts[0]);
                        if (parts.length > 1 && !TextUtils.isEmpty(parts[1])) month = Integer.parseInt(parts[1]);
                        if (parts.length > 2 && !TextUtils.isEmpty(parts[2])) year = Integer.parseInt(parts[2]);
                    } catch (Exception e) { e.printStackTrace(); }
                    // An out-of-range day or year falls back to the defaults before the dialog
                    // sees it.
                    if (day<=0 || day>31) day = 1;
                    if (year<=0) year = 1990;
                    // The dialog counts months from zero, so "05.03.1990" opens at month index 2.
                    if (month<0 || month>12) month = -1; else month--;
                    DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateSetListener, year, month, day);
                    dpd.setTitle(R.string.pref_cat_birthday);
                    dpd.show();
                    return true;
                }
            });
            // Must be set before any click, because the date callback fetches this listener to
            // save the new date.
            bdPref.setOnPreferenceChangeListener(new ProfileFieldChangeListener("bdate"));
            bdCategory.addPreference(bdPref);

            CharSequence[] visibleKeys = new CharSequence[] { "0", "1", "2" };
            final ListPreference visiblePref = new ListPreference(screen.getContext());
            visiblePref.setSummary(R.string.pref_title_visibility);
            try {
                // optInt reads a missing visibility as 0, which picks the first label.
                visiblePref.setTitle(visibilityNames[response.optInt("bdate_visibility")]);
            } catch (Exception ex) { ex.printStackTrace(); }
            visiblePref.setEntryValues(visibleKeys);
            visiblePref.setEntries(visibilityNames);
            visiblePref.setDefaultValue(response.optString("bdate_visibility"));
            visiblePref.setOnPreferenceChangeListener(new ProfileFieldChangeListener("bdate_visibility"));
            bdCategory.addPreference(visiblePref);

            PreferenceCategory relationCategory = new PreferenceCategory(screen.getContext());
            relationCategory.setTitle(R.string.pref_cat_relation);
            screen.addPreference(relationCategory);

            // Nine keys, "0" to "8", are indexes into relationNames.
            CharSequence[] relationKeys = new CharSequence[] { "0", "1", "2", "3", "4", "5", "6", "7", "8"  };
            // A sex value of 1 matches the female label in genderNames, so it selects the female
            // wording of the relation names.
            relationNames = getResources().getStringArray(response.optInt("sex")==1 ? R.array.relation_female : R.array.relation_male);

            final ListPreference relationPref = new ListPreference(screen.getContext());
            try {
                relationPref.setTitle(relationNames[response.optInt("relation")]);
            } catch (Exception ex) { ex.printStackTrace(); }
            relationPref.setEntryValues(relationKeys);
            relationPref.setEntries(relationNames);
            relationPref.setDefaultValue(response.optString("relation"));
            relationPref.setOnPreferenceChangeListener(new ProfileFieldChangeListener("relation"));
            relationCategory.addPreference(relationPref);

            JSONObject partner = response.optJSONObject("relation_partner");
            // Partner, country and city rows are disabled and serve as display only; each appears
            // only when the reply holds that object.
            if (partner != null) {
                Preference partnerPref = new Preference(screen.getContext());
                partnerPref.setTitle(new User(partner).getFullName());
                partnerPref.setEnabled(false);
                relationCategory.addPreference(partnerPref);
            }

            PreferenceCategory cityCategory = new PreferenceCategory(screen.getContext());
            cityCategory.setTitle(R.string.pref_cat_city);
            screen.addPreference(cityCategory);

            JSONObject country = response.optJSONObject("country");
            if (country != null) {
                Preference countryPref = new Preference(screen.getContext());
                countryPref.setTitle(country.optString("title"));
                countryPref.setEnabled(false);
                cityCategory.addPreference(countryPref);
            }

            JSONObject city = response.optJSONObject("city");
            if (city != null) {
                Preference cityPref = new Preference(screen.getContext());
                cityPref.setTitle(city.optString("title"));
                cityPref.setEnabled(false);
                cityCategory.addPreference(cityPref);
            }


        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Filled before super and before any build, because buildProfileScreen and the listener
        // index these arrays. The order of each array must match the keys "0", "1", "2".
        genderNames = new CharSequence[]{ getString(R.string.not_set), getString(R.string.sex_female), getString(R.string.sex_male) };
        visibilityNames = new CharSequence[]{ getString(R.string.pref_bdate_do_not_show), getString(R.string.pref_bdate_show), getString(R.string.pref_bdate_show_partial) };
        super.onActivityCreated(savedInstanceState);
        SettingsActivity activity = (SettingsActivity)getActivity();
        if (activity != null)
            activity.getSupportActionBar().setTitle(R.string.pref_settings_profile_info);
        // A restored reply draws the screen at once; loadProfile still runs and redraws it with
        // fresh data.
        if (savedInstanceState != null) {
            profileResponse = BundleParamCache.getJsonObject(savedInstanceState.getString("jResponse"));
            if (profileResponse != null) {
                buildProfileScreen(profileResponse);
            }
        }
        loadProfile();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (profileResponse != null) {
            // Only the string that BundleParamCache.putObject returns goes into the bundle;
            // getJsonObject turns it back into the object on restore.
            outState.putString("jResponse", BundleParamCache.putObject(profileResponse));
        }
    }

    private void loadProfile() {
        AccountRequests.getProfileInfo().enqueue(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try
                {
                    // A missing "response" yields null. buildProfileScreen then stops inside its
                    // own catch, after installing a screen that holds only the first category.
                    profileResponse = response.json.optJSONObject("response");
                    buildProfileScreen(profileResponse);
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
    }

    /**
     * Sends one named profile field to the server whenever its preference changes; the field name
     * decides how the confirmed value is shown.
     */
    private static class ProfileFieldChangeListener implements Preference.OnPreferenceChangeListener {

        private String fieldName;

        public ProfileFieldChangeListener(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            final String newValueStr = (String)newValue;
            // The value is sent as is: an index string for list fields, the typed text for names,
            // and the formatted date for "bdate".
            AccountRequests.saveProfileInfo(fieldName, newValueStr).enqueue(new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    JSONObject res = response.json.optJSONObject("response");
                    // A reply without "response" leaves the title untouched.
                    if (res == null) return;
                    // Any "changed" value other than 1 means the server did not apply the change.
                    // If a "name_request" object with "lang" came back, that text is shown as a
                    // toast, and the title keeps its old value.
                    if (res.optInt("changed")!=1)
                    {
                        JSONObject updateError = res.optJSONObject("name_request");
                        if (updateError!=null && updateError.has("lang")) {
                            Program.showToast(updateError.optString("lang"));
                        }
                        return;
                    }
                    try {
                        // List fields map the index back to its label, so "2" for "sex" shows
                        // genderNames[2]; names and dates show the value itself.
                        switch (fieldName) {
                            case "sex": preference.setTitle(genderNames[Integer.parseInt(newValueStr)]); break;
                            case "relation": preference.setTitle(relationNames[Integer.parseInt(newValueStr)]); break;
                            case "bdate_visibility": preference.setTitle(visibilityNames[Integer.parseInt(newValueStr)]); break;
                            default: preference.setTitle(newValueStr); break;
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }

                @Override
                public void onError(ApiError error) {
                    super.onError(error);
                }
            });
            // Returning true lets the preference accept the new value at once, while its title
            // waits for the server.
            return true;
        }
    }

}

/*
 * Handles the server reply for one profile field save. When "changed" is 1, it updates the
 * preference title. The fields sex, bdate_visibility and relation use the submitted value as an
 * index into ProfileInfoFragment's option arrays, and any other field shows the value itself.
 * Otherwise, a name_request carrying "lang" has that text shown as a toast. Errors go to
 * ApiCallback's default handling.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.preference.Preference;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiResponse;

import org.json.JSONObject;

class ProfileFieldCallback extends ApiCallback {
    final ProfileFieldChangeListener parent;
    final Preference preference;
    final String value;

    ProfileFieldCallback(ProfileFieldChangeListener parent, Preference preference, String value) {
        this.parent = parent;
        this.preference = preference;
        this.value = value;
    }

    @Override
    public void onError(ApiError error) {
        super.onError(error);
    }

    @Override
    public void onSuccess(ApiResponse response) {

        // A missing or non-object "response" makes optJSONObject return null, and the preference
        // is left unchanged.
        JSONObject data = response.json.optJSONObject("response");
        if (data != null) {
            // optInt gives 0 when "changed" is missing, so a missing key counts as not changed.
            if (data.optInt("changed") != 1) {
                JSONObject nameRequest = data.optJSONObject("name_request");
                if (nameRequest != null && nameRequest.has("lang"))
                    Program.showToast(nameRequest.optString("lang"));
            }
            else {
                try {
                    switch (parent.fieldName) {
                        case "sex":
                            CharSequence[] sexOptions = ProfileInfoFragment.sexNames;
                            // For example, value "2" for sex selects sexOptions[2]. A non-numeric
                            // or out-of-range value throws, the catch below takes it, and the
                            // title stays as it was.
                            preference.setTitle(sexOptions[Integer.parseInt(value)]);
                            break;
                        case "bdate_visibility":
                            CharSequence[] visibilityOptions = ProfileInfoFragment.visibilityNames;
                            preference.setTitle(visibilityOptions[Integer.parseInt(value)]);
                            break;
                        case "relation":
                            CharSequence[] relationOptions = ProfileInfoFragment.relationNames;
                            preference.setTitle(relationOptions[Integer.parseInt(value)]);
                            break;
                        default:
                            preference.setTitle(value);
                            break;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }
}

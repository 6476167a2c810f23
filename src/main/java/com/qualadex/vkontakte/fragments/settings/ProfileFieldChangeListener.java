/*
 * Sends one profile field's new value to the server with saveProfileInfo under the field name
 * given at construction, and routes the reply to ProfileFieldCallback.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.preference.Preference;

import com.qualadex.vkontakte.api.Session;

class ProfileFieldChangeListener implements Preference.OnPreferenceChangeListener {
    String fieldName;

    public ProfileFieldChangeListener(String name) {
        fieldName = name;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must be a String or the cast throws. Returning true accepts the value at once,
        // before the server has answered.
        String strValue = (String)newValue;
        Session.accountMethods.saveProfileInfo(fieldName, strValue).execute(new ProfileFieldCallback(this, preference, strValue));
        return true;
    }
}

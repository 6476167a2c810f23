/*
 * Opens a date picker for the birthday entry, seeded by parsing the entry's title as
 * day.month.year, and hands the chosen date to a DatePreferenceListener bound to that entry.
 * Missing or empty parts default to day 1, month 1 and year 1990.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.app.DatePickerDialog;
import android.preference.Preference;
import android.text.TextUtils;

import com.qualadex.vkontakte.R;

class BirthdayClickListener implements Preference.OnPreferenceClickListener {

    final ProfileInfoFragment fragment;

    BirthdayClickListener(ProfileInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Set date listener
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePreferenceListener(this, preference);

        // Parse date; parts parsed before a failure are kept
        String date = preference.getTitle().toString();
        // Day and month start at 1, so values parsed before a failure are kept; year is assigned
        // on every path.
        int day = 1, month = 1, year;
        try {
            String[] dateParts = date.split("\\.");
            day = dateParts.length > 0 && !TextUtils.isEmpty(dateParts[0]) ? Integer.parseInt(dateParts[0]) : 1;
            month = dateParts.length > 1 && !TextUtils.isEmpty(dateParts[1]) ? Integer.parseInt(dateParts[1]) : 1;
            // A date without a year, such as "5.3", gets 1990.
            year = dateParts.length > 2 && !TextUtils.isEmpty(dateParts[2]) ? Integer.parseInt(dateParts[2]) : 1990;
        } catch (Exception e) {
            e.printStackTrace();
            year = 1990;
        }

        // Check range
        if (day <= 0 || day > 31) day = 1;
        if (month <= 0 || month > 12) month = 1;
        if (year <= 0) year = 1990;

        // Create data picker
        DatePickerDialog datePicker = new DatePickerDialog(fragment.getActivity(), dateSetListener, year, --month, day);
        datePicker.setTitle(R.string.pref_cat_birthday);
        datePicker.show();
        return true;
    }
}

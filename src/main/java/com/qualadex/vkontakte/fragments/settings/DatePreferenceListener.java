/*
 * Receives the date picked in a dialog, writes it into the preference title as "DD.MM.YYYY", and
 * hands that title to the preference's own change listener as the new value.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.app.DatePickerDialog;
import android.preference.Preference;
import android.widget.DatePicker;

class DatePreferenceListener implements DatePickerDialog.OnDateSetListener {

    final BirthdayClickListener fragment;
    final Preference preference;

    DatePreferenceListener(BirthdayClickListener fragment, Preference preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are zero-based, hence the +1. For example, 5 March 1990 arrives as
        // (1990, 2, 5) and becomes "05.03.1990".
        preference.setTitle(String.format("%02d.%02d.%04d", dayOfMonth, monthOfYear+1, year));
        // This line requires a change listener to be set on the preference; otherwise the call
        // throws NullPointerException.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, preference.getTitle());
    }
}

/*
 * Runs the notification settings screen. onCreate loads the XML, registers on the default shared
 * preferences and shows the sleep-mode start and end times as summaries. Tapping either time opens
 * a 24-hour time picker, and the picked time is saved as two-digit "HH:mm". The ringtone rows are
 * enabled from the melody and default-ringtone flags, and the ringtone row shows the chosen
 * sound's title. Later changes to the three ringtone keys only redo that row state; every other
 * key sends the whole notification settings JSON to the server. onDestroy removes the listener.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;

public class SettingsNotificationFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Takes the text before the first ':'; for example, "23:05" gives 23. Text with no digits
     * before the colon throws NumberFormatException.
     */
    private int parseHour(String time) {
        return Integer.parseInt(time.split(":")[0]);
    }

    /**
     * For example, "23:05" gives 5; text with no ':' throws ArrayIndexOutOfBoundsException.
     */
    private int parseMinute(String time) {
        return Integer.parseInt(time.split(":")[1]);
    }

    /**
     * Returns null when RingtoneManager cannot resolve the stored URI, which leaves the ringtone
     * summary empty.
     */
    private String getRingtoneTitle() {
        Uri ringtoneUri = com.qualadex.vkontakte.Settings2.getRingtone();
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
        return ringtone != null ? ringtone.getTitle(Program.getAppContext()) : null;
    }

    /**
     * Pads both parts to two digits, so (7, 5) gives "07:05" and (23, 45) gives "23:45"; parseHour
     * and parseMinute read this format back.
     */
    private String formatTime(int hour, int minute) {
        StringBuilder sb = new StringBuilder();
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        sb.append(':');
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_notification);
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).
                registerOnSharedPreferenceChangeListener(this);

        final Preference sleepModeStartPref = findPreference("pref_sleep_mode_start");
        sleepModeStartPref.setSummary(com.qualadex.vkontakte.Settings2.getSleepModeStart());
        sleepModeStartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String val = com.qualadex.vkontakte.Settings2.getSleepModeStart();
                TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view,
                                          int hourOfDay,
                                          int minute) {
                        // commit also fires onSharedPreferenceChanged, whose else branch uploads
                        // the push settings for this new time.
                        String timeText = formatTime(hourOfDay, minute);
                        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().
                                putString("pref_sleep_mode_start", timeText).commit();
                        // The summary is set here because the change listener does not update the
                        // sleep-mode rows.
                        sleepModeStartPref.setSummary(timeText);
                    }
                };

                // The picker opens at the stored time; the final true selects 24-hour mode.
                TimePickerDialog dialog = new TimePickerDialog(getActivity(), callBack,
                        parseHour(val), parseMinute(val), true);
                dialog.setTitle(R.string.pref_sleep_mode_start_title);
                dialog.show();
                return true;
            }
        });

        final Preference sleepModeEndPref = findPreference("pref_sleep_mode_end");
        sleepModeEndPref.setSummary(com.qualadex.vkontakte.Settings2.getSleepModeEnd());
        sleepModeEndPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String val = com.qualadex.vkontakte.Settings2.getSleepModeEnd();
                TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view,
                                          int hourOfDay,
                                          int minute) {
                        String timeText = formatTime(hourOfDay, minute);
                        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().
                                putString("pref_sleep_mode_end", timeText).commit();
                        sleepModeEndPref.setSummary(timeText);
                    }
                };

                TimePickerDialog dialog = new TimePickerDialog(getActivity(), callBack,
                        parseHour(val), parseMinute(val), true);
                dialog.setTitle(R.string.pref_sleep_mode_end_title);
                dialog.show();
                return true;
            }
        });

        findPreference("pref_ringtone_default").
                setEnabled(com.qualadex.vkontakte.Settings2.isNotifyMelody());
        // The custom ringtone row is usable only when the melody is on and the default ringtone is
        // not chosen.
        findPreference("pref_ringtone").
                setEnabled(com.qualadex.vkontakte.Settings2.isNotifyMelody() &&
                        !com.qualadex.vkontakte.Settings2.isRingtoneDefault());
        findPreference("pref_ringtone").setSummary(getRingtoneTitle());
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).
                unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // These three keys share one refresh because each of them affects whether the ringtone
        // rows are enabled and what title is shown.
        if (key.equals("pref_ringtone") || key.equals("pref_ringtone_default")
                || key.equals("pref_notify_melody")) {

            findPreference("pref_ringtone_default").
                    setEnabled(com.qualadex.vkontakte.Settings2.isNotifyMelody());
            findPreference("pref_ringtone").
                    setEnabled(com.qualadex.vkontakte.Settings2.isNotifyMelody() &&
                            !com.qualadex.vkontakte.Settings2.isRingtoneDefault());
            findPreference("pref_ringtone").setSummary(getRingtoneTitle());
        } else {
            // Every other key, including the sleep-mode times, resends the full notification
            // settings; the request is fired without a callback.
            Session.accountMethods.
                    setPushSettings(com.qualadex.vkontakte.Settings2.getNotifySettingsJson()).execute();
        }
    }
}

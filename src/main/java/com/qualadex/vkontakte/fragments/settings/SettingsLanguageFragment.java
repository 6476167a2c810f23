/*
 * Offers a fixed list of four interface languages, built in code rather than from XML. Each
 * entry's key is the language value. One shared click listener saves that value through
 * Settings2.setLang and applies the locale to the app context. It then relaunches the app's launch
 * activity in a cleared task, so screens are created again under the new locale.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.qualadex.vkontakte.Program;

public class SettingsLanguageFragment  extends PreferenceFragment {

    /**
     * One instance serves every entry; it reads the language from the clicked preference's key, so
     * each key must be a value Settings2.setLang accepts.
     */
    private Preference.OnPreferenceClickListener languageClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            com.qualadex.vkontakte.Settings2.setLang(preference.getKey());
            com.qualadex.vkontakte.Program.applyLocale(Program.getAppContext());
            Intent i = Program.getAppContext().getPackageManager()
                    .getLaunchIntentForPackage( Program.getAppContext().getPackageName() );
            // NEW_TASK is required because the start comes from the application context, and
            // CLEAR_TASK removes the screens built under the old locale.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Program.getAppContext().startActivity(i);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is built programmatically; adding a language means creating one more
        // Preference with a key, a title and this listener.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        Preference pref = new Preference(getActivity());
        pref.setKey("en");
        pref.setTitle("English");
        pref.setOnPreferenceClickListener(languageClickListener);
        root.addPreference(pref);

        pref = new Preference(getActivity());
        pref.setKey("ru");
        pref.setTitle("Русский");
        pref.setOnPreferenceClickListener(languageClickListener);
        root.addPreference(pref);

        pref = new Preference(getActivity());
        pref.setKey("uk");
        pref.setTitle("Українська");
        pref.setOnPreferenceClickListener(languageClickListener);
        root.addPreference(pref);

        pref = new Preference(getActivity());
        pref.setKey("be");
        pref.setTitle("Беларуская (тарашкевіца)");
        pref.setOnPreferenceClickListener(languageClickListener);
        root.addPreference(pref);

        setPreferenceScreen(root);
    }
}

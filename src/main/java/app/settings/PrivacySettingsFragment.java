/*
 * Shows the account's privacy options as a preference screen built from a server reply, and sends
 * each change back to the server. loadSettings fetches the reply, keeps it in settingsResponse and
 * passes it to buildScreen. buildScreen makes one category per entry in "sections" and fills it
 * with a PrivacyListPreference for every setting whose section name matches. Every such preference
 * shares onSettingChangeListener, which updates the PrivacySetting model and sends the new value.
 * The stored reply survives recreation through BundleParamCache, so the screen can be redrawn
 * before the fresh request returns.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.SettingsActivity;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;

import api.requests.AccountRequests;

import app.ui.BundleParamCache;
import app.vk.model.PrivacySetting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacySettingsFragment extends PreferenceFragment {

    /**
     * Last "response" object from the server. It is null until the first load finishes or a saved
     * copy is restored, and it is written to the saved state only when present.
     */
    JSONObject settingsResponse;

    /**
     * Shared by every privacy entry; the cast in the handler assumes the preference is a
     * PrivacyListPreference.
     */
    Preference.OnPreferenceChangeListener onSettingChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            final PrivacySetting setting = ((PrivacyListPreference)preference).getSetting();
            String newValueStr = (String)newValue;
            final String oldValue = setting.getCategory();
            // The model takes the new value at once, while the visible summary changes only after
            // the server answers with success.
            setting.setCategory(newValueStr);
            AccountRequests.setPrivacy(setting.key, newValueStr).enqueue(new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // Picking a value turns the summary into privacyLabel of that value, the same
                    // label the list shows for it.
                    preference.setSummary(PrivacySetting.privacyLabel((String)newValue));
                }

                @Override
                public void onError(ApiError error) {
                    setting.setCategory(oldValue);
                    ((ListPreference)preference).setValue(oldValue);
                    super.onError(error);
                }
            });
            // Returning true lets the list accept the choice immediately instead of waiting for
            // the request.
            return true;
        }
    };

    /**
     * Replaces the whole preference screen, so calling it twice (restored state, then fresh load)
     * simply redraws. Settings are parsed first; then every setting is scanned for each section. A
     * setting whose section matches no section name is never shown, and a section with no matching
     * settings appears as an empty category. Any parse error is printed and leaves whatever was
     * already added.
     */
    private void buildScreen(JSONObject response) {
        try
        {
            JSONArray items = response.getJSONArray("settings");
            if (items != null) {
                ArrayList<PrivacySetting> settings = new ArrayList<PrivacySetting> (items.length());
                for (int i=0; i<items.length(); i++) {
                    settings.add(new PrivacySetting(items.getJSONObject(i)));
                }
                JSONArray sections = response.getJSONArray("sections");
                if (sections != null) {
                    PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
                    setPreferenceScreen(screen);
                    for (int i=0; i<sections.length(); i++) {
                        JSONObject section = sections.optJSONObject(i);
                        if (section != null) {
                            final PreferenceCategory category = new PreferenceCategory(screen.getContext());
                            category.setTitle(section.optString("title"));
                            screen.addPreference(category);
                            final String sectionName = section.optString("name");
                            for (int j=0; j<settings.size(); j++) {
                                final PrivacySetting setting = settings.get(j);
                                if (TextUtils.equals(setting.section, sectionName))
                                {
                                    final ListPreference privacyPref = new PrivacyListPreference(screen.getContext(), setting);
                                    privacyPref.setTitle(setting.title);
                                    // The summary shows the readable label of the current value,
                                    // not the raw value.
                                    privacyPref.setSummary(PrivacySetting.privacyLabel(setting.getCategory()));
                                    privacyPref.setOnPreferenceChangeListener(onSettingChangeListener);
                                    category.addPreference(privacyPref);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SettingsActivity activity = (SettingsActivity)getActivity();
        if (activity != null)
            activity.getSupportActionBar().setTitle(R.string.pref_privacy_title);
        // A restored reply draws the screen straight away; loadSettings still runs afterwards and
        // redraws it with fresh data.
        if (savedInstanceState != null) {
            settingsResponse = BundleParamCache.getJsonObject(savedInstanceState.getString("jResponse"));
            if (settingsResponse != null) {
                buildScreen(settingsResponse);
            }
        }
        loadSettings();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (settingsResponse != null) {
            // The bundle holds only the string that BundleParamCache.putObject returns, and
            // getJsonObject turns it back into the object on restore.
            outState.putString("jResponse", BundleParamCache.putObject(settingsResponse));
        }
    }

    private void loadSettings() {
        AccountRequests.getPrivacySettings().enqueue(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try
                {
                    // A missing "response" gives null, and buildScreen then fails inside its own
                    // catch, leaving the screen unchanged.
                    settingsResponse = response.json.optJSONObject("response");
                    buildScreen(settingsResponse);
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
    }

    /**
     * List preference bound to one PrivacySetting, so the shared change listener can find which
     * setting was edited.
     */
    public static class PrivacyListPreference extends ListPreference{

        private PrivacySetting setting;

        PrivacyListPreference(Context context, PrivacySetting setting) {
            super(context);
            this.setting = setting;
            // Entry values are the raw supported values and entries are their labels, index for
            // index. For values a and b, the list shows privacyLabel(a) and privacyLabel(b) and
            // reports a or b on selection.
            CharSequence[] keys = new CharSequence[setting.supportedValues.size()];
            CharSequence[] lbs = new CharSequence[setting.supportedValues.size()];
            for (int i=0; i<keys.length; i++) {
                keys[i] = setting.supportedValues.get(i);
                lbs[i] = PrivacySetting.privacyLabel(setting.supportedValues.get(i));
            }
            setEntryValues(keys);
            setEntries(lbs);
            // The current category becomes the default value, so the list opens with it selected.
            setDefaultValue(setting.getCategory());
        }

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
            TextView tv = (TextView)view.findViewById(android.R.id.title);
            // Lets long setting titles wrap onto several lines instead of being cut to one.
            if (tv != null) tv.setSingleLine(false);

        }

        PrivacySetting getSetting() {
            return setting;
        }
   }
}

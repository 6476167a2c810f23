/*
 * Runs the appearance settings: the theme choice and a chat background image. onCreate loads the
 * XML, registers on the default shared preferences, shows the theme's entry and uses the current
 * background as the row's icon. Tapping the background row asks for storage permission and then
 * opens an image chooser. onActivityResult scales the picked image, saves it as a new JPEG in app
 * storage, stores its path and deletes the previous file. A theme change restarts from
 * MainActivity, and a background change redraws the icon.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.ImageTransforms;

import java.io.File;

public class SettingsUiFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result of the chooser started below with request code 32769 is handled here;
        // everything else goes to the base class.
        if (requestCode == 32769 && resultCode == Activity.RESULT_OK) {
            try {
                // The timestamp gives each pick a new file name, so saving never overwrites the
                // file the preference still points to.
                File destinationFile = new File(Program.getAppContext().getFilesDir(), "chat_background"+System.currentTimeMillis()+".jpg");
                // The picked image is loaded through ImageTransforms.loadScaledBitmap with 1280 as
                // the size argument before it is saved.
                Bitmap bitmap = ImageTransforms.loadScaledBitmap(data.getData(), 1280);
                if (ImageTransforms.saveBitmapAsJpeg(bitmap, destinationFile.getAbsolutePath())) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
                    String previousPath = prefs.getString("pref_key_chat_background", null);
                    // The old file is deleted only after the new path commits, so a failed write
                    // keeps the old background both stored and on disk. The commit also triggers
                    // onSharedPreferenceChanged, which redraws the icon.
                    if (prefs.edit().putString("pref_key_chat_background", destinationFile.getAbsolutePath()).commit()
                            && previousPath != null) {
                        new File(previousPath).delete();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_ui);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
        prefs.registerOnSharedPreferenceChangeListener(this);

        ListPreference theme = (ListPreference) findPreference("pref_key_theme");
        theme.setSummary(theme.getEntry());

        final Preference chatBackground = findPreference("pref_key_chat_background");
        String imageFilePath = prefs.getString("pref_key_chat_background", null);
        Bitmap b = BitmapFactory.decodeFile(imageFilePath);
        chatBackground.setIcon(new BitmapDrawable(getResources(), b));
        chatBackground.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // If Program.requestPermission returns false, the chooser is not opened and the
                // click is reported as unhandled.
                if (!Program.requestPermission(
                        Session.getCurrentActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    return false;

                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");
                Intent galleryPickIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryPickIntent.setType("image/*");
                // The chooser lists ACTION_GET_CONTENT apps and adds the ACTION_PICK gallery
                // through EXTRA_INITIAL_INTENTS; both are limited to images.
                Intent chooserIntent = Intent.createChooser(galleryIntent,
                        getString(R.string.action_photo_upload));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[]{ galleryPickIntent });
                // Started from the fragment, so the result returns to this fragment's
                // onActivityResult.
                startActivityForResult(chooserIntent, 32769);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A theme change starts MainActivity and then calls finishAffinity to close the current
        // activity stack; the change is skipped when the fragment has no activity.
        if (key.equals("pref_key_theme")) {
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finishAffinity();
            }
        } else if (key.equals("pref_key_chat_background")) {
            Preference pref = findPreference(key);
            // findPreference returns null when the key is absent from this screen, in which case
            // nothing is redrawn.
            if (pref != null) {
                String imageFilePath = sharedPreferences.getString("pref_key_chat_background", null);
                Bitmap b = BitmapFactory.decodeFile(imageFilePath);
                pref.setIcon(new BitmapDrawable(getResources(), b));
            }
        }
    }
}

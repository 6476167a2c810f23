/*
 * Shows the app's version name and the bundled license text. The layout is inflated and the
 * version filled in onCreateView, and licenseView is bound there too. onActivityCreated runs later
 * and reads the license asset into that view. If the package lookup or the asset read fails, the
 * matching field keeps whatever the layout gave it; an asset failure is only logged.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import java.io.IOException;
import java.io.InputStream;

public class SettingsAboutFragment extends Fragment {
    private TextView licenseView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            InputStream inputStream = getActivity().getAssets().open("opensourcelicense.html");

            // The buffer is sized from available(), and a single read fills it before the bytes
            // are decoded as UTF-8.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            String content = new String(buffer, "utf-8");
            licenseView.setText(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_about, container, false);
        TextView tvVersion = (TextView) res.findViewById(R.id.version);

        try {
            PackageInfo packageInfo = Program.getAppContext()
                    .getPackageManager()
                    .getPackageInfo(Program.getAppContext().getPackageName(),
                            0);
            tvVersion.setText(getString(R.string.version, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        licenseView = (TextView) res.findViewById(R.id.license);

        return res;
    }
}

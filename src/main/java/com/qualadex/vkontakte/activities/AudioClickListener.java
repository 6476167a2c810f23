/*
 * Click handler whose only action is to open the collections screen through Navigator, with false
 * as its argument.
 */
package com.qualadex.vkontakte.activities;

import android.view.View;

import com.qualadex.vkontakte.ui2.Navigator;

class AudioClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    AudioClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Navigator.openCollections(false);
    }
}

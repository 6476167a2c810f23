/*
 * Click handler whose only action is to open the notifications screen through Navigator, with
 * false as its argument.
 */
package com.qualadex.vkontakte.activities;

import android.view.View;

import com.qualadex.vkontakte.ui2.Navigator;

class PhotoClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    PhotoClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Navigator.openNotifications(false);
    }
}

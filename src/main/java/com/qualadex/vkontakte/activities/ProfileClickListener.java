/*
 * Click handler that opens the news screen for the current session's user id, passing false as
 * openNews's second argument.
 */
package com.qualadex.vkontakte.activities;

import android.view.View;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.ui2.Navigator;

class ProfileClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    ProfileClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Navigator.openNews(Session.getUserId(), false);
    }
}

/*
 * Click handler whose only action is to open the dialogs screen through
 * Navigator.openDialogsClearStack, with false as its argument.
 */
package com.qualadex.vkontakte.activities;

import android.view.View;

import com.qualadex.vkontakte.ui2.Navigator;

class VideoClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    VideoClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Navigator.openDialogsClearStack(false);
    }
}

/*
 * Handles a two-item choice dialog: the dialog is dismissed first, then item 0 asks for logout
 * confirmation and item 1 exits the app; any other index only dismisses.
 */
package com.qualadex.vkontakte.activities;

import android.content.DialogInterface;

class MainDialogChoiceListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    MainDialogChoiceListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == 0)
            mainActivity.confirmLogout();
        else if (which == 1)
            mainActivity.exitApp();
    }
}

/*
 * Dialog button handler that exits the app through MainActivity.exitApp, whatever button index it
 * receives.
 */
package com.qualadex.vkontakte.activities;

import android.content.DialogInterface;

class LogoutDialogListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    LogoutDialogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mainActivity.exitApp();
    }
}

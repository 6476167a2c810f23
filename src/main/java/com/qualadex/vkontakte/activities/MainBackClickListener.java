/*
 * Click handler that treats a click as a Back press by calling MainActivity.onBackPressed, so it
 * follows the activity's usual back handling.
 */
package com.qualadex.vkontakte.activities;

import android.view.View;

class MainBackClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    MainBackClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        mainActivity.onBackPressed();
    }
}

/*
 * Drawer toggle bound to MainActivity's drawer layout and toolbar that hides the soft keyboard
 * whenever the drawer changes state. The superclass keeps the toolbar icon in step with the
 * drawer. The extra step closes the keyboard of whichever view has focus, so the keyboard does not
 * stay open over the drawer while it is dragged, opened or closed.
 */
package com.qualadex.vkontakte.activities;

import android.app.Activity;
import android.content.Context;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class DrawerToggle extends ActionBarDrawerToggle {
    final MainActivity mainActivity;

    DrawerToggle(MainActivity mainActivity, Activity act, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(act, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
        InputMethodManager inputManager = (InputMethodManager)
                mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = mainActivity.getCurrentFocus();
        // Hiding needs a window token, so nothing happens when no view has focus or the input
        // service is unavailable.
        if (currentFocus != null && inputManager != null)
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }
}

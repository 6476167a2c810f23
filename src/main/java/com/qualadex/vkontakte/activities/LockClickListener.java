/*
 * Click handler that runs LockActivity's password check, the same check that the keyboard's Done
 * action triggers.
 */
package com.qualadex.vkontakte.activities;

import android.view.View;

class LockClickListener implements View.OnClickListener {
    final LockActivity lockActivity;

    LockClickListener(LockActivity lockActivity) {
        this.lockActivity = lockActivity;
    }

    @Override
    public void onClick(View v) {
        lockActivity.checkPassword();
    }
}

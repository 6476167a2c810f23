/*
 * Runs LockActivity's password check when the keyboard's Done action fires; it returns true for
 * every action, so the editor's default handling never runs.
 */
package com.qualadex.vkontakte.activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class LockEditorActionListener implements TextView.OnEditorActionListener {
    final LockActivity lockActivity;

    LockEditorActionListener(LockActivity lockActivity) {
        this.lockActivity = lockActivity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            lockActivity.checkPassword();
        }
        return true;
    }
}

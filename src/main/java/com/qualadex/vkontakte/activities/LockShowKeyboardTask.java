/*
 * Runnable that asks the input method manager to show the soft keyboard for LockActivity's
 * password field, with SHOW_IMPLICIT marking the request as not made directly by the user.
 */
package com.qualadex.vkontakte.activities;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class LockShowKeyboardTask implements Runnable {
    final LockActivity lockActivity;

    LockShowKeyboardTask(LockActivity lockActivity) {
        this.lockActivity = lockActivity;
    }

    public void run() {
        ((InputMethodManager) lockActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(lockActivity.passwordField, InputMethodManager.SHOW_IMPLICIT);
    }
}

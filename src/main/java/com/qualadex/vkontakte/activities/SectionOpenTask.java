/*
 * Runnable that performs MainActivity's action for a stored Screen section, so that opening a
 * section can be queued as a task instead of run at once.
 */
package com.qualadex.vkontakte.activities;

import com.qualadex.vkontakte.ui2.Screen;

class SectionOpenTask implements Runnable {
    final MainActivity mainActivity;
    final Screen section;

    SectionOpenTask(MainActivity mainActivity, Screen section) {
        this.mainActivity = mainActivity;
        this.section = section;
    }

    @Override
    public void run() {
        mainActivity.performAction(section);
    }
}

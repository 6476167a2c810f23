package com.qualadex.vkontakte;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStub;
import apistub.Host;

/** A test's run of the program: the API stand-in started and its user signed in, on the screen the program opens first. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedIn {
    protected ApiStub stub;
    protected ActivityController<? extends Activity> controller;
    protected MainActivity activity;

    @Before
    public void signIn() throws Exception {
        stub = ApiStub.start();
        controller = Host.startSignedIn(stub);
        activity = (MainActivity) controller.get();
        Host.followIntents(controller);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** The screen the main activity shows. */
    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The child page of the shown pager screen that is of the given class. */
    protected <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : shown().getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The visible row of the list that shows the text. */
    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not in " + Host.texts(list));
    }

    /** The list's row that shows the text, waiting a little for the list to show it. */
    protected static View rowOnceShown(RecyclerView list, String text) throws Exception {
        Host.until(() -> Host.texts(list).contains(text), 3000);
        return row(list, text);
    }
}

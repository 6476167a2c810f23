package com.qualadex.vkontakte;

import android.app.Activity;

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
}

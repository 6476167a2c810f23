package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStub;
import apistub.Host;

/** A community's board topics, each opening its comments. */
@RunWith(RobolectricTestRunner.class)
public class GroupTopicsFragmentTest {
    private ApiStub stub;
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        stub = ApiStub.start();
        controller = Host.startSignedIn(stub);
        activity = (MainActivity) controller.get();
        Host.followIntents(controller);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void topicsAreListedAndATopicOpensItsComments() throws Exception {
        Navigator.openTopics(-10);
        Host.followIntents(controller);
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        Host.tap(list, CommentsFragmentTest.row(list, "Which language next?"));
        Host.followIntents(controller);
        assertTrue(shown() instanceof CommentsFragment);
        assertEquals("topic", shown().getArguments().getString("comment_type"));
        assertEquals(1, shown().getArguments().getLong("object_id"));
        CommentsFragmentTest.row(shown().getView().findViewById(R.id.comments), "Our first lesson");
    }
}

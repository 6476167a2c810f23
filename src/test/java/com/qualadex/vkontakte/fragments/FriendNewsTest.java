package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.util.Navigator;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStub;
import apistub.Host;

/** Job 10: a friend's profile menu opens the news of that friend alone. */
@RunWith(RobolectricTestRunner.class)
public class FriendNewsTest {
    private ApiStub stub;

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void profileMenuShowsTheFriendsNews() throws Exception {
        stub = ApiStub.start();
        ActivityController<? extends Activity> controller = Host.startSignedIn(stub);
        FragmentActivity activity = (FragmentActivity) controller.get();
        Navigator.openUser(2, false);
        Host.followIntents(controller);
        Fragment profile = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.user, menu);
        profile.onOptionsItemSelected(menu.findItem(R.id.show_news));
        Host.followIntents(controller);

        Fragment news = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(news instanceof FriendNewsFragment);
        List<String> texts = Host.texts(news.getView());
        assertTrue(texts.toString(), texts.contains("A photo from the trip"));
        assertFalse(texts.toString(), texts.contains("Reading a new book"));
    }
}

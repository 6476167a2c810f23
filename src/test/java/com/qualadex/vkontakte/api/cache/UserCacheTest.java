package com.qualadex.vkontakte.api.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The disk cache: a user saved through one UserCache is read by a new one, which opens the cache
 * again with an empty memory cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserCacheTest {

    @Test
    public void savedUserComesBackAfterReopening() throws Exception {
        Session.init(RuntimeEnvironment.getApplication(), "friends");
        new UserCache().saveUser(new User(new JSONObject("{\"id\":7,\"first_name\":\"Vera\",\"last_name\":\"Smirnova\"}")));

        User user = new UserCache().getUser(7);
        assertEquals(7, user.id);
        assertEquals("Vera", user.firstName);
    }
}

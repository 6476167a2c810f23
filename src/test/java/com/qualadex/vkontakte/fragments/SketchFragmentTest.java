package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** A sketch is uploaded as a wall photo and posted on the wall. */
@RunWith(RobolectricTestRunner.class)
public class SketchFragmentTest extends SignedIn {
    @After
    public void tearDown() {
        Host.stopServices();
    }

    private boolean wallHasPhotoPost() {
        synchronized (stub.store()) {
            JSONArray posts = stub.store().optJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject p = posts.optJSONObject(i);
                if (p.optLong("owner_id") == Session.getUserId() && p.optJSONArray("attachments") != null
                        && p.optJSONArray("attachments").toString().contains("photo")) return true;
            }
            return false;
        }
    }

    @Test
    public void sendPostsTheSketchOnTheWall() throws Exception {
        assertTrue(!wallHasPhotoPost());
        Navigator.openSketch(Session.getUserId());
        Host.followIntents(controller);
        Fragment sketch = shown();
        assertTrue(sketch instanceof SketchFragment);
        sketch.getView().findViewById(R.id.send).performClick();
        assertTrue(Host.until(this::wallHasPhotoPost, 10000));
    }
}

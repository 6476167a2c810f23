package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Editing one's own comment from the comments list. */
@RunWith(RobolectricTestRunner.class)
public class CommentEditFragmentTest extends SignedIn {
    @Test
    public void editedCommentIsStoredAndShownInTheList() throws Exception {
        Navigator.openCommentsWithoutObject("post", 2, 1, true, null);
        Host.followIntents(controller);
        CommentsFragmentTest.choose(shown().getView().findViewById(R.id.comments), "Beautiful", activity.getString(R.string.action_edit));
        Host.followIntents(controller);
        CommentEditFragment editor = (CommentEditFragment) shown();
        EditText text = editor.getView().findViewById(R.id.text);
        assertEquals("Beautiful", text.getText().toString());
        text.setText("Beautiful sea");
        editor.getView().findViewById(R.id.send).performClick();
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return "Beautiful sea".equals(stub.store().optJSONArray("comments").optJSONObject(1).optString("text"));
            }
        }, 3000));
        assertTrue(Host.until(() -> shown() instanceof CommentsFragment, 3000));
        RecyclerView list = shown().getView().findViewById(R.id.comments);
        rowOnceShown(list, "Beautiful sea");
    }
}

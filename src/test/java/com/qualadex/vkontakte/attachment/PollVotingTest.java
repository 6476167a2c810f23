package com.qualadex.vkontakte.attachment;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Voting in a board topic's poll stores the vote and shows the answers' shares. */
@RunWith(RobolectricTestRunner.class)
public class PollVotingTest extends SignedIn {
    private Button answer(View view, String text) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = answer(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void voteIsStoredAndTheSharesAreShown() throws Exception {
        Navigator.openCommentsWithoutObject("topic", -10, 1, true, null);
        Host.followIntents(controller);
        Fragment comments = shown();
        RecyclerView list = comments.getView().findViewById(R.id.comments);
        Button[] italian = new Button[1];
        // the poll is the list's footer, below the comments
        boolean found = Host.until(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return (italian[0] = answer(list, "Italian")) != null;
        }, 5000);
        assertTrue(Host.texts(list).toString(), found);
        italian[0].performClick();
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return stub.store().optJSONArray("polls").optJSONObject(0).optJSONArray("answers").optJSONObject(1)
                        .optJSONArray("voters").toString().equals("[1]");
            }
        }, 3000));
        boolean shown = Host.until(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return Host.texts(list).contains("50.0%");
        }, 3000);
        assertTrue(Host.texts(list).toString(), shown);
    }
}

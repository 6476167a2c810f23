package com.qualadex.vkontakte.adapter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** Job 7: a news card's like, hide, report and repost actions, as they reach the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemActionsTest extends SignedIn {
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Navigator.openNews(Session.getUserId(), false);
        Host.followIntents(controller);
        Fragment news = shown();
        for (Fragment page : news.getChildFragmentManager().getFragments())
        if ("all".equals(page.getArguments().getString("type"))) list = page.getView().findViewById(R.id.dataList);
    }

    /** the card that shows the text, or null */
    private View card(String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Host.idle(60);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && Host.texts(holder.itemView).contains(text)) return holder.itemView;
        }
        return null;
    }

    /** picks the entry from the card's menu, as a finger would */
    private void menu(String text, String entry) throws Exception {
        card(text).findViewById(R.id.postMenu).performClick();
        Host.idle(200);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView entries = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entry.equals(String.valueOf(((android.view.MenuItem) entries.getAdapter().getItem(i)).getTitle())))
                entries.performItemClick(null, i, 0);
        Host.idle(500);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** the posts on the owner's wall that copy the original */
    private int copies(long owner, String original) throws Exception {
        int n = 0;
        synchronized (stub.store()) {
            JSONArray posts = stub.store().getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++)
                if (posts.getJSONObject(i).getLong("owner_id") == owner && original.equals(posts.getJSONObject(i).optString("copy_of"))) n++;
        }
        return n;
    }

    private JSONObject post(long owner, long id) throws Exception {
        synchronized (stub.store()) {
            JSONArray posts = stub.store().getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++)
                if (posts.getJSONObject(i).getLong("owner_id") == owner && posts.getJSONObject(i).getLong("id") == id) return posts.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void likeReachesTheStoreAndTheCard() throws Exception {
        ((TextView) card("Reading a new book").findViewById(R.id.likeButton)).performClick();
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return "[1]".equals(String.valueOf(post(3, 1).optJSONArray("likes")));
            }
        }, 5000));
        assertTrue(Host.until(() -> ((TextView) card("Reading a new book").findViewById(R.id.likeButton)).getText().toString().equals("1"), 5000));
    }

    @Test
    public void hidingASourceBansItAndHidingAnAdHidesIt() throws Exception {
        menu("Reading a new book", "Hide");
        menu("Important: update your app", "Hide");
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                JSONObject me = stub.store().getJSONArray("users").getJSONObject(0);
                return "[3]".equals(String.valueOf(me.optJSONArray("news_banned"))) && "[1]".equals(String.valueOf(me.optJSONArray("ads_hidden")));
            }
        }, 5000));
        assertTrue(Host.until(() -> card("Reading a new book") == null && card("Important: update your app") == null, 5000));
    }

    @Test
    public void reportingAnAdSendsTheReportAndRemovesIt() throws Exception {
        menu("Important: update your app", "Report");
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return stub.store().optJSONArray("ad_reports") != null && stub.store().optJSONArray("ad_reports").length() == 1;
            }
        }, 5000));
        assertTrue(Host.until(() -> card("Important: update your app") == null, 5000));
    }

    @Test
    public void repostGoesToTheWallAndToAGroup() throws Exception {
        card("Reading a new book").findViewById(R.id.shareButton).performClick();
        Host.idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        assertTrue(Host.until(() -> copies(1, "3_1") == 1, 5000));

        card("A photo from the trip").findViewById(R.id.shareButton).performClick();
        Host.idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Host.idle(300);
        Host.followIntents(controller);
        RecyclerView groups = shown().getView().findViewById(R.id.dataList);
        Host.tap(groups, row(groups, "Language Club"));
        assertTrue(Host.until(() -> copies(-10, "2_1") == 1, 5000));
    }

    @Test
    public void repostToAMessageSendsThePostToTheConversationPicked() throws Exception {
        card("Reading a new book").findViewById(R.id.shareButton).performClick();
        Host.idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        Host.idle(200);
        Host.followIntents(controller);
        Fragment picker = shown();
        RecyclerView dialogs = picker.getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(dialogs).contains("Vera Smirnova"), 5000));
        Host.tap(dialogs, row(dialogs, "Vera Smirnova"));
        Host.followIntents(controller);
        Fragment chat = shown();
        chat.getView().findViewById(R.id.send).performClick();
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                JSONArray all = stub.store().optJSONArray("messages");
                JSONObject last = all.optJSONObject(all.length() - 1);
                return last.optLong("to") == 3 && "[\"wall3_1\"]".equals(String.valueOf(last.optJSONArray("attachments")));
            }
        }, 5000));
    }
}

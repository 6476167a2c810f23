package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.InterestingAdapter;
import com.qualadex.vkontakte.api.model.SubscriptionItem;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.OrderHistory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStub;
import apistub.Host;

/** The own "interesting" list (pages and a followed user) and unsubscribing from a selection of it. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    private ApiStub stub;
    private ActivityController<? extends Activity> controller;
    private RecyclerView list;

    @Before
    public void openSubscriptions() throws Exception {
        stub = ApiStub.start();
        synchronized (stub.store()) {
            JSONArray groups = stub.store().getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++)
                if (groups.getJSONObject(i).getString("type").equals("page")) groups.getJSONObject(i).getJSONArray("members").put(1);
            stub.store().getJSONArray("requests").put(new JSONArray("[1,5]"));
        }
        controller = Host.startSignedIn(stub);
        View counter = ChatScreens.shown(controller).getView().findViewById(R.id.counter_interesting);
        // the four pages and the followed user, that the list below shows
        assertTrue(Host.until(() -> "5".equals(((TextView) counter.findViewById(R.id.value)).getText().toString()), 5000));
        counter.performClick();
        Host.idle(400);
        Fragment subscriptions = ChatScreens.shown(controller);
        assertTrue(subscriptions instanceof SubscriptionsFragment);
        list = subscriptions.getView().findViewById(R.id.dataList);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Selects every row from a long press on one, deletes and confirms. */
    private void unsubscribeFromAll() throws Exception {
        Activity activity = controller.get();
        ChatScreens.longPress(list, ChatScreens.row(list, "Important Messages"));
        Fragment fragment = ChatScreens.shown(controller);
        fragment.onOptionsItemSelected(ChatScreens.item(activity, 6));
        fragment.onOptionsItemSelected(ChatScreens.item(activity, 2));
        ChatScreens.confirm();
    }

    /** Whether the signed-in user is still in the page's members, or with a null page, still follows user 5. */
    private boolean subscribed(String page) {
        synchronized (stub.store()) {
            if (page == null) return stub.store().optJSONArray("requests").toString().contains("[1,5]");
            JSONArray groups = stub.store().optJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                if (group.optString("name").equals(page)) return group.optJSONArray("members").toString().matches(".*\\b1\\b.*");
            }
            return false;
        }
    }

    @Test
    public void selectedSubscriptionsAreLeft() throws Exception {
        ChatScreens.row(list, "Daria Kuznetsova");
        unsubscribeFromAll();
        assertTrue(Host.until(() -> !subscribed("Important Messages") && !subscribed("Sports 44") && !subscribed(null), 5000));
        assertTrue(Host.until(() -> !Host.texts(list).contains("Sports 44"), 5000));
    }

    @Test
    public void exchangeFriendsAreKept() throws Exception {
        OrderHistory.addOrder("friends", "5");
        ChatScreens.row(list, "Daria Kuznetsova");
        unsubscribeFromAll();
        assertTrue(Host.until(() -> !subscribed("Sports 44"), 5000));
        Host.idle(600);
        assertTrue(subscribed(null));
        assertTrue(Host.texts(list).contains("Daria Kuznetsova"));
    }

    @Test
    public void pagingLoadsEverySubscription() throws Exception {
        synchronized (stub.store()) {
            for (int i = 0; i < 100; i++)
                stub.store().getJSONArray("groups").put(new JSONObject().put("id", 1000 + i).put("name", "Page " + i)
                        .put("type", "page").put("members", new JSONArray().put(1)).put("admins", new JSONArray()));
        }
        Navigator.openInteresting(1);
        RecyclerView all = ChatScreens.shown(controller).getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> {
            all.scrollToPosition(all.getAdapter().getItemCount() - 1);
            List<String> names = new ArrayList<>();
            for (SubscriptionItem item : ((InterestingAdapter) all.getAdapter()).getItems()) names.add(item.name);
            for (int i = 0; i < 100; i++) if (!names.contains("Page " + i)) return false;
            return true;
        }, 10000));
    }
}

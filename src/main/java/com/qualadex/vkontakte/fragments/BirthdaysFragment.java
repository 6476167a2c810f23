/*
 * Shows the signed-in user's friends grouped by birth month, first from a file cache and then from
 * a fresh network request. The adapter is created in onCreate and the list view is found in
 * onCreateView, so both exist by the time onActivityCreated sets up the action bar, shows the
 * cached list, wires clicks and scrolling, and starts the request. A successful response
 * overwrites the cache and regroups the adapter, and each grouping scrolls the list to the
 * position the adapter returns.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.BirthdayAdapter;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirthdaysFragment extends BaseRequestFragment implements
        RecyclerScrollController.ItemClickListener,
        RecyclerScrollController.ScrollOffsetListener {

    /**
     * Created once in onCreate and reused across view recreation, so the cached list and the
     * network result both feed the same instance.
     */
    private BirthdayAdapter adapter;
    private View toolbar;

    /**
     * The key is per account, so one user's cached list is never shown for another; user id 42
     * gives "birthdays42".
     */
    private String cacheKey() {
        return "birthdays" + Session.getUserId();
    }

    private void loadBirthdays() {
        // Asks for each friend's 100-pixel photo and birth date, the two fields the birthday rows
        // rely on.
        sendRequest(Session.friends.getFriends(Session.getUserId(), "photo_100,bdate"), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject jResponse = response.json.getJSONObject("response");
                    JSONArray array = jResponse.optJSONArray("items");
                    // A response without items keeps whatever the cached list already put on
                    // screen.
                    if (array == null)
                        return;
                    List<User> userList = new ArrayList<User>();
                    for (int i = 0; i < array.length(); i++)
                        userList.add(new User(array.getJSONObject(i)));

                    // The cache is written before regrouping, so the next open starts from this
                    // list even if the rest of this callback fails.
                    CacheManager.getFileStorage().writeList(cacheKey(), userList);

                    // groupByMonth returns the row to show first, and the list jumps there after
                    // every refresh.
                    int scrollTo = adapter.groupByMonth(userList);
                    recyclerView.scrollToPosition(scrollTo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar;
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_birthdays);
                // Formats today's date in the device locale, for example "5 March", as the
                // subtitle.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM", getResources().getConfiguration().locale);
                actionBar.setSubtitle(sdf.format(new Date()));
            }
            ThemeHelper.applyActionBarBackground(activity);

            toolbar = activity.findViewById(R.id.toolbar);
            // Lets the adapter size itself against the toolbar's height; skipped entirely when no
            // activity is attached.
            adapter.bindHeightToViews(toolbar, null, null);
        }

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));

        // The cached list is grouped and attached before the request goes out, so the screen is
        // filled at once instead of waiting on the network.
        List<User> cachedItems = CacheManager.getFileStorage().readList(cacheKey(), User.class);
        int scrollTo = adapter.groupByMonth(cachedItems);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(scrollTo);

        new RecyclerScrollController(recyclerView, this);

        loadBirthdays();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // The adapter's item id at the clicked position is passed on as the user id to open.
        Navigator.openUser(adapter.getItemId(position), false);
    }

    @Override
    public void onScrollOffset(int diff, int offset, boolean onIdle) {
        // The toolbar is only looked up when an activity was present in onActivityCreated, so
        // scrolling can arrive with nothing to slide.
        if(toolbar == null)
            return;
        RecyclerScrollController.slideHeader(toolbar, null, offset, onIdle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        adapter = new BirthdayAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Zero padding lets the list run under the toolbar, which slides away as the list scrolls.
        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);

        return view;
    }

}

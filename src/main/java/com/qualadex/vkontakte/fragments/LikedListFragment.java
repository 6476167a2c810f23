package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.FriendStatusAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged list of users who liked or reposted one item; the "type" argument picks the filter and
 * also keys the cache, so each type keeps its own saved list.
 */
public class LikedListFragment extends BaseRequestFragment implements RecyclerScrollController.LoadMoreListener, RecyclerScrollController.ScrollOffsetListener, RecyclerScrollController.ItemClickListener {

    private FriendStatusAdapter adapter = new FriendStatusAdapter();
    private View toolbarView;
    private View tabsView;
    private String type;
    private String itemType;
    private long ownerId;
    private long itemId;
    private boolean nothingToLoad, loading;

    private ApiRequest buildRequest(DataFreshness freshness) {
        // A fresh load starts at offset 0; paging continues from however many users the adapter
        // already holds, so the offset grows with each appended page.
        int offset = freshness == DataFreshness.NewData ? 0 : adapter.countItems();
        // Only "reposted" asks for copies; every other type, including "liked_friends", asks for
        // likes.
        String filter = "reposted".equals(type) ? "copies" : "likes";
        boolean friendsOnly = "liked_friends".equals(type);

        return Session.likes.getLikesList(itemType, ownerId, itemId, filter, friendsOnly, offset);
    }

    private void updateToolbarOffset(int yOffset, boolean animate) {
        RecyclerScrollController.slideHeader(toolbarView, tabsView, yOffset, animate);
    }

    private void loadData(final DataFreshness freshness) {
        // Set before sending so onLoadMore will not start a second page request while this one is
        // in flight.
        loading = true;

        sendRequest(buildRequest(freshness), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject j = response.json.getJSONObject("response");
                    JSONArray a = j.getJSONArray("profiles");

                    List<User> users = new ArrayList<>(a.length());
                    for (int i = 0; i < a.length(); i++) {
                        users.add(new User(a.getJSONObject(i)));
                    }

                    // A fresh load replaces the list and re-enables paging; an older page is
                    // appended to what is shown.
                    if (freshness == DataFreshness.NewData) {
                        adapter.setItems(users);
                        nothingToLoad = false;
                    }
                    else {
                        adapter.appendItems(users);
                    }
                    if (users.isEmpty()) nothingToLoad = true;

                    // The whole adapter list is saved, not just this page, so a restore after
                    // recreation brings back every page loaded so far.
                    CacheManager.getFileStorage().writeList(cacheKey(), adapter.getItems());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Cleared in finally so a parse failure does not leave paging blocked for
                    // good.
                    loading = false;
                }
            }

            @Override
            public void onError(ApiError error) {
                loading = false;
                // loading is cleared before the base handler runs, so another page can be
                // requested after a failed one.
                super.onError(error);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("nothingToLoad", nothingToLoad);
    }

    protected String cacheKey() {
        return "likes" + type + "_" + itemType + "_" + ownerId + "_" + itemId;
    }

    @Override
    public void onLoadMore() {
        // No request while one is running or once nothingToLoad is set.
        if (!loading && !nothingToLoad) {
            loadData(DataFreshness.OldData);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // On recreation the list and the paging flag are restored, and a fresh load is made below
        // only when the file cache holds no users.
        if (savedInstanceState != null) {
            adapter.setItems(CacheManager.getFileStorage().readList(cacheKey(), User.class));
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad");
        }

        super.onActivityCreated(savedInstanceState);

        // get the toolbar for hiding it in scroll
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            tabsView = activity.findViewById(R.id.tabs);
            ThemeHelper.applyActionBarBackground(activity);
            adapter.attachHeightSync(toolbarView, tabsView, null);
        }

        // fill the list (set adapter)
        RecyclerView list = recyclerView;
        list.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        list.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        list.setAdapter(adapter);

        new RecyclerScrollController(list, this);

        // load missing data once if needed
        if (savedInstanceState == null || adapter.countItems() == 0) loadData(DataFreshness.NewData);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        Navigator.openUser(adapter.getItemId(position), false);
    }

    @Override
    public void onScrollOffset(int dx, int dy, boolean useAnimation) {
        updateToolbarOffset(dy, useAnimation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle b = getArguments();
        // Arguments are read before super.onCreate so type and the ids are set before any
        // base-class setup that may use them.
        type = b.getString("type");
        itemType = b.getString("item_type");
        ownerId = b.getLong("owner_id");
        itemId = b.getLong("item_id");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Padding on the container is reset so the list fills it edge to edge.
        if (container != null) container.setPadding(0, 0, 0, 0);

        View v = inflater.inflate(R.layout.fragment_list, container, false);

        // get all views for separated fields
        recyclerView = (RecyclerView) v.findViewById(R.id.dataList);

        return v;
    }
}

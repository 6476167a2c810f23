package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.FriendListAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of a group's members, or of search results inside the group. The list header is kept
 * in step with the activity's toolbar and tab strip.
 */
public class GroupMembersListFragment extends BaseRequestFragment implements
        RecyclerScrollController.ItemClickListener,
        RecyclerScrollController.ScrollOffsetListener,
        RecyclerScrollController.LoadMoreListener {

    private long groupId;
    private String type;
    private boolean searching = false;
    private String query;

    private FriendListAdapter adapter;
    private View toolbar;
    private View tabs;
    private boolean loading = false;
    /**
     * Bumped by every loadMembers call; a callback whose number no longer matches is ignored.
     */
    private int requestGeneration = 0;
    private boolean nothingToLoad = false;

    /**
     * The type and the search flag are part of the key, so search results, the "friends" filter
     * and the full member list each have their own cache entry.
     */
    private String cacheKey() {
        String key = "groupMembers" + groupId + type;
        if (searching)
            key += "search";
        return key;
    }

    /**
     * NewData restarts at offset 0 and replaces the list. Any other freshness continues from the
     * number of items already shown. For example, with 200 loaded the next page asks for items 200
     * to 299, since pages are 100 long.
     */
    private void loadMembers(final DataFreshness freshness) {
        // This is set before the request goes out, so onLoadMore does not start a second request
        // for the same page.
        loading = true;
        final int generation = ++requestGeneration;
        int offset;
        if (freshness == DataFreshness.NewData)
            offset = 0;
        else
            offset = adapter.countItems();
        String filter = null;
        if("friends".equals(type))
            filter = "friends";
        ApiRequest request;
        // An empty query falls back to the plain member list, even while in search mode.
        if(searching && !TextUtils.isEmpty(query))
            request = Session.users.searchGroupUsers(groupId, query, offset, 100);
        else
            request = Session.groups.getMembers(groupId, offset, 100, filter);
        sendRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (generation != requestGeneration)
                    return;
                try {
                    JSONObject jResponse = response.json.getJSONObject("response");
                    JSONArray array = jResponse.getJSONArray("items");
                    if (array == null)
                        return;
                    List<User> items = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++)
                        items.add(new User(array.optJSONObject(i)));
                    // A fresh load clears nothingToLoad, because the previous end-of-list state
                    // belonged to the old list.
                    if (freshness == DataFreshness.NewData) {
                        adapter.setItems(items);
                        nothingToLoad = false;
                    } else {
                        adapter.appendItems(items);
                    }
                    // "count" is the server's total. Paging stops once the shown items reach it.
                    // If the field is absent, optInt gives 0, so paging stops after this page.
                    if (adapter.countItems() >= jResponse.optInt("count"))
                        nothingToLoad = true;

                    // The whole accumulated list is cached, not just this page, so a restart shows
                    // everything loaded so far.
                    CacheManager.getFileStorage().writeList(cacheKey(), adapter.getItems());
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // This runs on parse failure and on the early return too, so paging is never
                    // left blocked.
                    loading = false;
                }
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
                // Clearing the flag lets a later scroll retry the failed page.
                if (generation == requestGeneration)
                    loading = false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Items are not saved here, because they are reloaded from the file cache. Only the paging
        // and search state is kept.
        outState.putBoolean("nothingToLoad", nothingToLoad);
        outState.putBoolean("searching", searching);
        outState.putString("queryString", query);
    }

    /**
     * Only null leaves search mode. An empty string counts as searching but loads the plain list.
     */
    public void setSearchQuery(String query) {
        this.query = query;
        boolean isSearching = query != null;
        boolean wasSearching = searching;

        if (searching != isSearching) {
            searching = isSearching;
            // While searching, the header spacer is only as tall as the toolbar. Otherwise the
            // adapter's header height is added, or the tab strip's height when that is 0.
            int headerHeight = toolbar.getHeight();
            if (!searching)
                headerHeight += (adapter.getHeaderHeight() != 0) ? adapter.getHeaderHeight() : tabs.getHeight();
            adapter.getHeader().getLayoutParams().height = headerHeight;
        }

        // Leaving search reloads the plain member list in place of the search results.
        if (isSearching || wasSearching) {
            loadMembers(DataFreshness.NewData);
        }
    }

    @Override
    public void onLoadMore() {
        if (!loading && !nothingToLoad)
            loadMembers(DataFreshness.OldData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The search state must be restored before cacheKey() is used below, since the key depends
        // on it.
        if (savedInstanceState != null) {
            searching = savedInstanceState.getBoolean("searching");
            query = savedInstanceState.getString("queryString");
        }

        adapter = new FriendListAdapter();

        List<User> cachedItems = CacheManager.getFileStorage().readList(cacheKey(), User.class);
        adapter.setItems(cachedItems);

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act != null) {
            toolbar = act.findViewById(R.id.toolbar);
            tabs = act.findViewById(R.id.tabs);
            adapter.attachHeightSync(toolbar, tabs, null);
            ((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
        }

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        // The controller routes item clicks, scroll offsets and load-more events back to this
        // fragment.
        new RecyclerScrollController(recyclerView, this);

        // if we're restoring we only need to know whether we're done loading
        // otherwise we continue loading
        if(savedInstanceState == null)
            loadMembers(DataFreshness.NewData);
        else
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad", false);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        Navigator.openUser(adapter.getItemId(position), false);
    }

    @Override
    public void onScrollOffset(int diff, int offset, boolean onIdle) {
        RecyclerScrollController.slideHeader(toolbar, tabs, offset, onIdle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        groupId = bundle.getLong("group_id");
        type = bundle.getString("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);

        return view;
    }

}

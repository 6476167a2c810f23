/*
 * Shows a pull-to-refresh news feed of posts from one collection's groups and pages through it
 * with the server's next_from cursor. onActivityCreated parses the collection from the arguments
 * bundle, restores the cursor and end flag, fills the adapter from the file cache and starts a
 * fresh load only when needed. loadFeed is the single path for both refresh and paging: it
 * replaces or appends items and writes the whole list back under getFeedKey, so the next start
 * shows it at once. Broadcasts about collection settings either reload the feed or update the
 * subtitle, and scroll offsets slide the toolbar and bottom bar.
 */
package com.qualadex.vkontakte.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.adapter.NewsFeedAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.methods.NewsfeedRequests;
import com.qualadex.vkontakte.api.model.Collection;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.MyCollections;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionFeedFragment extends BaseRequestFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.LoadMoreListener, RecyclerScrollController.ScrollOffsetListener {
    private NewsFeedAdapter feedAdapter;
    /**
     * loading is true from the start of loadFeed until its callback finishes; nothingToLoad is set
     * when a response carries no cursor, and both stop onLoadMore from sending more requests.
     */
    private boolean loading, nothingToLoad;
    private SwipeRefreshLayout refreshLayout;
    private Collection collection;
    /**
     * Paging cursor from the last response; null asks the server for the first page, and it is
     * kept across recreation through the saved state.
     */
    private String nextFrom;
    private RecyclerScrollController scrollHelper;
    /**
     * Looked up in the hosting activity and slid by scroll offsets; either may be null when the
     * activity has no such view.
     */
    private View toolbarView, bottomBarView;
    /**
     * Kept so each scroll event can update this item's visibility.
     */
    private MenuItem goUpItem;

    /**
     * Joins the collection's group ids into the source parameter, skipping every id that
     * Settings2.getCollectionIds lists; for groups [5, 7, 9] and stored ids [7], the join of [5,
     * 9] is returned.
     */
    private String buildIdsParam() {
        List<Long> ids = new ArrayList<>();
        List<Long> collectionIds = Settings2.getCollectionIds();
        for (int i = 0; collection != null && i < collection.groups.size(); i++) {
            if (collectionIds.contains(collection.groups.get(i))) {
                continue;
            }
            ids.add(collection.groups.get(i));
        }
        return Utils.joinLongs(ids);
    }

    /**
     * Requests one page of 20 posts; NewData clears the cursor so the first page is fetched and
     * the adapter replaced, while OldData sends the current cursor and appends the results.
     */
    private void loadFeed(final DataFreshness freshness) {
        loading = true;
        refreshLayout.setRefreshing(true);
        if (freshness == DataFreshness.NewData)
            nextFrom = null;
        NewsfeedRequests nr = Session.newsfeedRequests;
        ApiRequest vr = nr.getNewsfeed("post", buildIdsParam(),
                20, nextFrom, null);
        sendRequest(vr, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse result) {
                try {
                    JSONObject response = result.json.getJSONObject("response");
                    // optString gives an empty string for a missing key, so a response without a
                    // cursor marks the end of the feed.
                    nextFrom = response.optString("next_from");
                    nothingToLoad = TextUtils.isEmpty(nextFrom);

                    JSONArray newsItems = response.getJSONArray("items");
                    List<FeedItem> feedItems = new ArrayList<>();
                    for (int i = 0; i < newsItems.length(); i++)
                        feedItems.add(new FeedItem(newsItems.getJSONObject(i)));

                    // The raw response goes to the cache manager before the parsed items are
                    // shown.
                    CacheManager.cacheResponse(response);

                    // If the view is gone by the time the reply arrives, the parsed page is
                    // dropped and nothing is saved.
                    if (recyclerView != null) {
                        if (freshness == DataFreshness.NewData) {
                            // A fresh load replaces the whole list instead of merging it with what
                            // was cached.
                            feedAdapter.setItems(feedItems);
                        }
                        else {
                            feedAdapter.appendItems(feedItems);
                        }

                        // save
                        CacheManager.getFileStorage().writeList(getFeedKey(), feedAdapter.getItems());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs whether parsing succeeded or threw, so a bad response never leaves
                    // loading stuck at true and blocking later pages.
                    loading = false;
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                // Errors clear the same flags as success, so the user can retry by pulling down or
                // scrolling.
                loading = false;
                refreshLayout.setRefreshing(false);
                super.onError(error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                Navigator.openCollectionSettings(collection);
                break;
            case R.id.goUp:
                recyclerView.scrollToPosition(2);
                recyclerView.smoothScrollToPosition(0);
                break;
            default: return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the keys that onActivityCreated reads back, so paging resumes from the same
        // cursor after recreation.
        outState.putBoolean("nothingToLoad", nothingToLoad);
        outState.putString("next_from", nextFrom);
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);
        // A settings change reloads from the first page, but only when no request is already
        // running.
        if (intent.getAction().equals("polyglot.vk.collection.settings")) {
            if (!loading)
                loadFeed(DataFreshness.NewData);
        }
        else if (intent.getAction().equals("polyglot.vk.collections.my")) {
            // some changes have been made...
            collection = collection != null ? MyCollections.getCollection(collection.id) : null;
            // The collection is re-read by id; when it no longer exists the field becomes null and
            // the subtitle is left unchanged.
            if (collection == null)
                return;
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null)
                activity.getSupportActionBar().setSubtitle(collection.title);
        }
    }

    /**
     * Cache key per collection id, e.g. id 42 gives "collection42.feed"; null when the collection
     * could not be parsed from the arguments.
     */
    protected String getFeedKey() {
        if (collection == null)
            return null;
        return "collection" + collection.id + ".feed";
    }

    /*
        CALLBACKS
     */

    @Override
    public void onLoadMore() {
        // Scroll callbacks can fire many times near the end of the list, so this guard lets at
        // most one page request run and none after the last page.
        if (loading || nothingToLoad)
            return;
        loadFeed(DataFreshness.OldData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle vars = getArguments();
        try {
            // The argument holds a key into BundleCache, not the JSON itself; a parse failure is
            // only logged and leaves collection null.
            JSONObject jCollection = BundleCache.getJsonObject(vars.getString("collection"));
            this.collection = new Collection(jCollection);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (savedInstanceState != null) {
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad");
            nextFrom = savedInstanceState.getString("next_from");
        }

        // The adapter is built and filled from the file cache only once per fragment instance; a
        // network load starts only on a first start, and then only when auto-update is on or the
        // cache was empty.
        if (feedAdapter == null) {
            feedAdapter = new NewsFeedAdapter();
            feedAdapter.setItems(CacheManager.getFileStorage().readList(getFeedKey(), FeedItem.class));
            if (savedInstanceState == null && (Settings2.isUpdateNewsEnabled() || feedAdapter.getItemCount() == 0))
                loadFeed(DataFreshness.NewData);
        }

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            bottomBarView = activity.findViewById(R.id.bottom_bar);
            if (Settings2.isBottomBar())
                ViewAnimator2.show(bottomBarView, false);
            ThemeHelper.applyActionBarBackground(activity);
            // Ids above 1000000 get the "my collection" title, all others the general collection
            // title.
            activity.getSupportActionBar().setTitle(collection != null && collection.id > 1000000 ? R.string.title_my_collection : R.string.title_collection);
            activity.getSupportActionBar().setSubtitle(collection != null ? collection.title : null);
            feedAdapter.attachHeightSync(toolbarView, null, refreshLayout);
            if (bottomBarView != null)
                feedAdapter.addFooter();
        }

        recyclerView.setBackgroundColor(ThemeColors.resolveColor(R.attr.theme_color_100));
        // getExtraLayoutSpace makes the layout manager lay out 600 extra pixels beyond the visible
        // area, so posts are prepared before they scroll into view.
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 600;
            }
        });
        recyclerView.setAdapter(feedAdapter);

        // This fragment receives both load-more and scroll-offset callbacks; onCreateOptionsMenu
        // also uses scrollHelper.
        scrollHelper = new RecyclerScrollController(recyclerView, this);

        // register broadcast receivers
        IntentFilter intentFilter = new IntentFilter();
        // These are exactly the two actions that onBroadcastReceived tells apart.
        intentFilter.addAction("polyglot.vk.collection.settings");
        intentFilter.addAction("polyglot.vk.collections.my");
        registerBroadcast(intentFilter);
    }

    @Override
    public void onScrollOffset(int offsetX, int offsetY, boolean inertial) {
        // Every scroll moves the toolbar and bottom bar by the vertical offset and re-checks the
        // go-up item against a threshold of 1.
        RecyclerScrollController.slideHeader(toolbarView, null, offsetY, inertial);
        RecyclerScrollController.slideView(bottomBarView, offsetY);
        scrollHelper.setVisibleIfScrolledPast(goUpItem, 1);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always reloads the first page, without the loading guard used by
        // onLoadMore.
        loadFeed(DataFreshness.NewData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the go-up and settings items
        // would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        goUpItem = menu.add(0, R.id.goUp, 0, R.string.action_go_up);
        goUpItem.setIcon(StatusIcons.getTintedIcon(R.drawable.up, Color.WHITE));
        goUpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem mi = menu.add(0, R.id.settings, 0, R.string.nav_menu_settings);
        mi.setIcon(StatusIcons.getTintedIcon(R.drawable.settings24, Color.WHITE));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        scrollHelper.setVisibleIfScrolledPast(goUpItem, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Container padding is cleared so the list fills the parent edge to edge.
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View ret = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = (RecyclerView) ret.findViewById(R.id.dataList);
        refreshLayout = (SwipeRefreshLayout) ret.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return ret;
    }
}

/*
 * Shows the posts from one collection's sources as a scrolling feed, with pull-to-refresh and
 * loading of older pages. The collection comes from the fragment arguments, cached posts are shown
 * first, and a network load follows when needed. loadFeed is the single path to the server:
 * NewData clears the nextFrom cursor and replaces the list, OldData continues from the cursor and
 * appends. The flags loading and endReached, together with nextFrom, keep loads from overlapping
 * and stop paging once the server returns no cursor. Two broadcasts either reload the feed or
 * refresh the subtitle.
 */
package app.fragments;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import api.core.ApiError;
import api.core.ApiRequest;
import api.core.ApiResponse;
import api.core.CounterFormatter;
import api.requests.NewsfeedRequests;
import app.adapter.NewsFeedAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.resources.Settings2;
import app.ui.BundleParamCache;
import app.ui.CollectionStore;
import app.ui.DataAge;
import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.ui.ViewVisibility;
import app.vk.model.Collection2;
import app.vk.model.Post;

public class CollectionFeedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnScrollPositionListener {
    private NewsFeedAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerScrollHelper recyclerHelper;
    private Collection2 collection;
    private MenuItem goUpItem;
    private View toolbar, bottomBar;
    /**
     * loading is true from the start of loadFeed until its callback finishes, and blocks load-more
     * and settings reloads meanwhile; endReached becomes true once a response comes back without
     * next_from.
     */
    private boolean loading, endReached;
    /**
     * Paging cursor taken from the last response; null asks for the newest page. It is kept in the
     * instance state so paging can continue after the fragment is recreated.
     */
    private String nextFrom;


    @Override
    public void onActivityCreated(Bundle state) {
        Bundle args = getArguments();
        try {
            // The collection JSON is looked up in BundleParamCache under the string stored in the
            // arguments. On failure the error is only printed and collection stays null, so
            // getFeedKey returns null.
            collection = new Collection2(BundleParamCache.getJsonObject(args.getString("collection")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores the cursor and end flag written by onSaveInstanceState, using the same keys.
        if (state != null) {
            endReached = state.getBoolean("nothingToLoad");
            nextFrom = state.getString("next_from");
        }
        // The adapter is built once per fragment instance, so a later call keeps its items instead
        // of reloading them.
        if (adapter == null) {
            adapter = new NewsFeedAdapter();
            // Posts cached from an earlier run are shown at once, before any request returns.
            adapter.setItems(CacheManager.getFileCache().<Post> loadList(getFeedKey(), Post.class));
            // A request runs only on a fresh start, and then only if news updating is enabled or
            // the cache was empty. For example, with updating off and 12 cached posts, the cached
            // list is shown and no request is sent.
            if (state == null && (Settings2.isUpdateNewsEnabled() || adapter.itemCount() == 0)) {
                loadFeed(DataAge.NewData);
            }
        }

        super.onActivityCreated(state);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            bottomBar = activity.findViewById(R.id.bottom_bar);
            if (Settings2.isBottomBarEnabled()) {
                ViewVisibility.setVisibleWithAnimation(bottomBar, false);
            }

            ThemeUtils.getActionBarDrawable(activity);
            // ids above 1000000 belong to collections the user created
            activity.getSupportActionBar().setTitle(collection != null && collection.id > 1000000 ? R.string.title_my_collection : R.string.title_collection);
            activity.getSupportActionBar().setSubtitle(collection != null ? collection.title : null);

            // Pads the list for the toolbar, and adds a spacer only when the activity has a bottom
            // bar.
            adapter.adjustListPadding(toolbar, null, refreshLayout);
            if (bottomBar != null) {
                adapter.addBottomSpacer();
            }
        }

        recyclerView.setBackgroundColor(ThemeColors.resolveColor(R.attr.theme_color_100));
        // Asks LinearLayoutManager to lay out 600 extra pixels beyond the visible area, so posts
        // just off screen are already bound before they scroll in.
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 600;
            }
        });
        recyclerView.setAdapter(adapter);
        // The helper calls back into this fragment for onLoadMore and onScrolled.
        recyclerHelper = new RecyclerScrollHelper(recyclerView, this);

        // Both actions are handled in onIntentReceived.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("polyglot.vk.collection.settings");
        intentFilter.addAction("polyglot.vk.collections.my");
        registerReceiver(intentFilter);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        goUpItem = menu.add(Menu.NONE, R.id.goUp, Menu.NONE, R.string.action_go_up);
        goUpItem.setIcon(DrawableCache.getTintedDrawable(2131231863, Color.WHITE));
        goUpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item2 = menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.nav_menu_settings);
        item2.setIcon(DrawableCache.getTintedDrawable(2131231850, Color.WHITE));
        item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Sets the go-up item to match the current scroll position; onScrolled repeats this on
        // every scroll.
        recyclerHelper.updateMenuItemForTop(goUpItem, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goUp: {
                // Jumping to position 2 first means the smooth scroll to 0 covers only a short
                // distance, instead of animating through every post above.
                recyclerView.scrollToPosition(2);
                recyclerView.smoothScrollToPosition(0);
                return true;
            }
            case R.id.settings:
                Navigator.openCollectionSettings(collection);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // These keys must match the ones read back in onActivityCreated.
        state.putBoolean("nothingToLoad", endReached);
        state.putString("next_from", nextFrom);
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        // A settings change reloads from the first page, unless a load is already running.
        if (intent.getAction().equals("polyglot.vk.collection.settings")) {
            if (!loading) {
                loadFeed(DataAge.NewData);
            }
        }
        else if (intent.getAction().equals("polyglot.vk.collections.my")) {
            // Reads the collection again by id to pick up a changed title. If the store no longer
            // has it, collection becomes null and the subtitle is left unchanged.
            collection = collection != null ? CollectionStore.findCollection(collection.id) : null;
            if (collection != null) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity != null) {
                    activity.getSupportActionBar().setSubtitle(collection.title);
                }
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Older pages are requested only when no load is running and the server has not yet
        // signalled the end.
        if (!loading && !endReached) {
            loadFeed(DataAge.OldData);
        }
    }

    @Override
    public void onScrolled(int dx, int dy, boolean scrolledBy1Pixel) {
        // Moves the toolbar and bottom bar by the scroll delta, so they slide away and back with
        // the list.
        RecyclerScrollHelper.translateHeader(toolbar, null, dy, scrolledBy1Pixel);
        RecyclerScrollHelper.translateView(bottomBar, dy);

        recyclerHelper.updateMenuItemForTop(goUpItem, 1);
    }

    /**
     * File cache key for this collection's posts; for example, id 42 gives "collection42.feed".
     */
    protected String getFeedKey() {
        if (collection == null) {
            return null;
        }
        return "collection" + collection.id + ".feed";
    }

    // sources of the collection that are not in the excluded list from settings
    private String buildIdList() {
        // Holds the collection's group ids that are not in Settings2.getCollectionIds(). For
        // example, groupIds [1, 2, 3] with [2] in settings leaves [1, 3] for joinIds.
        List<Long> friendIds = new ArrayList<>();
        List<Long> collectionIds = Settings2.getCollectionIds();

        for (int i = 0; collection != null && i < collection.groupIds.size(); i++) {
            if (!collectionIds.contains(collection.groupIds.get(i))) {
                friendIds.add(collection.groupIds.get(i));
            }
        }

        return CounterFormatter.joinIds(friendIds);
    }

    @Override
    public void onRefresh() {
        loadFeed(DataAge.NewData);
    }

    private void loadFeed(final DataAge age) {
        // Set before the request is queued, so onLoadMore and the settings broadcast see a load in
        // progress.
        loading = true;
        refreshLayout.setRefreshing(true);

        if (age == DataAge.NewData) {
            // Clearing the cursor makes the request start again from the newest posts.
            nextFrom = null;
        }

        // Asks for up to 20 items of type "post" from the joined source ids, continuing from
        // nextFrom when it is set.
        addRequest(NewsfeedRequests.getNewsfeed("post", buildIdList(), 20, nextFrom, null), new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse result) {
                try {
                    JSONObject response = result.json.getJSONObject("response");
                    // optString gives an empty string when next_from is missing, so a missing or
                    // empty cursor both mark the end.
                    nextFrom = response.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom)) {
                        endReached = true;
                    }

                    JSONArray array = response.getJSONArray("items");
                    List<Post> posts = new ArrayList<>();
                    for (int i = 0; i < array.length(); ++i) {
                        posts.add(new Post(array.getJSONObject(i)));
                    }
                    // Caches the profiles and groups sent with the posts.
                    CacheManager.loadProfilesAndGroups(response);

                    // A null recyclerView means the view is gone; the parsed posts are then
                    // dropped and not cached.
                    if (recyclerView != null) {
                        if (age == DataAge.NewData) {
                            // A refresh replaces the list and sets endReached from its cursor; an
                            // older page is appended after the current posts.
                            endReached = TextUtils.isEmpty(nextFrom);
                            adapter.setItems(posts);
                        }
                        else {
                            adapter.addItems(posts);
                        }
                        // The whole adapter list is saved, so the cache also holds every page
                        // loaded so far.
                        CacheManager.getFileCache().saveList(getFeedKey(), adapter.getItems());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after parse errors too, so the spinner stops and later loads are not
                    // blocked.
                    loading = false;
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                // The error path resets the same state before the base callback handles the error.
                loading = false;
                refreshLayout.setRefreshing(false);
                super.onError(error);
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        if (container != null) {
            container.setPadding(0, 0, 0, 0);
        }

        View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        // recyclerView is inherited from the base class; it is assigned here before
        // onActivityCreated uses it.
        recyclerView = v.findViewById(R.id.dataList);
        refreshLayout = v.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return v;
    }
}

/*
 * Shows one friend's posts, taken from the "user_id" argument, as a paged feed in a
 * swipe-to-refresh list. On start it fills the adapter from the file cache and sets up the
 * toolbar, the list paddings and the layout. It then requests fresh posts, except after
 * recreation, or when auto-update is off and the cache already had items. loadNews serves both
 * refresh and paging: a null nextFrom cursor asks for the newest page, and a saved cursor
 * continues the feed. The whole list is written back to the file cache after each page, and the
 * loading and endReached flags gate further paging.
 */
package app.fragments;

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

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapter.NewsFeedAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.resources.Settings2;
import app.ui.DataAge;
import app.ui.DrawableCache;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.ui.ViewVisibility;
import app.vk.model.Post;
import app.vk.model.User;
import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;

public class FriendNewsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnScrollPositionListener {
    /**
     * Friend whose feed is shown; read from the arguments in onActivityCreated and part of the
     * cache key.
     */
    private long userId;
    private SwipeRefreshLayout refreshLayout;

    private View toolbarView;
    private View bottomBarView;

    /**
     * Created with the fragment, so cached posts can be set on it before the RecyclerView is
     * configured.
     */
    private NewsFeedAdapter newsAdapter = new NewsFeedAdapter();
    private RecyclerScrollHelper scrollController;
    private MenuItem goUpItem;

    /**
     * Set when a response has no "next_from" cursor; saved as "nothingToLoad" and checked by
     * onLoadMore.
     */
    private boolean endReached;
    /**
     * True while a request is in flight, so scroll-triggered paging does not start a second one.
     */
    private boolean loading;
    /**
     * Paging cursor from the last response; null requests the first page.
     */
    private String nextFrom;

    public FriendNewsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        userId = getArguments().getLong("user_id");
        // Restoring the cursor and end flag lets paging resume where it stopped, without fetching
        // the first page again.
        if (savedInstanceState != null) {
            endReached = savedInstanceState.getBoolean("nothingToLoad");
            nextFrom = savedInstanceState.getString("next_from");
        }

        // Cached posts are shown at once, before any network request is made.
        newsAdapter.setItems(CacheManager.getFileCache().get(getCacheKey(), Post.class));
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            bottomBarView = activity.findViewById(R.id.bottom_bar);

            if (Settings2.isBottomBarEnabled()) {
                ViewVisibility.setVisibleWithAnimation(bottomBarView, false);
            }

            ThemeUtils.getActionBarDrawable(activity);

            // Update toolbar
            activity.getSupportActionBar().setTitle(R.string.title_news);
            // The subtitle shows the friend's name only if the user is already in the user cache;
            // otherwise any earlier subtitle is cleared.
            User user = CacheManager.getUserCache2().get(userId);
            if (user != null) {
                activity.getSupportActionBar().setSubtitle(user.getFullName());
            } else {
                activity.getSupportActionBar().setSubtitle(null);
            }

            // Update list paddings
            newsAdapter.adjustListPadding(toolbarView, null, refreshLayout);
            // The spacer is added only when the activity has a bottom bar view, so the last post
            // can scroll clear of it.
            if (bottomBarView != null) {
                newsAdapter.addBottomSpacer();
            }
        }

        recyclerView.setBackgroundColor(ThemeColors.resolveColor(R.attr.theme_color_100));
        // getExtraLayoutSpace returns 600, so the layout manager lays out 600 pixels beyond the
        // visible area and items just off-screen are ready before they scroll in.
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 600;
            }
        });

        recyclerView.setAdapter(newsAdapter);
        scrollController = new RecyclerScrollHelper(recyclerView, this);

        // After recreation nothing is requested, because the cached list and the restored cursor
        // are kept.
        if (savedInstanceState == null && (Settings2.isUpdateNewsEnabled() || newsAdapter.itemCount() == 0)) {
            loadNews(DataAge.NewData);
        }
    }

    private void loadNews(final DataAge dataAge) {
        // Both flags are set before the request and cleared in both callbacks.
        loading = true;
        refreshLayout.setRefreshing(true);

        // A fresh load drops the cursor so the request starts at the newest posts; OldData keeps
        // it and fetches the next page of 20.
        String from = nextFrom;
        if (dataAge == DataAge.NewData) {
            from = null;
        }

        addRequest(Session.newsfeed.getFromFriend(userId, 20, from), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse result) {
                try {
                    JSONObject response = result.json.getJSONObject("response");
                    nextFrom = response.optString("next_from");
                    // An absent or empty "next_from" marks the end, so a final page with no cursor
                    // stops onLoadMore from requesting again.
                    if (TextUtils.isEmpty(nextFrom)) endReached = true;

                    JSONArray array = response.getJSONArray("items");
                    ArrayList<Post> posts = new ArrayList<Post>();
                    for (int i = 0; i < array.length(); i++) {
                        posts.add(new Post(array.getJSONObject(i)));
                    }

                    // The profiles and groups in the response are handed to CacheManager along
                    // with the posts.
                    CacheManager.loadProfilesAndGroups(response);

                    // Once the view is gone, the parsed posts are neither shown nor cached.
                    if (recyclerView != null) {
                        // Refresh replaces the list and paging appends to it; either way the full
                        // adapter contents, not just this page, go to the file cache.
                        if (dataAge == DataAge.NewData) {
                            endReached = TextUtils.isEmpty(nextFrom);
                            newsAdapter.setItems(posts);
                        } else {
                            newsAdapter.addItems(posts);
                        }

                        CacheManager.getFileCache().put(getCacheKey(), newsAdapter.getItems());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                loading = false;
                refreshLayout.setRefreshing(false);
                super.onError(error);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The item is added in code under R.id.goUp, the id that onOptionsItemSelected checks.
        goUpItem = menu.add(Menu.NONE, R.id.goUp, Menu.NONE, R.string.action_go_up);
        goUpItem.setIcon(DrawableCache.getTintedDrawable(2131231863, Color.WHITE));
        goUpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // scrollController comes from onActivityCreated; the item is synced with the scroll
        // position here and again on every onScrolled.
        scrollController.updateMenuItemForTop(goUpItem, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) container.setPadding(0, 0, 0, 0);

        // onCreateView runs before onActivityCreated, so recyclerView and refreshLayout exist by
        // the time loadNews uses them.
        View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.goUp) {
            // Jump close to the top first, then scroll the rest smoothly
            recyclerView.scrollToPosition(2);
            recyclerView.smoothScrollToPosition(0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the cursor and end flag are saved; the posts themselves come back from the file cache
     * on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("nothingToLoad", endReached);
        outState.putString("next_from", nextFrom);
    }

    @Override
    public void onLoadMore() {
        if (loading || endReached) return;
        loadNews(DataAge.OldData);
    }

    @Override
    public void onScrolled(int dx, int dy, boolean scrolledByUser) {
        RecyclerScrollHelper.translateHeader(toolbarView, null, dy, scrolledByUser);
        RecyclerScrollHelper.translateView(bottomBarView, dy);
        scrollController.updateMenuItemForTop(goUpItem, 1);
    }

    @Override
    public void onRefresh() {
        loadNews(DataAge.NewData);
    }

    /**
     * Keyed by both the signed-in user and the friend: session user 5 and friend 7 give
     * "news_from_friend5_7", so different accounts and friends never share a cached feed.
     */
    protected String getCacheKey() {
        return "news_from_friend" + Session.getUserId() + "_" + userId;
    }
}

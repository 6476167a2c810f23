/*
 * Shows the signed-in user's comment notifications as a paged feed, fed by
 * Session.newsfeed.getComments and a per-user file cache. Three fields hold the paging state:
 * loading blocks overlapping requests, nextFrom is the cursor the server returned, and endReached
 * stops paging once that cursor comes back empty. onCreate restores the cursor, fills the adapter
 * from cache and, on a fresh start, requests the newest page. Pull-to-refresh repeats that
 * request, and onLoadMore appends older pages. After each successful page the adapter's full list
 * is written back to the cache.
 */
package app.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;

import app.adapter.NewsFeedAdapter;
import app.attachments.AdsTracker;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.resources.Settings2;
import app.ui.DataAge;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.ui.ViewVisibility;
import app.vk.model.Photo;
import app.vk.model.Post;
import app.vk.model.Post2;
import app.ui.Navigator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnTouchInterceptor, RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnScrollPositionListener {

    private boolean loading;
    private boolean endReached;
    private String nextFrom;
    private SwipeRefreshLayout refreshLayout;
    private NewsFeedAdapter feedAdapter;
    private RecyclerScrollHelper scrollHelper;
    private View toolbar;
    private View tabs;
    private View bottomBar;

    public NotificationsFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            tabs = activity.findViewById(R.id.tabs);

            bottomBar = activity.findViewById(R.id.bottom_bar);
            if (Settings2.isBottomBarEnabled()) {
                ViewVisibility.setVisibleWithAnimation(bottomBar, false);
            }
            ThemeUtils.getActionBarDrawable(activity);

            feedAdapter.adjustListPadding(toolbar, tabs, refreshLayout);
            // The spacer is added whenever the activity has a bottom bar view, whatever the
            // setting checked above.
            if (bottomBar != null)
                feedAdapter.addBottomSpacer();

            ((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
        }

        // loadFeed may already have started in onCreate, before refreshLayout existed and so
        // without a spinner; this shows the spinner for that pending request.
        if (loading) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys match those written in onSaveInstanceState, so onLoadMore continues from the
        // saved cursor instead of starting over.
        if (savedInstanceState != null) {
            endReached = savedInstanceState.getBoolean("nothingToLoad");
            nextFrom = savedInstanceState.getString("next_from");
        }

        feedAdapter = new NewsFeedAdapter();
        List<Post> cachedList = CacheManager.getFileCache().load(cacheKey(), Post.class);
        feedAdapter.setItems(cachedList);

        // This runs before onCreateView, so refreshLayout and recyclerView are still null here;
        // loadFeed and its callback check for that.
        if (savedInstanceState == null)
            loadFeed(DataAge.NewData);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null) {
            container.setPadding(0, 0, 0, 0);
        }

        View rootView = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = rootView.findViewById(R.id.dataList);
        recyclerView.setBackgroundColor(ThemeColors.themeColor100());
        // Lays out 600 extra pixels beyond the visible area, so items just off screen are prepared
        // before the user scrolls to them.
        LinearLayoutManager layoutManager = new LinearLayoutManager(Program.getAppContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 600;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(feedAdapter);

        scrollHelper = new RecyclerScrollHelper(recyclerView, this);
        refreshLayout = rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("nothingToLoad", endReached);
        out.putString("next_from", nextFrom);
    }

    protected String cacheKey() {
        // The user id is part of the key, so each account keeps its own cached feed.
        return "notifications_comments" + Session.getUserId();
    }

    @Override
    public void onLoadMore() {
        // Returns early while a request is in flight or after the server has signalled the last
        // page, so the same cursor is never requested twice at once.
        if (loading || endReached)
            return;

        loadFeed(DataAge.OldData);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        Post post = feedAdapter.getItem(position);
        // Photos open their comments with the photo's access key. Posts and ads share the post
        // branch, and topics are opened by source and post id. Any other type does nothing.
        switch (post.type) {
            case "photo": {
                Photo photo = post.photo;
                Navigator.openComments("photo", photo.ownerId, photo.id, photo, true, photo.accessKey);
                break;
            }
            case "post":
            case "ads": {
                Post2 parent2 = post.post;
                Navigator.openComments("post", parent2.ownerId, parent2.id, parent2, true, null);
                break;
            }
            case "topic": {
                Navigator.openCommentsForObject("topic", post.sourceId, post.postId, true, null);
                break;
            }
        }
    }

    private void loadFeed(final DataAge dataAge) {
        loading = true;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        // A fresh load drops the cursor and the end flag so the newest page is requested; an
        // older-data load keeps nextFrom and continues from it.
        if (dataAge == DataAge.NewData) {
            nextFrom = null;
            endReached = false;
        }

        // Asks for 30 items per page, starting at the current cursor.
        ApiRequest request = Session.newsfeed.getComments(30, nextFrom);
        addRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    final JSONObject responseJson = response.json.getJSONObject("response");
                    // optString yields an empty string when the key is missing, so a missing
                    // cursor and an empty one both mark the end of the feed.
                    nextFrom = responseJson.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom)) {
                        endReached = true;
                    }

                    CacheManager.loadProfilesAndGroups(responseJson);
                    final JSONArray array = responseJson.getJSONArray("items");
                    final List<Post> feedItems = new ArrayList<Post>();
                    for (int i = 0; i < array.length(); i++) {
                        Post newItem = new Post(array.getJSONObject(i));
                        feedItems.add(newItem);
                        // Ad items are reported to the impression tracker as soon as they are
                        // parsed, before the adapter shows them.
                        if (newItem.isAds()) {
                            AdsTracker.ImpressionTracker.trackLoad(newItem);
                        }
                    }

                    // If the view was destroyed while the request ran, the page is dropped without
                    // touching the adapter or the cache; finally still clears loading, so later
                    // loads are not blocked.
                    if (recyclerView == null)
                        return;

                    if (dataAge == DataAge.NewData) {
                        feedAdapter.setItems(feedItems);
                    } else {
                        // A fresh page replaces the whole list, while an older page is appended to
                        // it.
                        feedAdapter.addItems(feedItems);
                    }
                    // The whole adapter list is cached, not just this page, so the next start
                    // restores everything loaded so far.
                    CacheManager.getFileCache().save(cacheKey(), feedAdapter.getItems());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    loading = false;
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
                // loading is cleared on failure too; otherwise onLoadMore would stay blocked for
                // good.
                loading = false;
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
                super.onError(error);
            }
        });
    }

    @Override
    public void onRefresh() {
        loadFeed(DataAge.NewData);
    }

    @Override
    public void onItemTouch(int action) {

    }

    @Override
    public boolean shouldIntercept() {
        return false;
    }

    @Override
    public void onScrolled(int dx, int dy, boolean fromUser) {
        RecyclerScrollHelper.translateHeader(toolbar, tabs, dy, fromUser);
        // The bottom bar moves with the scroll along with the toolbar and tabs.
        RecyclerScrollHelper.translateView(bottomBar, dy);
    }
}

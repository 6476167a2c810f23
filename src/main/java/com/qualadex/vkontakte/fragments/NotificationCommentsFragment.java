/*
 * Shows a paged list of comment feed items fetched 30 at a time through a "next_from" cursor.
 * onCreate first fills the list from the file cache and, on a fresh start, loads the first page.
 * Each response either replaces or extends the list, and the whole list is then written back to
 * the cache. The loading and nothingToLoad flags decide whether scrolling to the end may request
 * another page, and the cursor and nothingToLoad survive in the saved instance state. Scroll
 * offsets slide the toolbar, tabs and bottom bar, and tapping an item opens the comments for its
 * post, topic or photo.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.methods.NewsfeedRequests;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.attachment.AdsManager;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationCommentsFragment extends BaseRequestFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.ItemClickListener, RecyclerScrollController.TouchInterceptor, RecyclerScrollController.LoadMoreListener,
        RecyclerScrollController.ScrollOffsetListener {
    private SwipeRefreshLayout swipeRefresh;
    private NewsFeedAdapter adapter;
    private View toolbarView, tabsView, bottomBarView;
    /**
     * Set when a response has no cursor, which stops onLoadMore; cleared again only by a NewData
     * load.
     */
    private boolean nothingToLoad;
    /**
     * True from the start of loadData until the response or error handler finishes, so only one
     * request runs at a time.
     */
    private boolean loading;
    /**
     * Cursor for the next page; null asks the server for the first page.
     */
    private String nextFrom;

    /**
     * NewData starts again from the top by resetting the cursor and end flag, while OldData
     * continues from the stored cursor.
     */
    private void loadData(final DataFreshness freshness) {
        loading = true;
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
        if (freshness == DataFreshness.NewData) {
            nextFrom = null;
            nothingToLoad = false;
        }

        sendRequest(Session.newsfeedRequests.getComments(30, nextFrom), new ApiCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse) {
                try {
                    JSONObject responseObj = apiResponse.json.getJSONObject("response");

                    // optString gives an empty string when the key is missing, so the isEmpty test
                    // covers both a missing and an empty cursor.
                    nextFrom = responseObj.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom))
                        nothingToLoad = true;

                    CacheManager.cacheResponse(responseObj);

                    JSONArray feedJson = responseObj.getJSONArray("items");
                    List<FeedItem> feedItems = new ArrayList<>();
                    for (int i = 0; i < feedJson.length(); i++) {
                        FeedItem feedItem = new FeedItem(feedJson.getJSONObject(i));
                        feedItems.add(feedItem);
                        if (feedItem.isAd())
                            AdsManager.CacheHelper.logLoad(feedItem);
                    }
                    // If the view has been destroyed the adapter is left untouched; the finally
                    // block still runs, so the flags and spinner are reset.
                    if (recyclerView == null)
                        return;

                    // A refresh replaces the list and a load-more appends to it, so the cached
                    // list always matches what the adapter holds.
                    if (freshness == DataFreshness.NewData) {
                        adapter.setItems(feedItems);
                    }
                    else
                        adapter.appendItems(feedItems);
                    // Writes the whole list under the per-user key, which the next onCreate reads
                    // back.
                    CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getItems());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after a parse error, so a failed page does not block later
                    // onLoadMore calls.
                    loading = false;
                    if (swipeRefresh != null)
                        swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                loading = false;
                if (swipeRefresh != null)
                    swipeRefresh.setRefreshing(false);
                super.onError(error);
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("nothingToLoad", nothingToLoad);
        outState.putString("next_from", nextFrom);
    }

    /**
     * Adds the user id so different accounts never read each other's cached list.
     */
    protected String getCacheKey() {
        return "notifications_comments" + Session.getUserId();
    }

    @Override
    public void onLoadMore() {
        // Skips the call while a request is in flight or after the last page.
        if (!loading && !nothingToLoad)
            loadData(DataFreshness.OldData);
    }

    @Override
    public boolean isTouchEnabled() {
        return false;
    }

    @Override
    public void onChildTouched(int position) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            tabsView = activity.findViewById(R.id.tabs);
            bottomBarView = activity.findViewById(R.id.bottom_bar);
            if (Settings2.isBottomBar())
                ViewAnimator2.show(bottomBarView, false);
            ThemeHelper.applyActionBarBackground(activity);
            adapter.attachHeightSync(toolbarView, tabsView, swipeRefresh);
            if (bottomBarView != null)
                adapter.addFooter();
            ((SlidingTabLayout) tabsView).setViewTranslationYtoZeroIfScroll(tabsView, toolbarView);
        }

        // onCreate starts the first load before swipeRefresh exists, so the spinner is switched on
        // here instead.
        if (loading)
            swipeRefresh.setRefreshing(true);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        FeedItem feedItem = adapter.getItemAt(position);

        // "ads" items are opened like posts; any other type is ignored.
        switch (feedItem.type) {
            case "ads":
            case "post":
                Post post = feedItem.post;
                Navigator.openComments("post", post.ownerId, post.id, post, true, null);
                break;
            case "topic":
                Navigator.openCommentsWithoutObject("topic", feedItem.sourceId, feedItem.postId, true, null);
                break;
            case "photo":
                Photo photo = feedItem.photo;
                Navigator.openComments("photo", photo.ownerId, photo.id, photo, true, photo.accessKey);
                break;
        }
    }

    @Override
    public void onScrollOffset(int dy, int offset, boolean isMax) {
        RecyclerScrollController.slideHeader(toolbarView, tabsView, offset, isMax);
        RecyclerScrollController.slideView(bottomBarView, offset);
    }

    @Override
    public void onRefresh() {
        loadData(DataFreshness.NewData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore, the cursor and end flag come back and no new load starts, so the cached
        // list is shown and paging resumes from the saved cursor.
        if (savedInstanceState != null) {
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad");
            nextFrom = savedInstanceState.getString("next_from");
        }
        adapter = new NewsFeedAdapter();
        adapter.setItems(CacheManager.getFileStorage().readList(getCacheKey(), FeedItem.class));
        if (savedInstanceState == null)
            loadData(DataFreshness.NewData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = view.findViewById(R.id.dataList);
        recyclerView.setBackgroundColor(ThemeColors.getThemeColor100());
        // The extra 600 px of layout space makes items just off screen get laid out before they
        // scroll into view.
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 600;
            }
        });
        recyclerView.setAdapter(adapter);

        // the controller registers itself on the list
        new RecyclerScrollController(recyclerView, this);
        // The refresh view is looked up last, so loads started before this point run without a
        // spinner.
        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(this);

        return view;
    }

}

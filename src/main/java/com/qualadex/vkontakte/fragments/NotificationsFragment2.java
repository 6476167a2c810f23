/*
 * Shows the current session's notifications as a paged list with pull-to-refresh.
 * onActivityCreated first shows a stored copy from the file cache, then requests a fresh first
 * page unless the fragment is being recreated. Paging follows the server's next_from cursor, held
 * in nextFrom, and the loading and nothingToLoad flags decide whether another request may start;
 * the cursor and the end flag are kept across recreation in the saved state.
 * RecyclerScrollController reports item clicks, requests for more items and scroll offsets back to
 * this fragment. In response, the fragment opens the related comments or photo, or slides the
 * toolbar, tabs and bottom bar.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.adapter.NotificationAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.NotificationItem;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsFragment2 extends BaseRequestFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.ItemClickListener, RecyclerScrollController.LoadMoreListener, RecyclerScrollController.ScrollOffsetListener {

    /**
     * Cursor for the next page; null requests the first page.
     */
    private String nextFrom;

    private SwipeRefreshLayout refreshLayout;

    private NotificationAdapter notificationsAdapter = new NotificationAdapter();
    /**
     * True while a request is in progress, so onLoadMore does not start a second one.
     */
    private boolean loading;
    /**
     * Set once the server returns no next_from, meaning the last page has been loaded.
     */
    private boolean nothingToLoad;

    private View toolbar;
    private View tabs;
    private View bottomBar;

    /**
     * NewData replaces the list, starting from the first page; OldData appends the page that
     * follows nextFrom.
     */
    private void loadNotifications(final DataFreshness freshness) {
        loading = true;
        refreshLayout.setRefreshing(true);
        // Resetting the cursor and end flag here lets a refresh start paging over even after the
        // last page was reached.
        if (freshness == DataFreshness.NewData) {
            nextFrom = null;
            nothingToLoad = false;
        }
        // Requests 30 items of the listed notification kinds, starting at the current cursor.
        ApiRequest request = Session.notificationRequests.getNotifications(30, "wall,mentions,comments,likes,reposts,followers,friends", nextFrom);
        sendRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject jsonObject = response.json.getJSONObject("response");

                    // optString gives an empty string when the key is missing, which also ends
                    // paging.
                    nextFrom = jsonObject.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom)) nothingToLoad = true;

                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    List<NotificationItem> ownerNotifications = new ArrayList<>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ownerNotifications.add(new NotificationItem(jsonArray.getJSONObject(i)));
                    }
                    CacheManager.cacheResponse(jsonObject);

                    // The list is only updated while the view exists. The whole adapter list, not
                    // just this page, is written to the file cache, so the next start shows
                    // everything loaded so far.
                    if (recyclerView != null) {
                        if (freshness == DataFreshness.NewData) {
                            notificationsAdapter.setItems(ownerNotifications);
                        } else {
                            notificationsAdapter.appendItems(ownerNotifications);
                        }
                        CacheManager.getFileStorage().writeList(notificationsCacheKey(), notificationsAdapter.getItems());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clearing the state in finally also covers a parse failure; otherwise loading
                    // would stay true and onLoadMore would never fire again.
                    loading = false;
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                // Errors clear both the flag and the spinner too, so a refresh or the next page
                // can be retried.
                loading = false;
                refreshLayout.setRefreshing(false);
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
     * Keeps one cache entry per user; for example, user 42 reads and writes "notifications42".
     */
    protected String notificationsCacheKey() {
        return "notifications" + Session.getUserId();
    }

    @Override
    public void onLoadMore() {
        if (!loading && !nothingToLoad) {
            loadNotifications(DataFreshness.OldData);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The cursor and end flag are restored before anything can start a load, so paging
        // continues from where it stopped.
        if (savedInstanceState != null) {
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad");
            nextFrom = savedInstanceState.getString("next_from");
        }
        // Cached items are shown right away, before any network result.
        notificationsAdapter.setItems(CacheManager.getFileStorage().readList(notificationsCacheKey(), NotificationItem.class));
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            tabs = activity.findViewById(R.id.tabs);
            bottomBar = activity.findViewById(R.id.bottom_bar);
            if (Settings2.isBottomBar()) ViewAnimator2.show(bottomBar, false);
            ThemeHelper.applyActionBarBackground(activity);
            notificationsAdapter.attachHeightSync(toolbar, tabs, refreshLayout);
            if (bottomBar != null) notificationsAdapter.addFooter();
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out 600 extra pixels beyond the visible area, so upcoming rows are ready
                // before they scroll in.
                return 600;
            }
        });
        recyclerView.setAdapter(notificationsAdapter);
        new RecyclerScrollController(recyclerView, this);
        // On recreation no request is made; the cached list and the restored cursor are used
        // instead.
        if (savedInstanceState == null) loadNotifications(DataFreshness.NewData);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        NotificationItem notification = notificationsAdapter.getItemAt(position);
        // Comment and mention types open the post's comments, photo comment types open the photo's
        // comments, topic replies open the topic by id only, and photo likes open the photo
        // viewer. Other types, or a missing post, photo or topic, do nothing.
        switch (notification.type) {
            case "reply_comment":
            case "comment_post":
            case "mention_comments":
                if (notification.post != null)
                    Navigator.openComments("post", notification.post.ownerId, notification.post.id, notification.post, true, null);
                break;
            case "comment_photo":
            case "reply_comment_photo":
                if (notification.photo != null)
                    Navigator.openComments("photo", notification.photo.ownerId, notification.photo.id, notification.photo, true, null);
                break;
            case "reply_topic":
                if (notification.topic != null)
                    Navigator.openCommentsWithoutObject("topic", notification.topic.ownerId, notification.topic.id, true, null);
                break;
            case "like_photo":
                if (notification.photo != null)
                    Navigator.openPhotoFeed(Collections.singletonList(notification.photo), 0);
                break;
        }
    }

    @Override
    public void onScrollOffset(int dx, int dy, boolean finished) {
        // Each scroll delta moves the header and the bottom bar together with the list.
        RecyclerScrollController.slideHeader(toolbar, tabs, dy, finished);
        RecyclerScrollController.slideView(bottomBar, dy);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always starts again from the first page.
        loadNotifications(DataFreshness.NewData);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        getArguments();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Padding is set to zero, so the list starts at the top of the container.
        if (container != null) container.setPadding(0, 0, 0, 0);
        View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return view;
    }
}

/*
 * Shows the current user's notification feed with pull-to-refresh and endless scrolling, paging
 * with the server's next_from cursor. loadNotifications asks for 30 items of the listed types per
 * request. A NewData load clears the cursor and replaces the list, while an OldData load continues
 * from the stored cursor and appends. Every successful load saves the full list to a per-user file
 * cache. The cursor and end flag are saved with the instance state and restored before the cached
 * items are shown. Scrolling moves the toolbar, tabs and bottom bar, and tapping a notification
 * opens the comments, topic or photo it refers to.
 */
package app.fragments;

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
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import app.adapter.NotificationAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.resources.Settings2;
import app.ui.DataAge;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.ui.ViewVisibility;
import app.vk.model.Notification;
import app.vk.model.Photo;
import app.vk.model.Post2;
import app.vk.model.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnScrollPositionListener {

    private NotificationAdapter feedAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerScrollHelper pager;
    private View toolbar;
    private View tabs;
    private View bottomBar;

    private boolean loading;
    private boolean endReached;
    private String nextFrom;

    /**
     * Includes the current user id, so each account reads and writes its own cache entry.
     */
    protected String notificationsCacheKey() {
        return "notifications" + Session.getCurrentUserId();
    }

    private void loadNotifications(final DataAge dataAge) {
        loading = true;
        // The spinner is shown for every load, paging included, and both callbacks hide it again.
        refreshLayout.setRefreshing(true);
        if (dataAge == DataAge.NewData) {
            // A null cursor makes the request start from the newest notifications.
            nextFrom = null;
            endReached = false;
        }

        String types = "wall,mentions,comments,likes,reposts,followers,friends";

        addRequest(Session.notificationsRequests.getNotifications(30, types, nextFrom), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject body = response.json.getJSONObject("response");

                    // optString returns an empty string when the key is missing, and that ends
                    // paging. A later NewData load clears endReached again.
                    nextFrom = body.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom))
                        endReached = true;

                    JSONArray items = body.getJSONArray("items");
                    List<Notification> newItems = new ArrayList<>(items.length());

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject jsonObject = items.getJSONObject(i);
                        Notification notification = new Notification(jsonObject);
                        newItems.add(notification);
                    }

                    CacheManager.loadProfilesAndGroups(body);

                    // When the view is gone, the list and cache are left alone, but the cursor and
                    // end flag above have already moved on.
                    if (recyclerView != null) {
                        if (dataAge == DataAge.NewData)
                            feedAdapter.setItems(newItems);
                        else
                            feedAdapter.addItems(newItems);

                        CacheManager.getFileCache().save(notificationsCacheKey(), feedAdapter.getItems());
                    }
                }
                catch (Exception e) {
                    // Any parse failure, such as a missing items array, is only printed. The
                    // finally block still clears the loading flag and the spinner.
                    e.printStackTrace();
                }
                finally {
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

    public NotificationsFragment2() {
        // The adapter is created in the constructor, so it exists before onActivityCreated fills
        // it from the cache.
        feedAdapter = new NotificationAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restored before the cached list is shown, so onLoadMore continues from the saved cursor
        // instead of starting over.
        if (savedInstanceState != null) {
            endReached = savedInstanceState.getBoolean("nothingToLoad");
            nextFrom = savedInstanceState.getString("next_from");
        }

        feedAdapter.setItems(CacheManager.getFileCache().load(notificationsCacheKey(), Notification.class));

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            tabs = activity.findViewById(R.id.tabs);
            bottomBar = activity.findViewById(R.id.bottom_bar);
            if (Settings2.isBottomBarEnabled())
                ViewVisibility.setVisibleWithAnimation(bottomBar, false);

            ThemeUtils.getActionBarDrawable(activity);

            // Padding takes the toolbar, tabs and refresh layout into account. The bottom spacer
            // is added only when the activity has a bottom bar.
            feedAdapter.adjustListPadding(toolbar, tabs, refreshLayout);
            if (bottomBar != null)
                feedAdapter.addBottomSpacer();
        }

        // The layout manager asks for 600 extra pixels of layout space, so rows past the visible
        // edge are laid out before they scroll in.
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 600;
            }
        });
        recyclerView.setAdapter(feedAdapter);
        pager = new RecyclerScrollHelper(recyclerView, this);

        // Only a first creation sends a request. A restored fragment shows the cached list and
        // waits for a refresh or a scroll to the end.
        if (savedInstanceState == null) {
            loadNotifications(DataAge.NewData);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View root = inflater.inflate(R.layout.fragment_list_refresh, container, false);

        recyclerView = (RecyclerView)root.findViewById(R.id.dataList);
        refreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.refresh);
        // refreshLayout must be set here, because onActivityCreated and loadNotifications use it
        // without a null check.
        refreshLayout.setOnRefreshListener(this);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("nothingToLoad", endReached);
        outState.putString("next_from", nextFrom);
    }

    @Override
    public void onRefresh() {
        loadNotifications(DataAge.NewData);
    }

    @Override
    public void onLoadMore() {
        // Both flags must be clear, so a page request never overlaps another load and nothing is
        // fetched after the last page.
        if (!loading && !endReached)
            loadNotifications(DataAge.OldData);
    }

    @Override
    public void onScrolled(int xScroll, int yScroll, boolean stateChanged) {
        RecyclerScrollHelper.translateHeader(toolbar, tabs, yScroll, stateChanged);
        RecyclerScrollHelper.translateView(bottomBar, yScroll);
    }

    @Override
    public void onItemClick(RecyclerView rv, View v, int position) {
        Notification feedItem = feedAdapter.getItem(position);
        String db_type = feedItem.type;

        // Chooses a destination by the notification's type string. A type not listed here does
        // nothing when tapped.
        switch (db_type) {
            case "mention_comments":
            case "comment_post":
            case "reply_comment":
                Post2 post = feedItem.post;
                if (post != null)
                    Navigator.openComments("post", post.ownerId, post.id, post, true, null);
                break;
            case "comment_photo":
            case "reply_comment_photo":
                Photo photo = feedItem.photo;
                if (photo != null)
                    Navigator.openComments("photo", photo.ownerId, photo.id, photo, true, null);
                break;
            case "reply_topic":
                Topic topic = feedItem.topic;
                if (topic != null)
                    Navigator.openCommentsForObject("topic", topic.ownerId, topic.id, true, null);
                break;
            case "like_photo":
                Photo likedPhoto = feedItem.photo;
                if (likedPhoto != null)
                    Navigator.openPhotoFeedAt(Collections.singletonList(likedPhoto), 0);
                break;
        }
    }
}

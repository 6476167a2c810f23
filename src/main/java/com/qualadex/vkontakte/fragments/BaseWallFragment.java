/*
 * Wall screen base that shows a paged list of posts for ownerId, seeding the adapter from a file
 * cache and refreshing from the API. loadPosts fetches 20 posts at an offset: NewData restarts
 * from 0 and replaces the items, while OldData appends from the current count. Each successful
 * load rewrites the cache on a background thread and updates allLoaded. The loading and allLoaded
 * flags gate onLoadMore, which the scroll controller calls as the list scrolls. Scroll and
 * parallax callbacks slide the toolbar and bottom bar and fade the toolbar background, and
 * EventBus events for added, pinned, removed or updated posts reload or patch items.
 */
package com.qualadex.vkontakte.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.adapter.PostAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.events.PostAddedEvent;
import com.qualadex.vkontakte.events.PostPinnedEvent;
import com.qualadex.vkontakte.events.PostRemovedEvent;
import com.qualadex.vkontakte.events.PostUpdatedEvent;
import com.qualadex.vkontakte.services.WallCleaningService;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Шаблонный класс фрагементами с ресайклером
 */
public abstract class BaseWallFragment extends BaseRequestFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.LoadMoreListener,
        RecyclerScrollController.ParallaxListener, RecyclerScrollController.ScrollOffsetListener {

    /**
     * Adapter is created in onCreate, before the view exists, so it survives view recreation and keeps
     * its loaded items.
     */
    protected PostAdapter adapter;
    /**
     * Set once the server's count is reached; it blocks onLoadMore until a NewData load resets it.
     */
    protected boolean allLoaded;
    protected RecyclerScrollController scrollController;
    protected ViewGroup headerContainer;
    /**
     * Passed unchanged to the wall request.
     */
    protected String filter;
    protected long ownerId;
    // UI
    private SwipeRefreshLayout refreshLayout;
    /**
     * True from the start of loadPosts until its callback finishes; it also restores the refresh
     * spinner when the view is recreated mid-load.
     */
    private boolean loading;
    private View toolbarView;
    private View bottomBarView;
    private View parallaxView;
    /**
     * Drawable returned by the theme helper; onParallaxProgress drives its alpha.
     */
    private Drawable toolbarBackground;

    /**
     * The key is used both to read the cached list in onCreate and to write it after each change,
     * so it must stay the same for a given wall for the cache to round-trip.
     */
    protected abstract String getCacheKey();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored so that after rotation paging does not resume once the end is reached; the
            // key must match the one written in onSaveInstanceState.
            allLoaded = savedInstanceState.getBoolean("nothingToLoad", false);
        }

        adapter = new PostAdapter();
        // cache
        adapter.setItems(CacheManager.getFileStorage().readList(getCacheKey(), Post.class));

        // Only a fresh start fetches; after restoration the cached items and the saved allLoaded
        // flag are used as they are.
        if (savedInstanceState == null) {
            loadPosts(DataFreshness.NewData);
        }
    }

    private void saveToCache() {
        // The list is read from the adapter when the thread runs, not when saveToCache is called.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getItems());
            }
        });
        // The save runs on its own thread, off the calling one.
        t.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);

        // recyclerView must be set before super.p0, because the base class clears its adapter in
        // onDestroy.
        recyclerView = (RecyclerView) getView().findViewById(R.id.dataList);
        recyclerView.setBackgroundColor(ThemeColors.resolveColor(R.attr.theme_color_100));
        // 600 extra pixels are laid out beyond the visible area, so upcoming rows are built before
        // they scroll in.
        LinearLayoutManager layoutManager = new LinearLayoutManager(Program.getAppContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 600;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        scrollController = new RecyclerScrollController(recyclerView, this);
        // The base call hides the bottom bar when the setting is on; the show below runs after it,
        // so the bar ends up visible on wall screens.
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            bottomBarView = activity.findViewById(R.id.bottom_bar);
            if (Settings2.isBottomBar()) {
                ViewAnimator2.show(bottomBarView, false);
            }

            toolbarBackground = ThemeHelper.applyActionBarBackground(activity);

            // With a header, the parallax view inside it is faded by onParallaxProgress; without
            // one, the adapter is tied to the toolbar's height instead.
            if (headerContainer != null) {
                parallaxView = headerContainer.findViewById(R.id.parallax);
                adapter.setHeader(headerContainer);
            } else {
                adapter.attachHeightSync(toolbarView, null, null);
            }

            // A footer is added only when the activity layout has a bottom bar.
            if (bottomBarView != null) {
                adapter.addFooter();
            }
        }

        // A load started before the view existed, such as the one from onCreate, set loading but
        // could not show the spinner, so it is shown here.
        if (loading) {
            refreshLayout.setRefreshing(true);
        }

        // Only the poll update action is handled in this class; the other actions are left for
        // subclass overrides of onBroadcastReceived.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("polyglot.vk.user.online");
        intentFilter.addAction("polyglot.vk.upload.complete");
        intentFilter.addAction("polyglot.vk.upload.error");
        intentFilter.addAction("polyglot.vk.upload.progress");
        intentFilter.addAction("polyglot.vk.poll.updated");
        registerBroadcast(intentFilter);
    }

    /**
     * The second offset argument drives both the toolbar and the bottom bar slides.
     */
    @Override
    public void onScrollOffset(int i, int i2, boolean b) {
        // header
        RecyclerScrollController.slideHeader(toolbarView, null, i2, b);
        // bottom bar
        RecyclerScrollController.slideView(bottomBarView, i2);
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        loadPosts(DataFreshness.NewData);
    }

    protected void showCleanWallDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.title_wall_cleaning);
        dialog.setMessage(getString(R.string.cleaning_wall_question));
        dialog.setIcon(android.R.drawable.ic_dialog_alert);

        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                WallCleaningService.startCleaning(ownerId);
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.show();
    }

    protected void loadPosts(final DataFreshness freshness) {
        loading = true;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        // Example: with 40 items loaded, an OldData call asks for 20 posts from offset 40, while
        // NewData always asks from 0.
        int offset = adapter.countItems();
        if (freshness == DataFreshness.NewData) {
            offset = 0;
        }
        sendRequest(Session.wall.getWall(ownerId, offset, 20, filter, true), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject json = response.json.getJSONObject("response");
                    CacheManager.cacheResponse(json);
                    List<Post> list = ApiObject.parseList(json.optJSONArray("items"), Post.class);
                    // The view is gone or not created yet, so nothing is applied, but the finally
                    // block still clears loading and the spinner.
                    if (recyclerView == null) return;

                    if (freshness == DataFreshness.NewData) {
                        // A fresh first page reopens paging that an earlier end-of-list had
                        // closed.
                        allLoaded = false;
                        adapter.setItems(list);
                    } else {
                        adapter.appendItems(list);
                    }
                    checkIfAllLoaded(response);
                    saveToCache();
                } catch (Exception ex) {
                    // Parse failures are only logged; the existing items are kept.
                    ex.printStackTrace();
                } finally {
                    loading = false;
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onFailure(ApiError error) {
                loading = false;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                // The spinner state is cleared before the default failure handling inherited from
                // ApiCallback.
                super.onFailure(error);
            }
        });
    }

    private void checkIfAllLoaded(ApiResponse response) {
        try {
            // Example: with count 45 and pages of 20, the adapter holds 20, then 40, then 45
            // items, and the third page sets allLoaded; a missing count reads as 0 and sets it at
            // once.
            int count = response.json.getJSONObject("response").optInt("count");
            if (count <= adapter.countItems()) {
                allLoaded = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putBoolean("nothingToLoad", allLoaded);
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);
        String action = intent.getAction();
        if (action.equals("polyglot.vk.poll.updated")) {
            // A missing extra reads as 0, which matches only a wall whose ownerId is 0.
            long profile_id = intent.getLongExtra("owner_id", 0);
            if (profile_id == ownerId) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onParallaxProgress(float progress) {
        Drawable background = toolbarBackground;
        if (background != null) {
            // Example: progress 0.9 gives 229, below 248, so the toolbar background stays fully
            // transparent while the parallax view sits at about 0.10; at 1.0 they become 255 and
            // 0.
            int alpha = (int) (progress * 255.0F);
            background.setAlpha(alpha < 248 ? 0 : alpha);
            if (parallaxView != null) {
                parallaxView.setAlpha((255.0F - alpha) / 255.0F);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Skips while a request is in flight or once the end is reached, so scroll events cannot
        // start overlapping page loads.
        if (!loading && !allLoaded) {
            loadPosts(DataFreshness.OldData);
        }
    }
    // обновление стены
    @Subscribe(sticky = true)
    public void onPostAdded(PostAddedEvent event) {
        if (ownerId != event.ownerId) return; // событие не для нас
        loadPosts(DataFreshness.NewData);
        // Removing the sticky event after the reload keeps EventBus from delivering it again to
        // later registrations.
        EventBus.getDefault().removeStickyEvent(event);
    }

    // обновление стены
    @Subscribe
    public void onPostPinned(PostPinnedEvent event) {
        if (ownerId != event.ownerId) return; // событие не для нас
        loadPosts(DataFreshness.NewData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostRemoved(PostRemovedEvent event) {
        // The id packs ownerId into the upper 32 bits and adds postId, so owner 1 and post 5 give
        // 4294967301; the cache is rewritten only if an item was actually removed.
        if (adapter.removeItemById((event.ownerId << 32) + event.postId)) {
            saveToCache();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPostUpdated(PostUpdatedEvent event) {
        Post post = adapter.findItemById((event.ownerId << 32) + event.postId);
        if (post != null) {
            // The post is requested as owner_post, for example -5_12, and the fresh copy replaces
            // the old one in the adapter and in the cache.
            sendRequest(Session.wall.getWallById(Long.toString(event.ownerId) + "_" + event.postId, false), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) throws JSONException {
                    // Only the first element of the response array is used.
                    JSONObject json = response.json.getJSONArray("response").getJSONObject(0);
                    Post post1 = new Post(json);
                    adapter.updateItem(post1);
                    saveToCache();
                }
            });
            // The sticky event is cleared only when this wall holds the post; otherwise it stays
            // pending.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }
}

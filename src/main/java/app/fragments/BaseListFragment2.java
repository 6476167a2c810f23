/*
 * Shared base for wall-post lists. It loads pages of 20 posts for ownerId and filter through
 * Session.wall.getWall and shows them in a PostAdapter, first filled from the file cache under
 * getCacheKey, then saved back after each change. H0 creates the adapter and starts the first
 * load, and B0 then binds the list, pull-to-refresh, scroll helper, toolbar and bottom bar. More
 * pages load on scroll until nothingToLoad is set from the response count. Event-bus handlers
 * reload, remove or refetch single posts, and the receiver refreshes polls for the same owner.
 */
package app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.services.WallCleaningService;

import app.adapter.PostAdapter;
import api.ApiError;
import api.ApiRequest;
import api.ApiRequest.ApiCallback;
import api.ApiResponse;
import api.Session;
import cache.CacheManager;
import events.PostAddedEvent;
import events.PostPinnedEvent;
import events.PostRemovedEvent;
import events.PostUpdatedEvent;
import app.attachments.RecyclerScrollHelper;
import app.vk.model.ApiObject;
import app.vk.model.Post2;
import app.resources.Settings2;
import app.ui.DataAge;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.ui.ViewVisibility;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseListFragment2 extends BaseFragment implements SwipeRefreshLayout.j_2, RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnParallaxListener, RecyclerScrollHelper.OnScrollPositionListener {
    protected PostAdapter adapter;
    /**
     * Passed unchanged to getWall on every page request.
     */
    protected String filter;
    protected long ownerId;
    /**
     * Set once the server count no longer exceeds the shown items and cleared by a fresh first
     * page. It blocks onLoadMore and is kept across recreation.
     */
    protected boolean nothingToLoad;
    protected RecyclerScrollHelper scrollHelper;
    /**
     * When non-null before B0 runs, this becomes the adapter header, and its child with id
     * parallax, if any, fades as the list scrolls.
     */
    protected ViewGroup parallaxContainer;
    private View parallaxView;
    private SwipeRefreshLayout refreshLayout;
    private View toolbarView;
    private View bottomBarView;
    /**
     * Toolbar background from ThemeUtils; onParallaxOffset drives its alpha.
     */
    private Drawable toolbarBackground;
    /**
     * True from the start of loadPosts until the response or error handler resets it; guards
     * onLoadMore against overlapping page requests.
     */
    private boolean loading;

    // Saves the shown posts to the file cache.
    private void notifyPostsChanged() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                CacheManager.getFileCache().save(getCacheKey(), adapter.getItems());
            }
        });
        t.start();
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        // Views come from m0(). The adapter attached below is the one H0 created, and B0 calls
        // methods on it, so H0 must run before this.
        refreshLayout = m0().findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = m0().findViewById(R.id.dataList);
        recyclerView.setBackgroundColor(ThemeColors.resolveColor(R.attr.theme_color_100));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()) {
            @Override
            protected int k2(RecyclerView.b0_2 state) {
                return (600);
            }
        });
        recyclerView.setAdapter(adapter);

        scrollHelper = new RecyclerScrollHelper(recyclerView, this);

        super.B0(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) B();
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            bottomBarView = activity.findViewById(R.id.bottom_bar);

            // super.B0 ran setInvisibleWithAnimation on the bar just before this, so this call
            // decides the final state.
            if (Settings2.isBottomBarEnabled()) {
                ViewVisibility.setVisibleWithAnimation(bottomBarView, false);
            }
            toolbarBackground = ThemeUtils.getActionBarDrawable(activity);

            // With a parallax container, that container is the list header; without one, the list
            // is padded for the toolbar instead.
            if (parallaxContainer != null) {
                parallaxView = parallaxContainer.findViewById(R.id.parallax);
                adapter.setHeaderView(parallaxContainer);
            } else {
                adapter.adjustListPadding(toolbarView, null, null);
            }

            // The bottom spacer is added whenever the bar view exists, even when the setting is
            // off.
            if (bottomBarView != null) {
                adapter.addBottomSpacer();
            }
        }

        // A load started in H0 found no refreshLayout to update, so the spinner is turned on here
        // if that load is still running.
        if (loading) {
            refreshLayout.setRefreshing(true);
        }

        // All five actions reach onIntentReceived. This class handles only the poll update and
        // leaves the others to subclass overrides.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("polyglot.vk.user.online");
        intentFilter.addAction("polyglot.vk.upload.complete");
        intentFilter.addAction("polyglot.vk.upload.error");
        intentFilter.addAction("polyglot.vk.upload.progress");
        intentFilter.addAction("polyglot.vk.poll.updated");
        registerReceiver(intentFilter);
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);

        // On recreation nothingToLoad is restored, and the list shows only the file cache, because
        // no reload is started.
        if (savedInstanceState != null) {
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad", false);
        }

        adapter = new PostAdapter();
        adapter.setItems(CacheManager.getFileCache().load(getCacheKey(), Post2.class));

        if (savedInstanceState == null) {
            loadPosts(DataAge.NewData);
        }
    }

    @Override
    public void d1(Bundle outState) {
        super.d1(outState);

        outState.putBoolean("nothingToLoad", nothingToLoad);
    }

    @Override
    public void onParallaxOffset(float offset) {
        if (toolbarBackground != null) {
            int alpha = (int) (255 * offset);
            // Example: offset 0.5 gives alpha 127, which is below 248, so the toolbar stays fully
            // transparent and the parallax view gets about 0.5; offset 1.0 gives toolbar alpha 255
            // and parallax alpha 0.
            toolbarBackground.setAlpha(alpha < 248 ? 0 : alpha);

            if (parallaxView != null) {
                parallaxView.setAlpha((255 - alpha) / 255f);
            }
        }
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);

        if (intent.getAction().equals("polyglot.vk.poll.updated")) {
            long ownerId = intent.getLongExtra("owner_id", 0);
            // A poll update for another owner is ignored.
            if (ownerId == this.ownerId) {
                adapter.refreshPoll();
            }
            return;
        }
    }

    @Override
    public void onLoadMore() {
        // Called by scrollHelper; ignored while a page is in flight or after the end was reached.
        if (!loading && !nothingToLoad) {
            loadPosts(DataAge.OldData);
        }
    }

    @w6.j_2(sticky = true)
    public void onPostAdded(PostAddedEvent event) {
        // Events for other owners are skipped; a matching one reloads from offset 0, so the list
        // is replaced by the newest page.
        if (ownerId != event.ownerId) {
            return;
        }

        loadPosts(DataAge.NewData);

        w6.c_2.c().p(event);
    }

    @w6.j_2
    public void onPostPinned(final PostPinnedEvent event) {
        if (ownerId != event.ownerId) {
            return;
        }

        loadPosts(DataAge.NewData);
    }

    @w6.j_2(threadMode = ThreadMode.MAIN)
    public void onPostRemoved(final PostRemovedEvent event) {
        long postId = (event.ownerId << 32) + event.postId;
        // The file cache is rewritten only when the adapter reports that it removed an item.
        boolean itemWasRemoved = adapter.removeItem(postId);

        if (itemWasRemoved) {
            notifyPostsChanged();
        }
    }

    @w6.j_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPostUpdated(final PostUpdatedEvent event) {
        long postId = (event.ownerId << 32) + event.postId;
        Post2 oldPost = (Post2) adapter.getItemById(postId);

        // Only a post that is currently shown is refetched. getPostsById gets owner and post
        // joined by an underscore, for example owner 12 and post 34 give 12_34, and the fresh copy
        // replaces the old one before the cache is saved.
        if (oldPost != null) {
            ApiRequest request = Session.wall.getPostsById(Long.toString(event.ownerId) + "_" + event.postId, false);

            addRequest(request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) throws JSONException {
                    JSONObject responseObject = response.json.getJSONObject("response");
                    JSONArray posts = responseObject.getJSONArray("items");

                    // An empty items array makes getJSONObject(0) throw JSONException before the
                    // adapter changes.
                    Post2 newPost = new Post2(posts.getJSONObject(0));

                    adapter.updateItem(newPost);

                    notifyPostsChanged();
                }
            });

            w6.c_2.c().p(event);
        }
    }

    @Override
    public void onScrolled(int dy, int scrolledY, boolean dragging) {
        // Moves the toolbar and bottom bar by scrolledY; either can be null when B0 found no host.
        RecyclerScrollHelper.translateHeader(toolbarView, null, scrolledY, dragging);
        RecyclerScrollHelper.translateView(bottomBarView, scrolledY);
    }

    @Override
    public void t() {
        // Pull-to-refresh path: the spinner is turned on, then the first page is reloaded.
        refreshLayout.setRefreshing(true);

        loadPosts(DataAge.NewData);
    }

    protected void showCleaningDialog() {
        Activity activity = B();

        if (activity == null) {
            return;
        }

        // Asks for confirmation. Only yes starts WallCleaningService for ownerId; no has no
        // listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.q(R.string.title_wall_cleaning)
                .j(i0(R.string.cleaning_wall_question))
                .f(android.R.drawable.ic_dialog_alert);

        builder.n(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WallCleaningService.startCleaning(ownerId);
            }
        })
                .k(R.string.no, null)
                .t();
    }

    /**
     * Key under which the posts are loaded in H0 and saved after every change.
     */
    protected abstract String getCacheKey();

    protected void loadPosts(final DataAge dataState) {
        loading = true;

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        // New data starts at offset 0, and old data continues after what is shown: for example, 40
        // items give offset 40 for the next 20.
        final int offset = dataState == DataAge.NewData ? 0 : adapter.itemCount();

        ApiRequest request = Session.wall.getWall(ownerId, offset, 20, filter, true);

        addRequest(request, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                try {
                    JSONObject responseObject = response.json.getJSONObject("response");

                    // Profiles and groups are cached before the view check, so they are stored
                    // even when no list is bound.
                    CacheManager.loadProfilesAndGroups(responseObject);

                    JSONArray posts = responseObject.optJSONArray("items");
                    List<Post2> items = ApiObject.parseList(posts, Post2.class);

                    // With no list bound yet the parsed posts are dropped, but finally still
                    // resets loading and the spinner.
                    if (recyclerView == null) {
                        return;
                    }

                    // A first page replaces the items and reopens paging; later pages are
                    // appended.
                    if (dataState == DataAge.NewData) {
                        nothingToLoad = false;
                        adapter.setItems(items);
                    } else {
                        adapter.addItems(items);
                    }
                    checkEndReached(response);

                    notifyPostsChanged();
                } catch (Exception e1) {
                    // Parse errors are printed and swallowed, and finally resets loading and the
                    // spinner on every path.
                    e1.printStackTrace();
                } finally {
                    loading = false;

                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
                // An error resets the same state before the default handling in super.onError.
                loading = false;

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                super.onError(error);
            }
        });
    }

    private void checkEndReached(ApiResponse response) {
        try {
            int totalCount = response.json.getJSONObject("response").optInt("count");

            // Example: count 45 with 40 shown leaves paging open; after the next page adds 5, 45
            // <= 45 sets nothingToLoad. A missing count reads as 0 and ends paging at once.
            if (totalCount <= adapter.itemCount()) {
                nothingToLoad = true;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}

/*
 * Shows the current user's faved posts from Session.faves.getFavePosts in a pull-to-refresh
 * RecyclerView, 20 per page. Cached posts appear first from the file cache, and then fresh data is
 * fetched. Scrolling near the end calls onLoadMore for the next page, while a refresh or a sticky
 * PostUpdatedEvent reloads from the start. offset and nothingToLoad track paging and survive
 * recreation through saved state; loading stops requests from overlapping. Scroll distances are
 * used to slide the activity's toolbar and tab strip.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import app.adapter.PostAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.events.PostUpdatedEvent;
import app.ui.DataAge;
import app.vk.model.Post2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;

public class NewsListFragment extends BaseFragment
        implements
        SwipeRefreshLayout.OnRefreshListener,
        RecyclerScrollHelper.OnLoadMoreListener,
        RecyclerScrollHelper.OnScrollPositionListener {

    private final PostAdapter postsAdapter = new PostAdapter();
    private RecyclerScrollHelper loadMoreHelper;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Read from the "type" argument and used only to make the cache key distinct.
     */
    private String feedType;

    private View contentView;
    private View tabsView;
    /**
     * Number of posts already requested. It is reset to 0 for fresh data and capped at the
     * server's count once the end is reached.
     */
    int offset;
    /**
     * Set when offset reaches the server count, so onLoadMore stops requesting more pages.
     */
    private boolean nothingToLoad;
    /**
     * True while a request is in flight.
     */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        feedType = getArguments().getString("type");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any padding another fragment left on the shared container.
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return v;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("nothingToLoad", nothingToLoad);
        outState.putInt("offset", offset);
    }

    /**
     * Restores the paging state and shows cached posts before any request, so the list is not
     * empty while loading. A fresh load is started only on first creation; after recreation, the
     * cache and the restored offset are used.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad");
            offset = savedInstanceState.getInt("offset");
        }
        postsAdapter.requestReload();
        postsAdapter.setItems(CacheManager.getFileCache().get(cacheKey(), Post2.class));
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act != null) {
            contentView = act.findViewById(R.id.toolbar);
            tabsView = act.findViewById(R.id.tabs);
            // Pads the list to fit under the activity's toolbar and tabs.
            postsAdapter.adjustListPadding(contentView, tabsView, refreshLayout);
            ((SlidingTabLayout) tabsView).setViewTranslationYtoZeroIfScroll(tabsView, contentView);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Has the layout manager lay out 600 extra pixels beyond the visible area, so rows
                // just off-screen are prepared before they scroll in.
                return 600;
            }
        });
        recyclerView.setAdapter(postsAdapter);
        loadMoreHelper = new RecyclerScrollHelper(recyclerView, this);
        if (savedInstanceState == null) {
            loadPosts(DataAge.NewData);
        }
    }

    @Override
    public void onLoadMore() {
        // Skips the request while one is running or after the last page.
        if (loading || nothingToLoad)
            return;
        loadPosts(DataAge.OldData);
    }

    /**
     * Requests 20 posts at offset, where NewData first resets offset to 0. The response either
     * replaces the adapter's items (NewData) or is appended (OldData), and the whole list is then
     * cached. For example, with a count of 45, offset goes 0, 20, 40, 60; at 60 it is at least 45,
     * so nothingToLoad becomes true and offset is set to 45. Every path clears loading and the
     * refresh spinner.
     */
    private void loadPosts(final DataAge age) {
        loading = true;
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);
        if (age == DataAge.NewData)
            offset = 0;
        addRequest(
                Session.faves.getFavePosts(offset, 20),
                new ApiRequest.ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        try {
                            JSONObject responseObj = response.body.getJSONObject("response");
                            JSONArray jsonPosts = responseObj.getJSONArray("items");
                            List<Post2> postList = new ArrayList<>();
                            for (int i = 0; i < jsonPosts.length(); i++) {
                                // Each fave item holds its post under the "post" key.
                                JSONObject obj = jsonPosts.getJSONObject(i).getJSONObject("post");
                                postList.add(new Post2(obj));
                            }
                            // Profiles and groups are stored before the view check, so they are
                            // kept even if the view is gone.
                            CacheManager.loadProfilesAndGroups(responseObj);
                            // The view may already be gone when the response arrives
                            if (recyclerView == null)
                                return;
                            if (age == DataAge.NewData) {
                                postsAdapter.setItems(postList);
                                // A reload starts from the top, so more pages may exist again.
                                nothingToLoad = false;
                            } else {
                                postsAdapter.addItems(postList);
                            }
                            offset += 20;
                            if (offset >= responseObj.optInt("count")) {
                                nothingToLoad = true;
                                offset = responseObj.optInt("count");
                            }
                            // Caches the adapter's full item list under cacheKey after each page,
                            // not just this page.
                            CacheManager.getFileCache().put(cacheKey(), postsAdapter.getItems());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            loading = false;
                            if (refreshLayout != null)
                                refreshLayout.setRefreshing(false);
                        }

                    }

                    @Override
                    public void onError(ApiError error) {
                        loading = false;
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                        super.onError(error);
                    }
                }
        );
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        loadPosts(DataAge.NewData);
    }

    /**
     * Sticky, so the last posted PostUpdatedEvent is also delivered when this subscriber
     * registers. Each delivery reloads from offset 0.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPostUpdated(PostUpdatedEvent event) {
        loadPosts(DataAge.NewData);
    }

    /**
     * Does nothing until onActivityCreated has found the toolbar; otherwise it slides the toolbar
     * and tabs by the scroll distance.
     */
    private void updateTabsOffset(int offset, boolean userInput) {
        if (contentView == null)
            return;
        RecyclerScrollHelper.translateHeader(
                contentView,
                tabsView,
                offset,
                userInput
        );
    }

    @Override
    public void onScrolled(int dx, int dy, boolean userInput) {
        updateTabsOffset(dy, userInput);
    }

    /**
     * Keeps cached lists per user and per feed type, for example "news" + user id + type.
     */
    protected String cacheKey() {
        return "news" + Session.getUserId() + feedType;
    }
}

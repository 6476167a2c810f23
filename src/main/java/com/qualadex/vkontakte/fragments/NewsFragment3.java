/*
 * Shows a paged list of posts fetched with Session.faveMethods.getPosts. The list is also saved to
 * file storage under a per-user, per-type key, so a new instance can show it before any network
 * reply. loadData is the only path to the server. Pull-to-refresh and first creation ask for
 * NewData, which rewinds offset to zero and replaces the adapter items. RecyclerScrollController's
 * load-more callback asks for OldData, which appends the next page. The loading and noMoreData
 * flags gate every request, so only one page is in flight and paging stops at the server's
 * reported count.
 */
package com.qualadex.vkontakte.fragments;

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
import com.qualadex.vkontakte.adapter.PostAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.DataFreshness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment3 extends BaseRequestFragment
        implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.LoadMoreListener,
        RecyclerScrollController.ScrollOffsetListener {
    private SwipeRefreshLayout refreshLayout;
    /**
     * Number of posts asked for per request; offset advances by exactly this much after each
     * successful page.
     */
    private static int pageSize = 20;
    private PostAdapter adapter = new PostAdapter();
    /**
     * Index of the next post to request; saved with noMoreData in onSaveInstanceState so a
     * recreated fragment resumes paging where it stopped.
     */
    int offset;
    private boolean loading;
    private boolean noMoreData;
    private String type;

    /**
     * Does nothing until onActivityCreated has found the toolbar, which only happens when an
     * activity is attached.
     */
    private void syncTabsScroll(int dy, boolean allowAnimation) {
        if(toolbar == null) return;
        RecyclerScrollController.slideHeader(toolbar, tabs, dy, allowAnimation);
    }


    private View toolbar;
    private View tabs;

    private void loadData(final DataFreshness freshness) {
        // A call while a page is in flight, or a load-more after the last page, returns before
        // touching the spinner or offset.
        if(loading || (noMoreData && freshness != DataFreshness.NewData)) return;
        loading = true;
        refreshLayout.setRefreshing(true);

        // A refresh always restarts from the first page; OldData keeps the current offset.
        final int requestOffset = freshness == DataFreshness.NewData ? 0 : offset;

        sendRequest(Session.faveMethods.getPosts(requestOffset, pageSize), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                try {
                    JSONObject data = apiResponse.json.getJSONObject("response");
                    final JSONArray items = data.getJSONArray("items");
                    List<Post> posts = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        posts.add(new Post(items.getJSONObject(i)));
                    }
                    CacheManager.cacheResponse(data);
                    // If the view is gone when the reply arrives, the response is still cached but
                    // the adapter, offset and file cache are left unchanged.
                    if (recyclerView != null) {
                        if(freshness == DataFreshness.NewData) {
                            adapter.setItems(posts);
                            noMoreData = false;
                        }else {
                            adapter.appendItems(posts);
                        }
                        // Example with count 45: offsets go 20, 40, then 60, which is at least 45,
                        // so noMoreData is set and offset is clamped back to 45.
                        offset = requestOffset + pageSize;
                        if(offset >= data.optInt("count")) {
                            noMoreData = true;
                            offset = data.optInt("count");
                        }
                        // Saves the whole accumulated list, not just this page, so a reload
                        // restores every page fetched so far.
                        CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getItems());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally{
                    // Runs even when parsing throws, so a malformed reply never leaves loading
                    // stuck at true and blocking later loads.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("nothingToLoad", noMoreData);
        outState.putInt("offset", offset);
    }

    protected String getCacheKey(){
        // String concatenation means a missing type appends the text "null"; different users and
        // types get separate cache entries.
        return "news"+Session.getUserId()+type;
    }

    @Override
    public void onLoadMore() {
        if(loading || noMoreData) return;
        loadData(DataFreshness.OldData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            noMoreData = savedInstanceState.getBoolean("nothingToLoad");
            offset = savedInstanceState.getInt("offset");
        }
        // Cached posts are shown before the network is asked, so the list is filled on start even
        // when offline.
        adapter.clearItems();
        adapter.setItems(CacheManager.getFileStorage().readList(getCacheKey(), Post.class));
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if(activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            tabs = activity.findViewById(R.id.tabs);
            adapter.attachHeightSync(toolbar, tabs, refreshLayout);
            ((SlidingTabLayout)tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()){
            // lay out extra space beyond the screen so items are ready before they scroll in
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 600;
            }
        });
        recyclerView.setAdapter(adapter);
        new RecyclerScrollController(recyclerView, this);

        // Only a fresh start fetches; after recreation the cached items and restored offset are
        // used, and new pages come from scrolling or refresh.
        if(savedInstanceState == null) loadData(DataFreshness.NewData);
    }

    @Override
    public void onScrollOffset(int diff, int total, boolean userInput) {
        syncTabsScroll(total, userInput);
    }

    @Override
    public void onRefresh() {
        loadData(DataFreshness.NewData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // type must be set before anything calls getCacheKey, which happens in onActivityCreated.
        type = getArguments().getString("type");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container != null) container.setPadding(0,0,0,0);
        View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = view.findViewById(R.id.dataList);
        refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return view;
    }
}

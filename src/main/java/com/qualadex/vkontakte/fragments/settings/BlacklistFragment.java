/*
 * Shows the current session's banned users as a list with pull-to-refresh and paging. On startup,
 * cached users are read from file storage into section 0 of the adapter so the list appears at
 * once. A fresh first page is then requested, unless the fragment is being restored. Swipe-refresh
 * replaces section 0 from offset 0, and reaching the end of the list appends the next page. Each
 * successful page writes the whole section back to the cache. The loading flag, checked by both
 * entry points, stops a second load from starting while one runs, and tapping a row opens that
 * user.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.SettingsActivity;
import com.qualadex.vkontakte.adapter.FilterAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BlacklistFragment extends PreferenceFragment implements SwipeRefreshLayout.OnRefreshListener,
        RecyclerScrollController.ItemClickListener, RecyclerScrollController.TouchInterceptor,
        RecyclerScrollController.LoadMoreListener {

    /**
     * Set when a load starts and cleared on success, parse failure or error; onRefresh and
     * onLoadMore skip loading while it is set.
     */
    private boolean loading;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FilterAdapter adapter;

    /**
     * The key includes the session's user id, so each account reads and writes its own cached
     * list; for example, user id 42 gives "blacklist42".
     */
    private String getCacheKey() {
        return "blacklist" + Session.getUserId();
    }

    /**
     * Sets the flag and the spinner before the request, and both callbacks undo them, so they stay
     * paired whatever the outcome.
     */
    private void loadData(final DataFreshness freshness) {
        loading = true;
        refreshLayout.setRefreshing(true);
        // OldData continues after existing items, taking its offset from adapter.getSectionSize(0);
        // NewData reloads from offset 0. Pages hold 100 users.
        int offset = freshness == DataFreshness.OldData ? adapter.getSectionSize(0) : 0;
        Session.accountMethods.getBannedUsers(offset, 100).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    // A missing or non-array "response" throws a JSONException, which the catch
                    // below logs.
                    JSONArray jItems = response.json.getJSONArray("response");
                    if (jItems == null) {
                        return;
                    }

                    List<User> items = new ArrayList<>(jItems.length());
                    for (int i = 0; i < jItems.length(); i++) {
                        items.add(new User(jItems.getJSONObject(i)));
                    }
                    // NewData replaces the whole section, so users no longer returned disappear;
                    // OldData appends, so a page fetched at offset 100 follows the first 100
                    // users.
                    if (freshness == DataFreshness.NewData) {
                        adapter.setSectionItems(0, new ArrayList<>(items));
                    } else {
                        adapter.addItems(0, new ArrayList<>(items));
                    }
                    // Writes the merged section, not just this page, so the next start shows
                    // everything loaded so far.
                    CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getSectionItems(0));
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
    public void onLoadMore() {
        if (!loading) {
            loadData(DataFreshness.OldData);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is built and filled from cache before the views are wired up; recyclerView
        // is already set because onCreateView runs before onActivityCreated.
        adapter = new FilterAdapter();
        adapter.setListType("blacklist");
        // Section 0 gets no title and holds the cached users until the first page replaces them.
        adapter.addSection(null, new ArrayList<>(CacheManager.getFileStorage().readList(getCacheKey(), User.class)));

        super.onActivityCreated(savedInstanceState);
        // The cast throws a ClassCastException if the host activity is not a SettingsActivity.
        SettingsActivity activity = (SettingsActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.pref_blacklist_title);
        }

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);

        // The controller is handed this fragment as its click, touch and load-more listener; this
        // fragment keeps no reference to it.
        new RecyclerScrollController(recyclerView, this);

        // A restored fragment shows only the cached list and waits for a swipe or a scroll to load
        // anything new.
        if (savedInstanceState == null) {
            onRefresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the container's padding so the list reaches its edges.
        if (container != null) {
            container.setPadding(0, 0, 0, 0);
        }
        View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        recyclerView.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        Navigator.openUser(adapter.getItemId(position), false);
    }

    @Override
    public void onRefresh() {
        if (!loading) {
            loadData(DataFreshness.NewData);
        }
    }

    @Override
    public boolean isTouchEnabled() {
        return true;
    }

    @Override
    public void onChildTouched(int holderPosition) {
    }
}

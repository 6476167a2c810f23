/*
 * A generic fragment that shows API search results of type T in a recycler list, with a search
 * field and a filter button in the options menu. Typing, submitting, opening and closing the field
 * all call search(), which stores the query and reposts searchRunnable. That runnable calls
 * load(), which asks the subclass for a request and then either replaces or appends the parsed
 * items. The loading and endReached flags are shared by load, searchRunnable and onLoadMore, so
 * only one request runs at a time and paging stops at the reported count. On recreation the query
 * comes from the bundle and the items from the file cache, so no new request is sent.
 */
package com.qualadex.vkontakte.fragments.search;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.BaseDataAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.fragments.BaseRequestFragment;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

/**
 * Base for a searchable, paged list. Typing is debounced by 750 ms, results are cached under
 * getCacheKey(), and filters come from filterSheet.
 */
public abstract class SearchListFragment<T extends ApiObject> extends BaseRequestFragment
        implements RecyclerScrollController.ItemClickListener,
        RecyclerScrollController.ScrollOffsetListener,
        RecyclerScrollController.LoadMoreListener,
        SearchLocationSheet.SearchFilterListener {

    /**
     * Not assigned in this class; when it stays null, the filter menu item is still consumed but
     * opens nothing.
     */
    protected SearchLocationSheet filterSheet;
    /**
     * Must be non-null before onCreate runs, because onCreate and every later callback use it
     * without a check.
     */
    protected BaseDataAdapter<T> adapter;
    private SearchView searchView;
    /**
     * Holds null after the field is closed and "" right after it is opened; onLoadMore treats both
     * as empty and will not page.
     */
    private String query;
    /**
     * Set by load() and cleared only in its success or error callback.
     */
    private boolean loading = false;
    /**
     * Cleared at the start of each fresh load and set once the adapter holds at least the reported
     * count.
     */
    private boolean endReached = false;
    private View toolbarView;
    private View tabsView;
    /**
     * Starts empty and is replaced as a whole by apply().
     */
    private JSONObject searchParams = new JSONObject();

    /**
     * While a request is in flight, the runnable reposts itself instead of starting a second
     * request, so the latest query runs once the flag clears. For example, a request that runs
     * until 1000 ms makes a run at 750 ms repost to 1500 ms.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (loading) {
                recyclerView.removeCallbacks(searchRunnable);
                recyclerView.postDelayed(searchRunnable, 750);
            } else {
                load(DataFreshness.NewData);
            }
        }
    };

    /**
     * The offset is 0 for a fresh search and the current item count when paging. The query may be
     * null or empty.
     */
    protected abstract ApiRequest createRequest(String query, int offset, JSONObject searchParams);
    protected abstract String getCacheKey();
    protected abstract Class<T> getItemClass();

    @Override
    public void onDestroy() {
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
            searchView.setOnSearchClickListener(null);
            searchView.setOnCloseListener(null);
            searchView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 7 is the id of the search options item added in onCreateOptionsMenu.
            case 7:
                if (filterSheet != null) {
                    filterSheet.setSearchState(searchParams, this);
                    filterSheet.show(getFragmentManager(), filterSheet.getTag());
                }
                return true;
            case android.R.id.home:
                // Only the items are cleared; the query, filters and flags stay as they are.
                adapter.clearItems();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the query is kept in the bundle; the items are restored from the file cache in onCreate.
        outState.putString("queryString", query);
        adapter.saveState(outState);
    }

    /**
     * Called with the response body before the items are parsed; the default does nothing.
     */
    protected void onResponse(JSONObject data) {}

    @Override
    public void apply(JSONObject searchParams) {
        // Changing filters always reloads from offset 0, postponed like a typed query while a
        // request is in flight.
        this.searchParams = searchParams;
        // Runs directly instead of posting, so a filter change with no request in flight reloads
        // at once, with no 750 ms wait.
        searchRunnable.run();
    }

    protected final void search(String query) {
        this.query = query;
        // Removing the pending callback first restarts the wait on every keystroke, so only the
        // last text of a burst is searched.
        recyclerView.removeCallbacks(searchRunnable);
        recyclerView.postDelayed(searchRunnable, 750);
    }

    private void load(DataFreshness freshness) {
        loading = true;
        if (freshness == DataFreshness.NewData)
            endReached = false;
        // For example, with 20 items already shown, a page request asks for offset 20.
        int offset = freshness == DataFreshness.NewData ? 0 : adapter.countItems();
        sendRequest(createRequest(query, offset, searchParams), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject body = response.json.getJSONObject("response");
                    SearchListFragment.this.onResponse(body);
                    List<T> items = ApiObject.parseList(body.getJSONArray("items"), getItemClass());
                    if (freshness == DataFreshness.NewData) {
                        adapter.setItems(items);
                    } else {
                        adapter.appendItems(items);
                    }

                    // optInt gives 0 when "count" is missing, which marks the end after the first
                    // page. With count 45 and pages of 20, 20 and 5, the adapter holds 45 after
                    // the third page, and 45 <= 45 stops paging.
                    if (body.optInt("count") <= adapter.countItems())
                        endReached = true;

                    // The whole adapter list is written, not just this page, so a restore in
                    // onCreate gets every loaded item.
                    CacheManager.getFileStorage().writeList(getCacheKey(),
                            adapter.getItems());
                } catch (JSONException ex) {
                    // A malformed body leaves the list unchanged; the finally block still clears
                    // loading, so later searches are not held back.
                    ex.printStackTrace();
                } finally {
                    loading = false;
                }
            }

            @Override
            public void onError(ApiError error) {
                // The flag is cleared before the error is passed on, so a failed request does not
                // block the next search.
                loading = false;
                super.onError(error);
            }
        });
    }

    @Override
    public void onLoadMore() {
        // Paging runs only when idle, not at the end, and with a non-empty query.
        if (!loading && !endReached && !TextUtils.isEmpty(query)) {
            load(DataFreshness.OldData);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity parentActivity = ((AppCompatActivity) getActivity());
        if (parentActivity != null) {
            toolbarView = parentActivity.findViewById(R.id.toolbar);
            tabsView = parentActivity.findViewById(R.id.tabs);
            adapter.attachHeightSync(toolbarView, tabsView, null);
            ((SlidingTabLayout) tabsView).setViewTranslationYtoZeroIfScroll(tabsView, toolbarView);
        }
        recyclerView.addItemDecoration(new com.qualadex.vkontakte.ui.DividerItemDecoration(
                getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        // This fragment is passed as the listener for the scroll-controller interfaces it
        // implements, which is where onScrollOffset and onLoadMore come from.
        new RecyclerScrollController(recyclerView, this);
    }

    @Override
    public void onScrollOffset(int offset, int diff, boolean moveIfOverflows) {
        // The scroll difference slides the toolbar and tabs together with the list.
        RecyclerScrollController.slideHeader(toolbarView, tabsView, diff, moveIfOverflows);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks that this fragment adds menu items, which makes onCreateOptionsMenu get called.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("queryString");
            adapter.setItems(CacheManager.getFileStorage().readList(getCacheKey(),
                    getItemClass()));
        } else {
            // On first creation the query is still null, so createRequest receives a null query
            // here.
            load(DataFreshness.NewData);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // The support action bar's themed context makes the field match the toolbar style.
        searchView = new androidx.appcompat.widget.SearchView(((AppCompatActivity)activity)
                .getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.action_search));
        ThemeHelper.removeSearchCursor(searchView);
        // Item id 1 holds the search field. The settings item below uses id 7, which
        // onOptionsItemSelected matches.
        MenuItem searchItem = menu.add(0, 1, 1, R.string.action_search);
        searchItem.setActionView(searchView);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem settingsItem = menu.add(1, 7, 0, R.string.title_search_options);
        settingsItem.setIcon(StatusIcons.getTintedIcon(R.drawable.settings24, Color.WHITE));
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The saved query is restored with an expanded field and no focus, so the keyboard stays
        // hidden. The text listener is set only afterwards, so this restore does not start a
        // search.
        if (!TextUtils.isEmpty(query)) {
            searchView.setIconified(false);
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                // Returning false leaves the SearchView's own handling of the text in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Activity activity = SearchListFragment.this.getActivity();
                if (activity != null) {
                    View view = activity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        view.clearFocus();
                    }
                }
                // A submit goes through the same debounced path as typing, so it also waits 750
                // ms.
                return onQueryTextChange(query);
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the field sets the query to "" and schedules a fresh load with that
                // empty query.
                search("");
            }
        });

        searchView.setOnCloseListener(new androidx.appcompat.widget.SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView collapse itself after the query is cleared.
                search(null);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // recyclerView is inherited; later lifecycle methods configure and post to it, so it must
        // be set here first.
        recyclerView = view.findViewById(R.id.dataList);
        return view;
    }
}

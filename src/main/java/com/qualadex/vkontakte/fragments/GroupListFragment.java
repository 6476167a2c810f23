/*
 * Shows the groups or events of a user as a sectioned list, and also serves as a picker for
 * reposting a wall post to a group or for choosing a group. onCreate fills the adapter from the
 * file cache. onActivityCreated wires the list and, on first creation, starts loadGroups, whose
 * result goes through distributeItems and is written back to the cache. Entering search mode
 * rebuilds the adapter into a local section (filtered cache) and a global section, which is filled
 * by debounced, paged loadSearchResults calls. On the user's own list, long clicks start a
 * multi-selection that drives the menu, the title and batched deleteGroups.
 */
package com.qualadex.vkontakte.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.adapter.GroupAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Account;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.SequentialTaskRunner;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click, scroll-offset, load-more and long-click listener through the
 * RecyclerScrollController created in onActivityCreated.
 */
public class GroupListFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.ItemClickListener, RecyclerScrollController.ScrollOffsetListener, RecyclerScrollController.LoadMoreListener, RecyclerScrollController.ItemLongClickListener {

    /**
     * Menu item ids passed to menu.add and compared with getItemId; MENU_SEARCH exists only when
     * type is "all".
     */
    private static final int MENU_SEARCH = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_SELECT_ALL = 6;

    private GroupAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private Menu menu;
    private long userId;
    /**
     * ownerId and postId identify the post being reposted when forRepost is set; otherwise they
     * are unused.
     */
    private long ownerId;
    private long postId;
    private boolean isAds;
    private boolean isCurrentUser;
    private String type;
    private boolean forRepost;
    private boolean forSelect;
    /**
     * A null query means not searching, while an empty string means the search field is open but
     * blank.
     */
    private String queryString;
    private View toolbarView;
    private View tabsView;
    private View bottomBarView;
    private boolean searching = false;
    private SearchView searchView;
    /**
     * Set while a search request is in flight, so that pages and debounced queries do not overlap.
     */
    private boolean loading = false;
    // Results already paged through, the left-out member groups included.
    private int searchOffset = 0;

    /**
     * Debounced search trigger. If a request is still running, it reposts itself 750 ms later
     * instead of dropping the newest query, so the latest queryString is searched once the earlier
     * request ends.
     */
    private Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run() {
            if (loading) {
                recyclerView.removeCallbacks(searchRunnable);
                recyclerView.postDelayed(searchRunnable, 750);
            } else {
                loadSearchResults(DataFreshness.NewData);
            }
        }
    };

    /**
     * Consumes the given list, leaving it empty, and splits it into batches of at most 20. For
     * example, 45 ids give batches of 20, 20 and 5, so three leave requests. Rows leave the
     * adapter at once, before the server answers, and the requests run one after another with a
     * toast at the end.
     */
    private void deleteGroups(List<Long> items){
        List<ApiRequest> requests = new ArrayList<>();
        while(!items.isEmpty()) {
            List<Long> deleteList = new ArrayList<>();
            int size = 20;
            while(deleteList.size() < size && !items.isEmpty()) {
                long groupId = items.remove(0);
                // The request gets the id with its sign flipped, while the adapter is addressed
                // with the id as selected.
                deleteList.add(-groupId);
                adapter.removeItemById(groupId);
            }
            requests.add(Session.groups.leaveGroups(deleteList));
        }
        updateMenu();
        // The remaining items (both sections for events) are rewritten to the cache here so that a
        // reload from the cache does not bring back the groups just removed.
        List<Group> remaining = new ArrayList<>(adapter.getSectionItems(0));
        if ("events".equals(type)) {
            remaining.addAll(adapter.getSectionItems(1));
        }
        CacheManager.getFileStorage().writeList(getCacheKey(), remaining);
        new SequentialTaskRunner(requests, new Runnable() {
            @Override
            public void run() {
                Program.toast(R.string.groups_are_deleted);
            }
        }).run();
    }

    /**
     * Returns null for a null source, and the same list instance (not a copy) when the query is
     * empty. Otherwise it does a case-insensitive substring match on the name; for example, the
     * query "Cat" keeps "Black cats".
     */
    private List<Group> filterByQuery(List<Group> source, String query)
    {
        if (source == null) return null;

        if (TextUtils.isEmpty(query)) {
            return source;
        }
        else {
            List<Group> res = new ArrayList<>();
            String lowerQuery = query.toLowerCase();

            for (Group item : source) {
                String newName = item.name.toLowerCase();
                if (newName.contains(lowerQuery)) {
                    res.add(item);
                }
            }
            return res;
        }
    }

    /**
     * For example, userId 5 with type "events" gives "groups5events", and a null or empty type
     * gives "groups5all". Search results use this key plus "search".
     */
    private String getCacheKey() {
        String res = "groups" + userId;
        return TextUtils.isEmpty(type)?  res + "all" : res + type;
    }

    /**
     * Returns true only when a selection existed, after clearing it and refreshing the menu. With
     * no selection it changes nothing and returns false.
     */
    @Override
    public boolean isSelectionMode() {
        if (!adapter.hasSelection()) return false;
        adapter.clearSelection();
        updateMenu();
        return true;
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {
        // Selection is offered only on the current user's own list, and never while reposting or
        // searching.
        if (!isCurrentUser) return;
        if (forRepost) return;
        if (searching) return;

        adapter.toggleSelectionAt(position);
        updateMenu();
        // The header is slid fully back into view so that the selection title and actions are
        // visible.
        if (toolbarView != null) toolbarView.setTranslationY(0);
        if (tabsView != null) tabsView.setTranslationY(0);
    }

    /**
     * Only search results are paged; the plain list arrives in a single loadGroups response.
     */
    @Override
    public void onLoadMore() {
        if (searching) {
            loadSearchResults(DataFreshness.OldData);
        }
    }

    /**
     * Shown at most once per three days (259,200,000 ms) and only on the user's own "all" list
     * outside search. The timestamp is saved before the membership check, so a member also waits
     * three days before the next check.
     */
    private void showInviteDialog() {
        if (!isCurrentUser || searching || !"all".equals(type)) return;

        long lastTime = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getLong("last_invite_time", 0);
        long curTime = System.currentTimeMillis();
        long timeFrame = 1000 * 60 * 60 * 24 * 3;

        if ((curTime - lastTime) < timeFrame) return;

        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().putLong("last_invite_time", curTime).apply();

        boolean isMember = false;
        // Membership is judged only from what section 0 currently holds.
        for (Group item : adapter.getSectionItems(0)) {
            if (item.id == -91942637L) {
                isMember = true;
                break;
            }
        }
        if (isMember) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_invitation);
        builder.setMessage(R.string.join_polyglot_mobile_group);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.setPositiveButton(R.string.become_group_member, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiRequest request = Session.groups.joinGroup(-91942637L, null);
                sendRequest(request, new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        try {
                            JSONObject json = response.json;
                            int res = json.optInt("response");
                            // Only a response value of 1 counts as joined, and only then is the
                            // list reloaded to include the new group.
                            if (res != 1) return;

                            loadGroups();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.question_title_delete_groups);
        builder.setMessage(R.string.question_delete_groups);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the selection as it is when the user confirms, not when the dialog opened.
                deleteGroups(adapter.getSelectedIds());
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Reposts the post to the given group. The post string is "wall" or "wall_ads" followed by
     * owner and post id; for example, ownerId 10 and postId 7 give "wall10_7". Both outcomes close
     * the screen.
     */
    private void markWallPostViewed(long groupId) {
        String post = "";
        String ads = "wall";
        if (isAds) {
            ads += "_ads";
        }
        post = ads + ownerId + "_" + postId;

        ApiRequest request = Session.wall.repost(post, null,  groupId);
        sendRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The draft is cleared only after a successful repost. On error the screen still
                // closes after showing the error, but the draft is kept.
                DraftStore.clearDraft(ownerId, postId);
                goBack();
            }

            @Override
            public void onError(ApiError error) {
                Program.showToast(error.getErrorMessage());
                goBack();
            }
        });
    }

    private void loadGroups() {

        // Events lists ask only for events, and other lists for groups and publics. Repost pickers
        // also add "editor".
        String fields = "events".equals(type)?
                "events" :
                "groups" + "," + "publics";

        if (forRepost) {
            fields += "," + "editor";
        }

        refreshLayout.setRefreshing(true);
        ApiRequest request = Session.groups.getUserGroups(userId, fields, "photo_100,photo_200,status,start_date,finish_date");
        sendRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONArray items;
                    JSONObject json = response.json;
                    items = json.getJSONObject("response").getJSONArray("items");
                    if (items == null) {
                        return;
                    }

                    List<Group> groups = Account.parseList(items, Group.class);
                    distributeItems(groups);

                    // Repost lists use the extra "editor" filter, so they are not cached under the
                    // normal key; onCreate likewise skips the cache for them.
                    if (!forRepost) {
                        CacheManager.getFileStorage().writeList(getCacheKey(), groups);
                    }

                    showInviteDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    // The spinner is stopped in finally, so it also stops after a parse failure.
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Ignored while a request runs or when the query is empty, which also covers the blank field
     * right after opening search.
     */
    private void loadSearchResults(DataFreshness freshness) {
        if (this.loading) return;
        if (TextUtils.isEmpty(queryString)) return;

        this.loading = true;
        // For a new search the offset is 0. For a next page, it is searchOffset, which counts the
        // member groups left out of section 1 too.
        final int offset = freshness == DataFreshness.NewData? 0 : searchOffset;
        ApiRequest request = Session.groups.searchGroups(queryString, offset, null);
        sendRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject json = response.json;
                    JSONArray items = json.getJSONObject("response").getJSONArray("items");
                    if (items == null) {
                        return;
                    }

                    List<Group> newItems = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) {
                        final Group group = new Group(items.getJSONObject(i));
                        // Groups the user belongs to are left out; section 0 already shows them.
                        if (group.member) continue;
                        newItems.add(group);
                    }
                    // Advances by the raw item count, not by the kept count. A page of 20 with 3
                    // member groups shows 17, but the next page starts at 20, so no result is
                    // fetched twice.
                    searchOffset = offset + items.length();

                    if (freshness == DataFreshness.NewData) {
                        // Only on a new search is the group with this fixed id moved to the front,
                        // if it is in the page; later pages are appended as they come.
                        moveItemToTop(newItems, -75778350L);
                        adapter.setSectionItems(1, newItems);
                    }
                    else {
                        adapter.addItems(1, newItems);
                    }
                    // Section 1 is cached so that onCreate can restore global results when the
                    // fragment is recreated in search mode.
                    CacheManager.getFileStorage().writeList(getCacheKey() + "search", adapter.getSectionItems(1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    loading = false;
                }
            }

            @Override
            public void onError(ApiError error) {
                // The flag is reset before the base error handling so that later searches are not
                // blocked.
                loading = false;
                super.onError(error);
            }
        });
    }

    // Moves the group with the given id to the first position of the list
    private void moveItemToTop(List<Group> groups, long groupId) {
        // Changes the list in place and moves only the first match; a null list or an absent id
        // leaves the list unchanged.
        if (groups == null) return;
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            if (group.id == groupId) {
                groups.remove(i);
                groups.add(0, group);
                break;
            }
        }
    }

    /**
     * Orders by startDate ascending; startDate is unboxed into a Long for compareTo.
     */
    Comparator<Group> dateComparator = new Comparator<Group>() {
        @Override
        public int compare(Group group, Group t1) {
            Long long1 = group.startDate;
            Long long2 = t1.startDate;
            return long1.compareTo(long2);
        }
    };

    /**
     * For events, a null list returns early. Otherwise, events that start after now go to section
     * 0 with the soonest first, and the rest go to section 1 with the most recent first. For
     * example, with now = 1000, start dates 1200, 1100, 900 and 500 give future [1100, 1200] and
     * past [900, 500].
     */
    private void distributeItems(List<Group> groups) {
        if ("events".equals(type)) {
            if (groups == null) return;

            List<Group> futureList = new ArrayList<>();
            List<Group> pastList = new ArrayList<>();

            // startDate is compared in seconds, hence the millisecond clock divided by 1000.
            long curTime = System.currentTimeMillis() / 1000;
            for (Group group : groups) {
                if (group.startDate > curTime) {
                    futureList.add(group);
                }
                else {
                    pastList.add(group);
                }
            }

            Collections.sort(futureList, dateComparator);
            Collections.sort(pastList, dateComparator);
            Collections.reverse(pastList);

            adapter.setSectionItems(0, futureList);
            adapter.setSectionItems(1, pastList);
        }
        else {
            // Another user's list gets the fixed id moved to the top before filtering; the current
            // user's order is kept.
            if (!isCurrentUser) {
                moveItemToTop(groups, -75778350L);
            }
            adapter.setSectionItems(0, filterByQuery(groups, queryString));
        }
    }

    private void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;
        ThemeHelper.applyActionBarBackground(activity);

        // During selection the title shows the selected count; otherwise it depends on repost mode
        // and on whose list is shown.
        if (!adapter.hasSelection()) {
            if (forRepost) {
                activity.getSupportActionBar().setTitle(R.string.nav_menu_groups);
                activity.getSupportActionBar().setSubtitle(R.string.title_repost);
            } else {
                User user = CacheManager.getUserCache().getUser(userId);
                activity.getSupportActionBar().setTitle(!isCurrentUser? R.string.title_groups : R.string.nav_menu_groups);
                // The subtitle shows the owner's name only for another user whose entry is already
                // in the user cache.
                activity.getSupportActionBar().setSubtitle(!isCurrentUser && user != null? user.getFullName() : null);
            }
        }
        else {
            activity.getSupportActionBar().setTitle(getString(R.string.title_selected, adapter.countSelected()));
            activity.getSupportActionBar().setSubtitle(null);
        }
    }

    private void updateMenu() {
        // Nothing happens until onCreateOptionsMenu has stored the menu.
        if (menu == null) return;
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        MenuItem searchItem = menu.findItem(MENU_SEARCH);
        if (searchItem != null) {
            searchItem.setVisible(!adapter.hasSelection());
        }
        MenuItem deleteItem = menu.findItem(MENU_DELETE);
        if (deleteItem != null) {
            deleteItem.setVisible(adapter.hasSelection());
        }
        MenuItem selectAllItem = menu.findItem(MENU_SELECT_ALL);
        if (selectAllItem != null) {
            // Select all is hidden once the selected count equals adapter.getSectionSize(0).
            selectAllItem.setVisible(adapter.hasSelection() && adapter.countSelected() != adapter.getSectionSize(0));
        }

        activity.animateBackArrow(adapter.hasSelection());
        if (Settings2.isBottomBar() && bottomBarView != null) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout while it is hidden
            // during selection.
            bottomBarView.setVisibility(adapter.hasSelection() ? View.INVISIBLE : View.VISIBLE);
        }
        updateTitle();
    }

    @Override
    public void onDestroy()
    {
        // The anonymous listeners hold this fragment, so they are detached before it is destroyed.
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

        int id = item.getItemId();
        switch (id) {
            case MENU_DELETE:
                showDeleteDialog();
                break;

            case MENU_SELECT_ALL:
                adapter.selectAll();
                updateMenu();
                break;

            // The home button works as a cancel for the selection mode shown by animateBackArrow.
            case android.R.id.home:
                adapter.clearSelection();
                updateMenu();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate, where they decide whether the two search sections
        // are rebuilt.
        outState.putBoolean("searching", searching);
        outState.putString("queryString", queryString);
        outState.putInt("searchOffset", searchOffset);
        adapter.saveState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity =
                (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            this.tabsView = activity.findViewById(R.id.tabs);
            this.bottomBarView = activity.findViewById(R.id.bottom_bar);

            if (Settings2.isBottomBar()) {
                ViewAnimator2.show(bottomBarView, false);
            }

            // The adapter is given the header views and the refresh layout so that its top spacing
            // matches their height.
            adapter.bindHeightToViews(toolbarView, tabsView, refreshLayout);

            if (bottomBarView != null) {
                // Extra space at the end of the list is added only when a bottom bar view exists.
                adapter.addBottomSpace();
            }
            ((SlidingTabLayout) tabsView).setViewTranslationYtoZeroIfScroll(tabsView, toolbarView);
        }
        updateTitle();

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        // The controller is not stored; it delivers clicks, scroll offsets and load-more calls to
        // this fragment.
        new RecyclerScrollController(recyclerView, this);

        // After recreation the cached and restored state is used, and no network reload is
        // started, except for repost lists, which are not cached.
        if (savedInstanceState == null || forRepost) {
            loadGroups();
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // While a selection exists, a tap toggles the row through onItemLongClick, with the same
        // guards.
        if (!adapter.hasSelection()) {
            long groupId = adapter.getItemId(position);
            if (forRepost) {
                markWallPostViewed(groupId);
            }
            else if(forSelect){
                // The tapped item is handed over through the shared Program.account before the
                // screen closes.
                Program.account = adapter.getItem(position);
                goBack();
            } else {
                Navigator.openGroup(groupId);
            }
        }
        else {
            onItemLongClick(parent, view, position);
        }
    }

    @Override
    public void onScrollOffset(int oldOffset, int newOffset, boolean stickyMode) {
        // Header and bottom bar follow the scroll offset so that they hide and show with the list.
        RecyclerScrollController.slideHeader(toolbarView, tabsView, newOffset, stickyMode);
        RecyclerScrollController.slideView(bottomBarView, newOffset);
    }

    @Override
    public void onRefresh() {
        loadGroups();
    }

    /**
     * The arguments Bundle must be present. The adapter state is restored before the sections are
     * added, and the saved search state is read before it decides which sections to build. That
     * gives two search sections, two event sections, or a single untitled section.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        userId = bundle.getLong("user_id");
        type = bundle.getString("type");
        forRepost = bundle.getBoolean("for_repost");
        ownerId = bundle.getLong("owner_id");
        postId = bundle.getLong("post_id");
        isAds = bundle.getBoolean("isAds");
        forSelect = bundle.getBoolean("for_select");
        setHasOptionsMenu(true);

        isCurrentUser = userId == Session.getUserId();

        adapter = new GroupAdapter();
        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState);
        }

        List<Group> groups = null;
        if (!forRepost) {
            groups = CacheManager.getFileStorage().readList(getCacheKey(), Group.class);
        }

        if (savedInstanceState != null) {
            searching = savedInstanceState.getBoolean("searching");
            queryString = savedInstanceState.getString("queryString");
            searchOffset = savedInstanceState.getInt("searchOffset");
        }

        if (searching) {
            // The local section is refiltered from the cache, and the global section comes from
            // the cached search results.
            adapter.addSection(getString(R.string.searching_in_groups), filterByQuery(groups, queryString));
            adapter.addSection(getString(R.string.searching_global), CacheManager.getFileStorage().readList(getCacheKey() + "search", Group.class));
        }
        else {
            if ("events".equals(type)) {
                adapter.addSection(getString(R.string.events_future), null);
                adapter.addSection(getString(R.string.events_past), null);
            }
            else {
                adapter.addSection(null, null);
            }

            distributeItems(groups);
        }
    }

    /**
     * A null query leaves search mode, and any string, even an empty one, enters it. The sections
     * are rebuilt only when the mode changes, but section 0 is refiltered from the cache on every
     * change. Each call cancels the pending search and schedules a new one 750 ms later, so typing
     * "a" then "ab" quickly searches only "ab".
     */
    public void onQueryChanged(String newQueryString) {
        this.queryString = newQueryString;
        boolean searching = newQueryString != null;
        List<Group> groups = CacheManager.getFileStorage().readList(getCacheKey(), Group.class);

        if (this.searching != searching) {
            this.searching = searching;

            if (searching) {
                adapter.clearSections();
                adapter.addSection(getString(R.string.searching_in_groups), null);
                adapter.addSection(getString(R.string.searching_global), null);
            }
            else {
                adapter.clearSections();
                // Leaving search restores the full cached list; filtering with the null query
                // below returns it unchanged.
                adapter.addSection(null, groups);
            }
        }
        adapter.setSectionItems(0, filterByQuery(groups, this.queryString));

        if (searching) {
            recyclerView.removeCallbacks(searchRunnable);
            recyclerView.postDelayed(searchRunnable, 750);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        MenuItem menuItem;

        // Select all and delete start hidden; updateMenu shows them once a selection exists.
        menuItem = menu.add(0, MENU_SELECT_ALL, 0, R.string.action_select_all);
        menuItem.setIcon(StatusIcons.getTintedIcon(R.drawable.select_all, Color.WHITE));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setVisible(false);

        menuItem = menu.add(0, MENU_DELETE, 0, R.string.action_delete);
        menuItem.setIcon(StatusIcons.getTintedIcon(R.drawable.delete, Color.WHITE));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setVisible(false);

        // Search is offered only on the "all" list; other types stop after the selection items.
        if (!"all".equals(type)) return;

        searchView = new SearchView(((AppCompatActivity) activity).getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.action_search));
        ThemeHelper.removeSearchCursor(searchView);

        menuItem = menu.add(0, MENU_SEARCH, 0, R.string.action_search);
        menuItem.setActionView(searchView);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (searching) {
            // After recreation the search view is reopened with the saved query without submitting
            // it, and clearFocus keeps the keyboard closed.
            searchView.setIconified(false);
            searchView.setQuery(this.queryString, false);
            searchView.clearFocus();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Activity activity = getActivity();
                if (activity != null) {

                    // The keyboard is hidden first, then the query is handled exactly like a text
                    // change.
                    View view = activity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        view.clearFocus();
                    }
                }

                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String query)
            {
                onQueryChanged(query);
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opening the field with an empty string switches to search mode without starting
                // a request.
                onQueryChanged("");
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose() {
                // Closing the field passes null, which restores the normal single-section list.
                onQueryChanged(null);
                return false;
            }
        });
        updateMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared container's padding is cleared so that the list starts flush with the screen
        // edges.
        if (container != null) {container.setPadding(0, 0, 0, 0);}
        View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);

        refreshLayout.setOnRefreshListener(this);
        return view;
    }
}

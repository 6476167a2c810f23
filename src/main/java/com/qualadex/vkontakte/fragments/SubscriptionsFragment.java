/*
 * Lists the users and communities a user follows in a grid, with offset paging, pull-to-refresh
 * and a file cache keyed by user id. onCreate fills the adapter from the cache and restores
 * selection state, and onActivityCreated sets up the grid and fetches the first page only on a
 * fresh start. loadUsers replaces or appends pages and saves the whole list after each one. On the
 * signed-in user's own profile a long press starts multi-select, and the menu then offers
 * select-all and delete. deleteSubscriptions removes the items locally at once and sends leave or
 * unfriend requests in batches of up to 20; negative ids stand for groups throughout.
 */
package com.qualadex.vkontakte.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.adapter.InterestingAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.methods.FriendsMethods;
import com.qualadex.vkontakte.api.methods.GroupsMethods;
import com.qualadex.vkontakte.api.methods.UserRequests;
import com.qualadex.vkontakte.api.model.SubscriptionItem;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.OrderHistory;
import com.qualadex.vkontakte.util.SequentialTaskRunner;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionsFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.LoadMoreListener, RecyclerScrollController.ScrollOffsetListener, RecyclerScrollController.ItemClickListener, RecyclerScrollController.ItemLongClickListener {
    /**
     * Set once the server's total count is no larger than the number of items held, and cleared by
     * onRefresh.
     */
    protected boolean nothingToLoad;
    private InterestingAdapter subscriptionsAdapter;
    /**
     * Read from the arguments in onCreate; it selects both the request target and the cache key.
     */
    private long userId;
    private SwipeRefreshLayout refreshLayout;
    /**
     * ownProfile is true only when userId equals the session's user id, and only then does a long
     * press start selection.
     */
    private boolean loading, ownProfile;
    private RecyclerScrollController scrollHelper;
    /**
     * Stored by onCreateOptionsMenu; updateMenu returns early while it is still null.
     */
    private Menu menu;
    private View toolbarView, emptyView;

    /**
     * Splits the ids by sign, removes each batched item from the adapter immediately, and builds
     * one request per batch of up to 20, so 45 group ids give leave requests of 20, 20 and 5.
     */
    private void deleteSubscriptions(List<Long> ids) {
        List<ApiRequest> requests = new ArrayList<>();
        List<Long> groups = new ArrayList<>(), users = new ArrayList<>();

        for (Long id : ids) {
            if (id < 0)
                groups.add(id);
            else
                users.add(id);
        }

        while (!groups.isEmpty()) {
            List<Long> gs = new ArrayList<>();
            while (gs.size() < 20 && !groups.isEmpty()) {
                long id = groups.remove(0);
                // The adapter holds the negative id, while the leave request gets its positive
                // form: -15 is removed from the list and 15 is sent.
                gs.add(-id);
                subscriptionsAdapter.removeItemById(id);
            }
            GroupsMethods gr = Session.groups;
            requests.add(gr.leaveGroups(gs));
        }

        while (!users.isEmpty()) {
            List<Long> us = new ArrayList<>();
            while (us.size() < 20 && !users.isEmpty()) {
                long id = users.remove(0);
                // A user id found in OrderHistory under "friends" is skipped entirely: it is
                // neither removed from the list nor sent.
                if (OrderHistory.containsOrder("friends", Long.toString(id)))
                    continue;
                us.add(id);
                subscriptionsAdapter.removeItemById(id);
            }

            FriendsMethods fr = Session.friends;
            requests.add(fr.deleteFriends(us));
        }

        // The cache and menu are updated before any request is sent, so the list already shows the
        // deletion.
        CacheManager.getFileStorage().writeList(getCacheKey(), subscriptionsAdapter.getItems());
        updateMenu();

        // The requests are handed to SequentialTaskRunner together with a runnable that shows the
        // confirmation toast.
        new SequentialTaskRunner(requests, new Runnable() {
            @Override
            public void run() {
                Program.toast(R.string.subscriptions_are_deleted);
            }
        }).run();
    }

    /**
     * For example, user 7 gives "interesting_7"; onCreate loads from this key and every save
     * writes to it.
     */
    private String getCacheKey() {
        return "interesting_" + userId;
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.question_title_delete_subscriptions);
        builder.setMessage(R.string.question_delete_subscriptions);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Selected ids are read when Yes is tapped, not when the dialog opened; No
                        // does nothing.
                        deleteSubscriptions(subscriptionsAdapter.getSelectedIds());
                    }
                }
        );
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * The guard makes paging a no-op while a request runs or after the end; onRefresh clears
     * nothingToLoad first, so a refresh is refused only while loading.
     */
    private void loadUsers(final DataFreshness freshness) {
        if (loading || nothingToLoad)
            return;

        loading = true;
        // Offset is 0 for a fresh load, otherwise the number of items already held; with 200 items
        // held, the next page of 100 starts at 200.
        int offset = freshness == DataFreshness.NewData ? 0 : subscriptionsAdapter.countItems();
        UserRequests ur = Session.users;
        ApiRequest vr = ur.getSubscriptions(userId, offset, 100);
        sendRequest(vr, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse result) {
                try {
                    JSONObject response = result.json.getJSONObject("response");
                    JSONArray items = response.optJSONArray("items");
                    // A response without an items array returns early, and the finally block still
                    // resets loading and the spinner.
                    if (items == null)
                        return;

                    List<SubscriptionItem> subscriptions = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++)
                        subscriptions.add(new SubscriptionItem(items.getJSONObject(i)));

                    // If the view is gone, the page is discarded and the cache is left as it was.
                    if (recyclerView != null) {
                        if (freshness == DataFreshness.NewData) {
                            subscriptionsAdapter.setItems(subscriptions);
                            nothingToLoad = false;
                        } else {
                            subscriptionsAdapter.appendItems(subscriptions);
                        }
                        // A missing count reads as 0 and ends paging; a count of 230 ends it once
                        // 230 items are held.
                        if (response.optInt("count") <= subscriptionsAdapter.countItems())
                            nothingToLoad = true;
                        CacheManager.getFileStorage().writeList(getCacheKey(), subscriptionsAdapter.getItems());
                    }
                } catch (JSONException e) {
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

    /**
     * Outside selection, the subtitle is the user's full name from the user cache, or empty if
     * that user is not cached; in selection mode, the title shows the selected count.
     */
    private void updateTitle() {
        AppCompatActivity parent = (AppCompatActivity) getActivity();
        if (parent == null)
            return;
        ThemeHelper.applyActionBarBackground(parent);
        if (!subscriptionsAdapter.hasSelection()) {
            User user = CacheManager.getUserCache().getUser(userId);
            parent.getSupportActionBar().setTitle(R.string.title_interesting);
            parent.getSupportActionBar().setSubtitle(user != null ? user.getFullName() : null);
        }
        else {
            int selCount = subscriptionsAdapter.countSelected();
            parent.getSupportActionBar().setTitle(getString(R.string.title_selected, selCount));
            parent.getSupportActionBar().setSubtitle(null);
        }
    }

    /**
     * Delete (id 2) shows in selection mode, and select-all (id 6) only while not every item is
     * selected: 3 of 10 selected shows both, 10 of 10 shows only delete.
     */
    private void updateMenu() {
        if (menu == null)
            return;
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        MenuItem mi = menu.findItem(2);
        if (mi != null)
            mi.setVisible(subscriptionsAdapter.hasSelection());
        mi = menu.findItem(6);
        if (mi != null)
            mi.setVisible(subscriptionsAdapter.hasSelection() && subscriptionsAdapter.countSelected() != subscriptionsAdapter.countItems());
        activity.animateBackArrow(subscriptionsAdapter.hasSelection());
        updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 6 and 2 match the items added in onCreateOptionsMenu; the home arrow leaves
        // selection mode.
        switch (item.getItemId()) {
            case 6:
                subscriptionsAdapter.selectAll();
                updateMenu();
                break;
            case 2:
                confirmDelete();
                break;
            case android.R.id.home:
                subscriptionsAdapter.clearSelection();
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
        outState.putBoolean("nothingToLoad", nothingToLoad);
        // Adapter state goes into the same bundle that onCreate passes to restoreState.
        subscriptionsAdapter.saveState(outState);
    }

    /**
     * It clears the selection as a side effect: true means a selection was active and is now
     * cleared, and false means there was none.
     */
    @Override
    public boolean isSelectionMode() {
        if (!subscriptionsAdapter.hasSelection())
            return false;
        subscriptionsAdapter.clearSelection();
        updateMenu();
        return true;
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {
        // Selection is allowed only on the signed-in user's own list.
        if (!ownProfile)
            return;

        subscriptionsAdapter.toggleSelectionAt(position);
        updateMenu();
        // The toolbar is moved fully back into view so the selected-count title is visible even
        // after it slid away.
        if (toolbarView != null)
            toolbarView.setTranslationY(0);
    }

    /*
       CALLBACKS
     */

    @Override
    public void onLoadMore() {
        // The loading and end guards live inside loadUsers.
        loadUsers(DataFreshness.OldData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            subscriptionsAdapter.attachHeightSync(toolbarView, null, refreshLayout);
        }
        recyclerView.setAdapter(subscriptionsAdapter);
        final int columns = getResources().getInteger(R.integer.topics_num_columns);
        GridLayoutManager layout = new GridLayoutManager(activity, columns);
        // View type -1 spans the full row, type 0 takes a single column.
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                switch (subscriptionsAdapter.getItemViewType(i)) {
                    case -1:
                        return columns;
                    case 0:
                        return 1;
                }
                return -1;
            }
        });
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(layout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        scrollHelper = new RecyclerScrollController(recyclerView, this);
        // The scroll controller is given the empty view from the layout.
        scrollHelper.setEmptyView(emptyView);

        // After recreation, the cached list and restored state are shown instead of fetching
        // again.
        if (savedInstanceState == null)
            loadUsers(DataFreshness.NewData);
        updateTitle();
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        if (!subscriptionsAdapter.hasSelection()) {
            Object tag = view.getTag();
            // The instanceof test also rejects a null tag.
            if (tag == null || !(tag instanceof SubscriptionItem))
                return;
            long id = ((SubscriptionItem) tag).id;
            // A negative id opens a group, any other id opens a user profile.
            if (id < 0)
                Navigator.openGroup(id);
            else
                Navigator.openUser(id, false);
        }
        else {
            // In selection mode a tap toggles the item exactly like a long press, including the
            // own-profile check.
            onItemLongClick(parent, view, position);
        }
    }

    @Override
    public void onScrollOffset(int offsetX, int offsetY, boolean inertial) {
        // Only the toolbar slides here; this screen has no bottom bar.
        RecyclerScrollController.slideHeader(toolbarView, null, offsetY, inertial);
    }

    @Override
    public void onRefresh() {
        // Without clearing the flag, loadUsers would return at once after the list end had been
        // reached.
        nothingToLoad = false;
        loadUsers(DataFreshness.NewData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getLong returns 0 when the argument is missing.
        userId = getArguments().getLong("user_id");
        setHasOptionsMenu(true);
        ownProfile = userId == Session.getUserId();
        subscriptionsAdapter = new InterestingAdapter();
        // Cached items are shown before any network reply arrives.
        subscriptionsAdapter.setItems(CacheManager.getFileStorage().readList(getCacheKey(), SubscriptionItem.class));
        if (savedInstanceState != null) {
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad", false);
            subscriptionsAdapter.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;

        // Both items start hidden; updateMenu shows them once selection begins.
        MenuItem mi = menu.add(0, 6, 0, R.string.action_select_all);
        mi.setIcon(StatusIcons.getTintedIcon(R.drawable.select_all, Color.WHITE));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setVisible(false);

        mi = menu.add(0, 2, 0, R.string.action_delete);
        mi.setIcon(StatusIcons.getTintedIcon(R.drawable.delete, Color.WHITE));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setVisible(false);

        updateMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Container padding is cleared so the grid fills the parent edge to edge.
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View ret = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = (RecyclerView) ret.findViewById(R.id.dataList);
        emptyView = ret.findViewById(R.id.emptyView);
        refreshLayout = (SwipeRefreshLayout) ret.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return ret;
    }
}

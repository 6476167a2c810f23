/*
 * Lists the users and groups a user is subscribed to, in a grid, with pull-to-refresh and
 * offset-based paging of 100 items. onCreate shows the cached list and restores state,
 * onActivityCreated builds the grid and requests the first page, and loadItems appends pages until
 * the server's count is reached. On the user's own profile, a long press starts a selection. The
 * selection controls the menu items, the title and the drawer indicator, and deleting splits the
 * selected ids into group-leave and friend-delete batches that run one after another.
 */
package app.fragments;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.core.ApiError;
import api.core.ApiRequest;
import api.core.ApiResponse;
import api.core.Session;
import api.requests.FriendsRequests;
import api.requests.GroupsRequests;
import api.requests.UserRequests;
import app.adapter.InterestingAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.decoration.SpacingDecoration;
import app.ui.DataAge;
import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.SequentialLoader;
import app.ui.ThemeUtils;
import app.vk.model.Owner;
import app.vk.model.User;

public class SubscriptionListFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnScrollPositionListener, RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnItemLongClickListener {
    private InterestingAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerScrollHelper recyclerHelper;

    /**
     * Stored in onCreateOptionsMenu; until then updateMenu returns without changing anything.
     */
    private Menu menu;
    private View emptyView, toolbar;

    /**
     * Set when the loaded item count reaches the server's total. loadItems refuses to run while it
     * is set, so onRefresh clears it first.
     */
    protected boolean endReached;
    private boolean loading;
    private long userId;
    /**
     * True when the shown user is the signed-in user; only then can items be selected and deleted.
     */
    private boolean isOwnProfile;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        userId = getArguments().getLong("user_id");

        setHasOptionsMenu(true);

        isOwnProfile = userId == Session.getUserId();
        adapter = new InterestingAdapter();
        // Cached owners are shown right away; for user 7 the key is "interesting_7".
        adapter.setItems(CacheManager.getFileCache().<Owner> loadList(getCacheKey(), Owner.class));
        if (state != null) {
            endReached = state.getBoolean("nothingToLoad", false);
            // Restores the selection saved by onSaveInstanceState along with the end flag.
            adapter.restoreState(state);
        }
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            adapter.adjustListPadding(toolbar, null, refreshLayout);
        }

        recyclerView.setAdapter(adapter);

        int columns = getResources().getInteger(R.integer.topics_num_columns);

        final GridLayoutManager lm = new GridLayoutManager(activity, columns);
        // Items of type -1 fill a whole row (with 3 columns they take 3 cells); type 0 takes one
        // cell.
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemType = adapter.getItemSpan(position);
                switch (itemType) {
                    case -1:
                        return columns;

                    case 0:
                        return 1;

                    default:
                        return -1;
                }
            }
        });
        recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(lm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerHelper = new RecyclerScrollHelper(recyclerView, this);
        recyclerHelper.setEmptyView(emptyView);

        // Only a fresh start requests the first page; a recreated fragment relies on the cached
        // list and restored flags.
        if (state == null) {
            loadItems(DataAge.NewData);
        }
        updateTitle();
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {
        // Selection is only allowed on the user's own profile.
        if(!isOwnProfile) {
            return;
        }
        adapter.toggleSelectionAt(position);
        updateMenu();
        if (toolbar != null) {
            // Brings back a toolbar that scrolling may have moved off screen, so the selection
            // title and actions can be seen.
            toolbar.setTranslationY(0);
        }
    }

    @Override
    public boolean isFabShown() {
        // Returns false when there is no selection. Otherwise it clears the selection and returns
        // true, so the caller knows this fragment handled the call.
        if (!adapter.hasSelection()) {
            return false;
        }
        adapter.clearSelection();
        updateMenu();
        return true;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // Outside selection mode a tap opens the owner stored in the view tag: a negative id opens
        // a group, any other id opens a user.
        if (!adapter.hasSelection()) {
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof Owner)) {
                return;
            }
            Owner owner = (Owner) tag;
            if (owner.id < 0) {
                Navigator.openGroup(owner.id);
            }
            else {
                Navigator.openUser(owner.id, false);
            }
        }
        else {
            // In selection mode a tap toggles the item, just like a long press.
            onItemLongClick(parent, view, position);
        }
    }

    @Override
    public void onRefresh() {
        // Must be cleared first, since loadItems returns early while endReached is set.
        endReached = false;
        loadItems(DataAge.NewData);
    }

    private String getCacheKey() {
        return "interesting_" + userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        if (container != null) {
            container.setPadding(0, 0, 0, 0);
        }

        View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = (RecyclerView)v.findViewById(R.id.dataList);
        emptyView = v.findViewById(R.id.emptyView);
        refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("nothingToLoad", endReached);
        adapter.saveState(state);
    }

    @Override
    public void onLoadMore() {
        // loadItems itself skips the request while a load is running or the end is reached.
        loadItems(DataAge.OldData);
    }

    @Override
    public void onScrolled(int dx, int dy, boolean scrollBy1Pixel) {
        RecyclerScrollHelper.translateHeader(toolbar, null, dy, scrollBy1Pixel);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;

        // The ids 6 (select all) and 2 (delete) are matched in onOptionsItemSelected and
        // updateMenu. Both items start hidden and updateMenu shows them.
        MenuItem addButton = menu.add(Menu.NONE, 6, Menu.NONE, R.string.action_select_all);
        addButton.setIcon(DrawableCache.getTintedDrawable(2131231846, Color.WHITE));
        addButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addButton.setVisible(false);

        MenuItem item1 = menu.add(Menu.NONE, 2, Menu.NONE, R.string.action_delete);
        item1.setIcon(DrawableCache.getTintedDrawable(2131230870, Color.WHITE));
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item1.setVisible(false);

        updateMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // While a selection exists, the home button clears it instead of acting as
                // navigation.
                adapter.clearSelection();
                updateMenu();
                return true;

            case 2:
                confirmDelete();
                return true;

            case 6:
                adapter.selectAll();
                updateMenu();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateMenu() {
        if (menu == null) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        MenuItem item = menu.findItem(2);
        if (item != null) {
            item.setVisible(adapter.hasSelection());
        }
        item = menu.findItem(6);
        if (item != null) {
            // Select-all is shown only while some items are unselected; with 5 of 5 selected it is
            // hidden.
            item.setVisible(adapter.hasSelection() && adapter.selectedCount() != adapter.itemCount());
        }
        // Switches the drawer indicator while a selection exists, then refreshes the title.
        activity.animateDrawerIndicator(adapter.hasSelection());
        updateTitle();
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.question_title_delete_subscriptions).setMessage(R.string.question_delete_subscriptions)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The selected ids are read when Yes is tapped, so they reflect the selection at
                // that moment.
                deleteSubscriptions(adapter.getSelectedIds());
            }
        });
        builder.setNegativeButton(R.string.no, null).show();
    }

    // negative ids are groups, positive ids are users; requests are sent in batches of 20
    private void deleteSubscriptions(List<Long> ids) {
        List<ApiRequest> requests = new ArrayList<>();

        List<Long> groupIds = new ArrayList<>();
        List<Long> userIds = new ArrayList<>();

        for(long id : ids) {
            if(id < 0) {
                groupIds.add(id);
            }
            else {
                userIds.add(id);
            }
        }

        while (!groupIds.isEmpty()) {
            List<Long> ids2 = new ArrayList<>();
            while (ids2.size() < 20 && !groupIds.isEmpty()) {
                // Group ids are stored negative and sent positive; for example, -15 is sent as 15.
                // With 45 selected groups the loop builds 3 requests of 20, 20 and 5 ids.
                long id = groupIds.remove(0);
                ids2.add(-id);
                // Items are removed from the list at once, using the signed id, before any request
                // runs.
                adapter.removeItem(id);
            }
            requests.add(GroupsRequests.leaveGroups(ids2));
        }

        while (!userIds.isEmpty()) {
            List<Long> ids2 = new ArrayList<>();
            while (ids2.size() < 20 && !userIds.isEmpty()) {
                long id = userIds.remove(0);
                ids2.add(id);
                adapter.removeItem(id);
            }

            requests.add(FriendsRequests.deleteFriends(ids2));
        }

        // The cache is saved after the removals, so reopening the list leaves out the deleted
        // owners.
        CacheManager.getFileCache().saveList(getCacheKey(), adapter.getItems());
        updateMenu();

        // The loader gets every batch request plus a Runnable that shows the deleted toast.
        SequentialLoader loader = new SequentialLoader(requests, new Runnable() {
            @Override
            public void run() {
                Program.showToastResource(R.string.subscriptions_are_deleted);
            }
        });
        loader.run();
    }

    private void loadItems(final DataAge age) {
        // Guards against overlapping loads and loading past the end. This also covers onLoadMore,
        // which calls here without checks.
        if (loading || endReached) {
            return;
        }
        loading = true;
        // A refresh starts at offset 0; a later page starts at the current item count, so with 100
        // items shown the next request asks from offset 100.
        int offset = age == DataAge.NewData ? 0 : adapter.itemCount();

        addRequest(UserRequests.getSubscriptions(userId, offset, 100), new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse result) {
                try {
                    JSONObject response = result.json.getJSONObject("response");
                    JSONArray items = response.optJSONArray("items");
                    if (items == null) {
                        // Returning here still runs the finally block, so loading is reset.
                        return;
                    }
                    List<Owner> subscriptions = new ArrayList<>();
                    for (int i = 0; i < items.length(); ++i) {
                        subscriptions.add(new Owner(items.getJSONObject(i)));
                    }

                    if (recyclerView != null) {
                        if (age == DataAge.NewData) {
                            adapter.setItems(subscriptions);
                            endReached = false;
                        }
                        else {
                            adapter.addItems(subscriptions);
                        }
                        // Stops paging once the list holds the server's total; for example, a
                        // count of 230 is reached after pages of 100, 100 and 30.
                        int totalCount = response.optInt("count");
                        if (totalCount <= SubscriptionListFragment.this.adapter.itemCount()) {
                            endReached = true;
                        }
                        // The full list, including appended pages, is written to the cache.
                        CacheManager.getFileCache().saveList(getCacheKey(), adapter.getItems());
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

    private void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        ThemeUtils.getActionBarDrawable(activity);
        // Without a selection the title is fixed and the subtitle is the user's name from the
        // cache, or empty if the user is not cached. With a selection the title shows the selected
        // count and the subtitle is cleared.
        if (!adapter.hasSelection()) {
            User user = CacheManager.getUserCache2().getUser(userId);

            activity.getSupportActionBar().setTitle(R.string.title_interesting);
            activity.getSupportActionBar().setSubtitle(user != null ? user.getFullName() : null);
        }
        else {
            activity.getSupportActionBar().setTitle(getString(R.string.title_selected, adapter.selectedCount()));
            activity.getSupportActionBar().setSubtitle(null);
        }
    }
}

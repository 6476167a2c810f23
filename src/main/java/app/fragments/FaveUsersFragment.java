/*
 * Shows the current account's favourite users as a paged list, drawn from a file cache first and
 * then fetched 50 at a time, and lets the user select entries and remove them. onCreate builds the
 * adapter and fills section 0 from the cache keyed by the account ID; onActivityCreated wires the
 * RecyclerView and a RecyclerScrollHelper that calls back into onLoadMore, onScrolled and the
 * click handlers. loadUsers and deleteUsers both rewrite the same cache entry after changing the
 * adapter, so the cache always mirrors section 0. Every selection change goes through
 * updateActionBar, which keeps the menu items, title and drawer indicator in step with the
 * adapter's selection.
 */
package app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import api.requests.FaveRequests;
import app.adapter.FriendListAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.ui.DataAge;
import app.ui.Navigator;
import app.ui.SequentialLoader;
import app.vk.model.User;
import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import decoration.SpacingDecoration;

public class FaveUsersFragment extends BaseListFragment
        implements RecyclerScrollHelper.OnItemClickListener,
        RecyclerScrollHelper.OnItemLongClickListener,
        RecyclerScrollHelper.OnScrollPositionListener,
        RecyclerScrollHelper.OnLoadMoreListener {

    // toolbar and tabs for scrolling
    private View toolbar;
    private View tabs;

    /**
     * True while a page request is in flight; loadUsers refuses to start another, so two OldData
     * loads can't read the same offset and append the same page twice.
     */
    private boolean loading = false;
    /**
     * Set once the loaded count reaches the server's total; it then blocks every further load and
     * is saved in the instance state so a recreated fragment does not page past the end.
     */
    private boolean nothingToLoad = false;

    /**
     * Null until onCreateOptionsMenu runs; updateActionBar does nothing before then.
     */
    private Menu menu;
    private FriendListAdapter adapter;
    private RecyclerScrollHelper scrollHelper;

    // deletes selected users from FaveList
    // deleting is done in batches of up to 20 users, one API request per batch
    private void deleteUsers(List<Long> user_ids) {
        // The given list is consumed: ids are removed from its front until it is empty. For 45
        // selected ids the loop builds batches of 20, 20 and 5, giving three requests.
        List<ApiRequest> requests = new ArrayList<ApiRequest>();

        // make several requests, each containing up to 20 user IDs
        while (!user_ids.isEmpty()) {

            List<Long> ids = new ArrayList<Long>();
            while (ids.size() < 20 && !user_ids.isEmpty()) {
                long user = user_ids.remove(0);

                // prepare the request
                ids.add(user);
                adapter.removeById(user);

                // let the adapter know all about this, so that
                // when the requests are fired, the items will be already gone
            }

            ApiRequest request = FaveRequests.removeUsers(ids);
            requests.add(request);
        }

        // The cache is rewritten right after the local removal, so reopening the screen does not
        // bring back removed users even before the requests finish.
        CacheManager.getFileCache().save(cacheKey(), adapter.getSectionItems(0));
        updateActionBar();

        // chain of delete requests
        (new SequentialLoader(requests, new Runnable() {
            @Override
            public void run() {
                Program.showToastResource(R.string.fave_users_are_deleted);
            }
        })).run();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fave_title_delete)
                .setMessage(R.string.fave_delete_users)
                .setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The adapter's selected ids are read only when the user confirms, so the list
                // reflects the selection at that moment.
                deleteUsers(adapter.getSelectedIds());
            }
        });

        builder.setNegativeButton(R.string.no, null).show();
    }

    /**
     * NewData reloads from offset 0 and replaces section 0; OldData asks for the next page after
     * the items already shown and appends it.
     */
    private void loadUsers(final DataAge mode) {
        if (loading || nothingToLoad) {
            return;
        }

        loading = true;

        // NewData starts from the top, OldData continues after the loaded items
        final int position = mode == DataAge.NewData ? 0 : adapter.getSectionSize(0);
        // Offset plus page size of 50: with 100 users loaded, an OldData load asks for items 100
        // to 149.
        ApiRequest request = FaveRequests.getFaveUsers(position, 50);
        addRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse r) {
                ArrayList<User> newItems;
                try {
                    // getJSONObject throws when "response" is missing; the exception is caught
                    // below and the finally block still clears loading.
                    JSONObject response = r.json.getJSONObject("response");
                    JSONArray list = response.optJSONArray("items");
                    if (list == null) {
                        // Returning here also passes through finally, so loading is reset and a
                        // later load can retry.
                        return;
                    }
                    newItems = new ArrayList<User>(list.length());

                    for (int i = 0; i < list.length(); ++i) {
                        newItems.add(new User(list.getJSONObject(i)));
                    }
                    if (mode == DataAge.NewData) {
                        adapter.setSectionItems(0, newItems);
                        nothingToLoad = false;
                    } else {
                        adapter.appendToSection(0, newItems);
                    }
                    // optInt yields 0 when "count" is absent, which makes the check below true and
                    // stops paging. With count 73 and two pages loaded (73 items), 73 <= 73 sets
                    // nothingToLoad.
                    int count = response.optInt("count");
                    if (count <= adapter.getSectionSize(0)) {
                        nothingToLoad = true;
                    }
                    CacheManager.getFileCache().save(cacheKey(), adapter.getSectionItems(0));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    loading = false;
                }
            }

            @Override
            public void onError(ApiError e) {
                loading = false;
                // Resetting loading first lets a later scroll retry the same page.
                super.onError(e);
            }
        });

    }

    // Fave items can be selected, so the action bar
    // needs special care in here
    private void updateActionBar() {
        if (menu == null) {
            return;
        }

        // The host activity must be a MainActivity; the cast throws otherwise.
        MainActivity a = (MainActivity) getActivity();

        if (a == null) {
            return;
        }

        // item 2 deletes the selection, item 6 selects all
        MenuItem delete = menu.findItem(2);
        if(delete != null) {
            delete.setVisible(adapter.hasSelection());
        }
        MenuItem select = menu.findItem(6);
        if(select != null) {
            // Select-all shows only for a partial selection: with 12 users and 5 selected it is
            // visible, with all 12 selected it is hidden.
            select.setVisible(adapter.hasSelection() && adapter.getSectionSize(0) != adapter.getSelectedCount());
        }
        // The drawer indicator animates whenever a selection exists, which ties in with
        // android.R.id.home clearing the selection in onOptionsItemSelected.
        a.animateDrawerIndicator(adapter.hasSelection());
        if (!adapter.hasSelection()) {
            a.getSupportActionBar().setTitle(R.string.nav_menu_fave);
            a.getSupportActionBar().setSubtitle(null);
        } else {
            a.getSupportActionBar().setTitle(getString(R.string.title_selected, adapter.getSelectedCount()));
            a.getSupportActionBar().setSubtitle(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            tabs = activity.findViewById(R.id.tabs);
            // The toolbar and tabs are looked up in the activity layout, not in this fragment's
            // view; the cast below requires the tabs view to be a SlidingTabLayout.
            adapter.attachScrollSpacer(toolbar, tabs, null);
            ((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
        }
        recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), 1));
        // recyclerView is assigned in onCreateView, which runs before this method, so it is not
        // null here.
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);

        // The helper delivers clicks, long clicks, scroll offsets and load-more events to this
        // fragment through the implemented interfaces.
        scrollHelper = new RecyclerScrollHelper(recyclerView, this);

        // if the fragment is created anew, fetch new data from the server
        if (savedInstanceState == null) {
            // A restored fragment skips this and shows the cached items, together with the adapter
            // state restored in onCreate.
            loadUsers(DataAge.NewData);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // this fragment has options menu
        this.setHasOptionsMenu(true);

        adapter = new FriendListAdapter();
        if (savedInstanceState != null) {
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad");
            // The adapter state and nothingToLoad are restored before the cached section is added
            // below, and the cache is read on every creation, restored or not.
            adapter.restoreState(savedInstanceState);
        }
        // show the cached users first
        adapter.addSection(null, CacheManager.getFileCache().load(cacheKey(), User.class));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        updateActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // The shared container's padding is cleared so the list can run under the toolbar and
            // tabs, which the scroll spacer then offsets.
            container.setPadding(0, 0, 0, 0);
        }
        View layout = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) layout.findViewById(R.id.dataList);
        return layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Ids 2 and 6 match the items that updateActionBar shows and hides.
            case 2:
                showDeleteDialog();
                return true;
            case 6:
                adapter.selectAll();
                updateActionBar();
                return true;
            case android.R.id.home:
                adapter.clearSelection();
                updateActionBar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("nothingToLoad", nothingToLoad);
        adapter.saveState(savedInstanceState);
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {
        // Pinning the toolbar and tabs back at translation 0 keeps the selection title in the
        // action bar visible during selection.
        adapter.toggleSelectionAt(position);
        updateActionBar();
        if (toolbar != null) {
            toolbar.setTranslationY(0);
        }
        if (tabs != null) {
            tabs.setTranslationY(0);
        }
    }

    @Override
    public boolean isFabShown() {
        // Returns true only when it cleared an existing selection; with nothing selected it
        // changes nothing and returns false.
        if (!adapter.hasSelection()) {
            return false;
        }
        adapter.clearSelection();
        updateActionBar();
        return true;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // without a selection open the user, otherwise toggle the item
        if (!adapter.hasSelection()) {
            // With no selection, the adapter's item id at this position is the user id passed to
            // the navigator.
            long id = adapter.getItemId(position);
            Navigator.openUser(id, false);
        } else {
            onItemLongClick(parent, view, position);
        }
    }

    private String cacheKey() {
        // Keyed by the signed-in account's ID, so each account keeps its own cached favourites
        // list.
        return "faveUser" + Session.getUserId();
    }

    @Override
    public void onLoadMore() {
        // Called by the scroll helper; loadUsers ignores it while a page is loading or after the
        // last page.
        loadUsers(DataAge.OldData);
    }

    @Override
    public void onScrolled(int dx, int dy, boolean userScroll) {
        // toolbar and tabs stay null if the activity was missing in onActivityCreated.
        RecyclerScrollHelper.translateHeader(toolbar, tabs, dy, userScroll);
    }
}

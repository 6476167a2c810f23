/*
 * Shows the current user's saved favourite users as a list that is cached in file storage under a
 * per-user key and paged from the server 50 at a time as the user scrolls. A long click starts a
 * selection mode in which the user can pick users, select all of them, and delete them after
 * confirming. A deletion updates the adapter and the cache at once, then sends removal requests in
 * batches of 20, one after another. The flags loading and nothingToLoad gate paging. updateToolbar
 * brings the menu items, back arrow and title back in line with the selection state after every
 * change.
 */
package com.qualadex.vkontakte.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.adapter.FriendAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.SequentialTaskRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class FaveUsersFragment extends BaseListFragment implements RecyclerScrollController.ItemClickListener,
        RecyclerScrollController.ItemLongClickListener, RecyclerScrollController.ScrollOffsetListener,
        RecyclerScrollController.LoadMoreListener {
    private FriendAdapter adapter;
    private Menu menu;
    /**
     * True while a page request is in flight, so repeated load-more events do not start
     * overlapping requests.
     */
    private boolean loading = false;
    /**
     * Set once the adapter holds at least as many users as the server's count; while it is set,
     * loadUsers does nothing. It is kept in saved state so a restored fragment does not page past
     * the end.
     */
    private boolean nothingToLoad = false;
    private View toolbar;
    private View tabs;

    /**
     * Empties the caller's list as it goes, removing each user from the adapter before any request
     * is sent. For example, 45 ids become three requests of 20, 20 and 5. The cache is then
     * rewritten from the adapter, and the toast is the completion action given to the runner.
     */
    private void deleteUsers(List<Long> ids) {
        List<ApiRequest> requestList = new ArrayList<>();

        while (!ids.isEmpty()) {
            // Take up to 20 ids per request
            List<Long> deleteList = new ArrayList<>();
            while (deleteList.size() < 20 && !ids.isEmpty()) {
                // Removing from the front is what makes both loops end.
                long id = ids.remove(0);
                deleteList.add(id);
                adapter.removeItemById(id);
            }
            requestList.add(Session.faveMethods.removeUsers(deleteList));
        }

        // The cache is written before the server confirms, so a later load from the cache already
        // lacks the deleted users.
        CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getSectionItems(0));

        // The selected count and item count have changed, so the title and menu items must be
        // recomputed.
        updateToolbar();

        // Start deleting
        new SequentialTaskRunner(requestList, new Runnable() {
            @Override
            public void run() {
                Program.toast(R.string.fave_users_are_deleted);
            }
        }).run();
    }

    private String getCacheKey() {
        // Including the user id keeps each account's cached favourites apart.
        return "faveUser" + Session.getUserId();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fave_title_delete);
        builder.setMessage(R.string.fave_delete_users);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the selection only when the user confirms. The "no" button has no
                // listener, so it just closes the dialog.
                deleteUsers(adapter.getSelectedIds());
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    private void loadUsers(DataFreshness df) {
        // Drops the call while a page is pending or when everything has been fetched.
        if (loading || nothingToLoad)
            return;

        loading = true;
        int offset = 0;
        // NewData reloads from offset 0; any other freshness appends after what is already shown.
        // For example, with 50 users shown the next request starts at offset 50.
        if (df != DataFreshness.NewData) {
            offset = adapter.getSectionSize(0);
        }

        sendRequest(Session.faveMethods.getUsers(offset, 50), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject profile = response.json.getJSONObject("response");
                    JSONArray array = profile.optJSONArray("items");
                    if (array != null) {
                        ArrayList<User> users = new ArrayList<User>(array.length());
                        for (int i = 0; i < array.length(); i++) {
                            users.add(new User(array.getJSONObject(i)));
                        }
                        if (df == DataFreshness.NewData) {
                            // A fresh load replaces the section rather than appending, so the list
                            // restarts from the first page.
                            adapter.setSectionItems(0, users);
                            nothingToLoad = false;
                        } else {
                            adapter.addItems(0, users);
                        }

                        // With a count of 120, pages bring the size to 50, 100 and then 120, and
                        // only the third page sets the flag. If "count" is missing, optInt gives 0
                        // and the flag is set on the first page.
                        if (profile.optInt("count") <= adapter.getSectionSize(0)) {
                            nothingToLoad = true;
                        }

                        // The cache is refreshed after every page, so it holds everything loaded
                        // so far.
                        CacheManager.getFileStorage().writeList(getCacheKey(),
                                adapter.getSectionItems(0));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Clearing the flag in finally keeps paging from getting stuck after a parse
                    // failure.
                    loading = false;
                }
            }

            @Override
            public void onError(ApiError error) {
                // The error path must also clear the flag, or no further page could ever load.
                loading = false;
                super.onError(error);
            }
        });
    }

    private void updateToolbar() {
        // Does nothing until onCreateOptionsMenu has stored the menu and an activity is available.
        if (menu == null)
            return;

        MainActivity act = (MainActivity) getActivity();
        if (act == null)
            return;

        MenuItem item = menu.findItem(2);
        if (item != null) {
            item.setVisible(adapter.hasSelection());
        }

        // Select-all is hidden when every item is already selected; for example, 10 of 10 selected
        // hides it, while 9 of 10 shows it.
        item = menu.findItem(6);
        if (item != null) {
            item.setVisible(adapter.hasSelection()
                    && adapter.getSectionSize(0) != adapter.countSelected());
        }

        act.animateBackArrow(adapter.hasSelection());

        if (!adapter.hasSelection()) {
            act.getSupportActionBar().setTitle(R.string.nav_menu_fave);
            act.getSupportActionBar().setSubtitle(null);
        } else {
            String title = getString(R.string.title_selected, adapter.countSelected());
            act.getSupportActionBar().setTitle(title);
            act.getSupportActionBar().setSubtitle(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 6 selects all, id 2 asks to delete the selection, and home leaves selection mode; all
        // other ids go to the superclass.
        switch (item.getItemId()) {
            case 6:
                adapter.selectAll();
                updateToolbar();
                return true;

            case 2:
                showDeleteDialog();
                return true;

            case android.R.id.home:
                adapter.clearSelection();
                updateToolbar();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate together with the adapter's own state.
        outState.putBoolean("nothingToLoad", nothingToLoad);
        adapter.saveState(outState);
    }

    @Override
    public boolean isSelectionMode() {
        // Returning true consumes the back press only while selection mode is active, using it to
        // clear the selection.
        if (!adapter.hasSelection())
            return false;

        adapter.clearSelection();
        updateToolbar();
        return true;
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {
        adapter.toggleSelectionAt(position);
        updateToolbar();

        // Puts the slid-away toolbar and tabs back in full view so the selection title and actions
        // can be seen.
        if (toolbar != null)
            toolbar.setTranslationY(0);
        if (tabs != null)
            tabs.setTranslationY(0);
    }

    @Override
    public void onLoadMore() {
        loadUsers(DataFreshness.OldData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Depends on the adapter created in onCreate. It attaches the toolbar and tabs as headers that
        // slide with the scrolling.
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act != null) {
            toolbar = act.findViewById(R.id.toolbar);
            tabs = act.findViewById(R.id.tabs);
            adapter.bindHeightToViews(toolbar, tabs, null);
            ((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
        }

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        new RecyclerScrollController(recyclerView, this);

        // A restored fragment already has its items from the cache and its saved state, so only a
        // first creation fetches page one.
        if (savedInstanceState == null) {
            loadUsers(DataFreshness.NewData);
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // In selection mode a tap toggles the selection, just as a long click does, instead of
        // opening the profile.
        if (!adapter.hasSelection()) {
            Navigator.openUser(adapter.getItemId(position), false);
        } else {
            onItemLongClick(parent, view, position);
        }
    }

    @Override
    public void onScrollOffset(int y, int offset, boolean skip_threshold) {
        // Moves the toolbar and tabs by the scroll offset so they hide and reveal as the list
        // scrolls.
        RecyclerScrollController.slideHeader(toolbar, tabs, offset, skip_threshold);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The adapter is created here, and every other method relies on it existing.
        adapter = new FriendAdapter();

        if (savedInstanceState != null) {
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad");
            adapter.restoreState(savedInstanceState);
        }

        // Cached users are shown at once whether or not state was restored; a null cache entry is
        // passed through as is.
        adapter.addSection(null, CacheManager.getFileStorage().readList(getCacheKey(), User.class));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Once stored, the menu lets updateToolbar work; before that point it returns early.
        this.menu = menu;
        updateToolbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the container's padding before inflating the list layout, and keeps the list view
        // for onActivityCreated to set up.
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.dataList);
        return root;
    }
}

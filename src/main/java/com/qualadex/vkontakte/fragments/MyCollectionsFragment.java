/*
 * Shows the user's collections in a grid whose adapter is first filled from the locally stored
 * copy in MyCollections and then, on a fresh start, replaced by the server list, which is also
 * written back to that store. Broadcasts keep the grid current after changes made elsewhere. A tap
 * opens a collection's settings or feed, a long press offers deletion, and scrolling slides the
 * toolbar, the tabs and the add button. Views come from onCreateView, and the adapter is built in
 * onActivityCreated, which the handlers here rely on.
 */
package com.qualadex.vkontakte.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.CollectionAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Collection;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.MyCollections;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollectionsFragment extends BaseRequestFragment implements RecyclerScrollController.ItemClickListener, RecyclerScrollController.ItemLongClickListener, RecyclerScrollController.ScrollOffsetListener {

    /**
     * Created in onActivityCreated, so clicks, broadcasts and request results handled here assume
     * that step has already run.
     */
    private CollectionAdapter adapter;
    /**
     * Stays null when no activity is attached, and is then passed as null to the header sliding.
     */
    private View toolbarView;
    private View tabsView;
    /**
     * Assigned in onCreateView, so it exists before onActivityCreated configures it.
     */
    private FloatingActionButton addButton;

    /**
     * Passes null, so the settings screen opens with no existing collection.
     */
    private void openAddDialog() {
        Navigator.openCollectionSettings(null);
    }

    /**
     * Removes the collection from both the adapter and the stored copy so the grid and the cached
     * list agree.
     */
    private void deleteCollection(Collection collection) {
        adapter.removeItemById(collection.id);
        MyCollections.removeCollection(collection);
    }

    private void loadMyCollections() {
        sendRequest(Session.storage.getCollections(), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONArray a = response.json.optJSONArray("response");
                    // A missing or non-array "response" leaves the currently shown items
                    // unchanged.
                    if (a == null) return;

                    List<Collection> myCollections = new ArrayList<>(a.length());
                    for (int i = 0; i < a.length(); i++) {
                        // Each array element is JSON text that is parsed into its own object.
                        String s = a.optString(i);
                        if (s == null) continue;
                        // ignore invalid collections
                        try {
                            // A malformed element is skipped on its own, so one bad entry does not
                            // discard the rest.
                            Collection c = new Collection(new JSONObject(s));
                            myCollections.add(c);
                        } catch (Exception e){}
                    }
                    // Replaces the shown items and the stored copy together, so the next start
                    // shows this list from the store.
                    adapter.setItems(myCollections);
                    MyCollections.storeCollections(myCollections);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
            }
        });
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);
        // The settings action only redraws the current items, while the my-collections action
        // reloads the whole list from the store.
        if (intent.getAction().equals("polyglot.vk.collection.settings")) {
            adapter.notifyDataSetChanged();
        }
        else if (intent.getAction().equals("polyglot.vk.collections.my")) {
            adapter.setItems(MyCollections.loadCollections());
        }
    }

    @Override
    public void onItemLongClick(RecyclerView parent, final View view, final int position) {
        final Collection selected = adapter.getItemAt(position);
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(R.menu.popup_collection);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        // The collection is the one captured when the menu opened, so a list
                        // change before an item is picked does not redirect the delete.
                        deleteCollection(selected);
                        break;
                }
                // Returning false reports the menu click as not consumed.
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The same column count sizes the adapter and the grid, so the span values below match the
        // row width.
        final int columns = getResources().getInteger(R.integer.album_num_columns);
        adapter = new CollectionAdapter(columns);
        // Filling from the store before any request means the grid shows the last saved list
        // immediately.
        adapter.setItems(MyCollections.loadCollections());

        super.onActivityCreated(savedInstanceState);

        // get the toolbar for hiding it in scroll
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Without an activity the toolbar and tabs stay null and the add button gets no icon,
        // handler or visibility change.
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            tabsView = activity.findViewById(R.id.tabs);
            adapter.attachHeightSync(toolbarView, tabsView, null);

            SlidingTabLayout tabs = (SlidingTabLayout) tabsView;
            tabs.setViewTranslationYtoZeroIfScroll(tabsView, toolbarView);

            // The add icon is tinted with the theme's background colour.
            Drawable whiteTinted = StatusIcons.getTintedIcon(R.drawable.add, ThemeHelper.getThemeBackgroundColor());
            addButton.setImageDrawable(whiteTinted);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAddDialog();
                }
            });
            addButton.setVisibility(View.VISIBLE);
        }

        // fill the list (set adapter)
        RecyclerView list = recyclerView;
        GridLayoutManager layoutManager = new GridLayoutManager(activity, columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 columns, a type -1 item spans all 3 cells as a full row, while type 0
                // items take 1 cell each, so 3 fit in a row.
                int type = adapter.getItemViewType(position);
                switch (type) {
                    case -1:
                        return columns;
                    case 0:
                        return 1;
                    default:
                        return -1;
                }
            }
        });
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);

        // This fragment receives the controller's clicks, long clicks and scroll offsets.
        new RecyclerScrollController(list, this);

        // load missing data once if needed
        if (savedInstanceState == null) loadMyCollections();

        // These actions are the ones onBroadcastReceived handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.collection.settings");
        filter.addAction("polyglot.vk.collections.my");
        registerBroadcast(filter);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        Collection collection = adapter.getItemAt(position);
        // A collection with no groups opens its settings, and one with groups opens its feed.
        if (collection.groups.isEmpty()) Navigator.openCollectionSettings(collection);
        else Navigator.openCollectionFeed(collection);
    }

    @Override
    public void onScrollOffset(int dx, int dy, boolean useAnimation) {
        // The same vertical offset drives both the header and the button, so they slide together.
        RecyclerScrollController.slideHeader(toolbarView, tabsView, dy, useAnimation);
        RecyclerScrollController.slideFab(addButton, dy);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // add the menu to this activity
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the container's padding before inflating into it.
        if (container != null) container.setPadding(0, 0, 0, 0);

        View v = inflater.inflate(R.layout.fragment_list_action_button, container, false);

        // get all views for separated fields
        recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
        // The inherited recyclerView is set just above, and onActivityCreated later gives it its
        // layout manager and adapter.
        addButton = (FloatingActionButton) v.findViewById(R.id.actionButton);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every options item as handled without acting on it.
        return true;
    }
}

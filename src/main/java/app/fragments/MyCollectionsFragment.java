/*
 * Shows the user's own collections in a grid and lets the user create, open and delete them. Items
 * come first from CollectionStore. On a fresh start they then come from the API's storage request,
 * whose response is an array of JSON strings parsed into Collection2 objects and written back to
 * CollectionStore. The add button, and taps on a collection without group ids, open the settings
 * screen, and a long press offers deletion. A broadcast reloads the list from CollectionStore, and
 * scrolling slides the toolbar, tabs and add button.
 */
package app.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;

import app.adapter.CollectionAdapter;
import app.attachments.RecyclerScrollHelper;
import app.ui.CollectionStore;
import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.Collection2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollectionsFragment extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnItemLongClickListener, RecyclerScrollHelper.OnScrollPositionListener {

    private FloatingActionButton addButton;
    private View toolbar;
    private View tabs;

    private CollectionAdapter collectionsAdapter;
    private RecyclerScrollHelper scrollHelper;

    public MyCollectionsFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        int columns = getResources().getInteger(R.integer.album_num_columns);
        collectionsAdapter = new CollectionAdapter(columns);
        // The locally stored list shows right away, before the server copy arrives.
        List<Collection2> cachedList = CollectionStore.loadCollections();
        collectionsAdapter.setItems(cachedList);
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            tabs = activity.findViewById(R.id.tabs);
            // This layout has no refresh layout, so null is passed in its place.
            collectionsAdapter.adjustListPadding(toolbar, tabs, null);
            ((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);

            // The add icon is tinted with the theme's primary text colour, and the button is set
            // up and shown only when the activity is available.
            Drawable drawable = DrawableCache.getTintedDrawable(R.drawable.ic_add, ThemeUtils.getPrimaryTextColor());
            addButton.setImageDrawable(drawable);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCreateCollection();
                }
            });
            addButton.setVisibility(View.VISIBLE);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(activity, columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = collectionsAdapter.getItemType(position);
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
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(collectionsAdapter);
        scrollHelper = new RecyclerScrollHelper(recyclerView, this);

        // Only a fresh creation asks the server; after recreation the stored list loaded above is
        // what shows.
        if (savedInstanceState == null)
            loadMyCollections();

        // Settings changes redraw the current items, while the my-collections action reloads them
        // from CollectionStore.
        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.collection.settings");
        filter.addAction("polyglot.vk.collections.my");
        registerReceiver(filter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null) {
            container.setPadding(0, 0, 0, 0);
        }

        View rootView = inflater.inflate(R.layout.fragment_list_action_button, container, false);
        recyclerView = rootView.findViewById(R.id.dataList);
        addButton = rootView.findViewById(R.id.actionButton);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        if (intent.getAction().equals("polyglot.vk.collection.settings")) {
            collectionsAdapter.refresh();
        } else if (intent.getAction().equals("polyglot.vk.collections.my")) {
            collectionsAdapter.setItems(CollectionStore.loadCollections());
        }
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, final int position) {
        // The popup keeps the position from the moment of the long press. Delete then removes that
        // collection by id from both the adapter and CollectionStore.
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(R.menu.popup_collection);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.delete) {
                    removeCollection(collectionsAdapter.getItem(position));
                }
                // Returns false even after a delete, so the click is not reported as consumed.
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        Collection2 item = collectionsAdapter.getItem(position);
        // A collection without group ids opens its settings rather than its feed.
        if (item.groupIds.isEmpty()) {
            Navigator.openCollectionSettings(item);
        } else {
            Navigator.openCollectionFeed(item);
        }
    }

    private void loadMyCollections() {
        ApiRequest request = Session.storage.getCollections();
        addRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    final JSONArray collectionsJson = response.json.optJSONArray("response");
                    // Without a "response" array the handler returns, and the adapter and
                    // CollectionStore keep their current contents.
                    if (collectionsJson == null)
                        return;
                    final List<Collection2> collections = new ArrayList<Collection2>(collectionsJson.length());
                    for (int i = 0; i < collectionsJson.length(); i++) {
                        // Each entry is itself JSON held in a string. An entry that is missing or
                        // not a valid JSON object fails to parse and the inner catch skips it, so
                        // one bad entry does not drop the rest.
                        String collectionString = collectionsJson.optString(i);
                        if (collectionString == null)
                            continue;

                        try {
                            JSONObject collectionJson = new JSONObject(collectionString);
                            collections.add(new Collection2(collectionJson));
                        } catch (Exception e) {
                        }
                    }
                    // The parsed list replaces the adapter's items and is stored, so the next
                    // start shows the server's version.
                    collectionsAdapter.setItems(collections);
                    CollectionStore.storeCollections(collections);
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

    private void removeCollection(Collection2 collection) {
        collectionsAdapter.removeItem(collection.id);
        CollectionStore.removeCollection(collection);
    }

    private void openCreateCollection() {
        // Opens the settings screen with no collection given.
        Navigator.openCollectionSettings(null);
    }

    @Override
    public void onScrolled(int dx, int dy, boolean fromUser) {
        RecyclerScrollHelper.translateHeader(toolbar, tabs, dy, fromUser);
        // The add button also moves with the scroll.
        RecyclerScrollHelper.translateFab(addButton, dy);
    }
}

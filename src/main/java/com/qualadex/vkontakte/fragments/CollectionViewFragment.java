/*
 * Shows one collection's groups read-only, with no header, add button or editing. The collection
 * is rebuilt from JSON that the caller put in BundleCache. That JSON is also copied into the
 * fragment arguments so the collection can be rebuilt after recreation. The list first shows the
 * groups cached under the collection's file name, then a by-id request replaces them and rewrites
 * that file. Tapping a row opens the group, touching a child toggles its selection in Settings2
 * and sends a broadcast, and scrolling slides the toolbar.
 */
package com.qualadex.vkontakte.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.IntentBroadcaster;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.adapter.CollectionSettingsAdapter;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.model.Collection;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AppCompatActivity;

public class CollectionViewFragment extends BaseRequestFragment
        implements RecyclerScrollController.ItemClickListener
        , RecyclerScrollController.ScrollOffsetListener
        , RecyclerScrollController.TouchInterceptor {

    private CollectionSettingsAdapter adapter;
    private View toolbar;
    private Collection collection;

    /**
     * Works like the loader on the edit screen but requests fewer photo sizes. A successful reply
     * overwrites both the cache file and the adapter; a JSON error is only logged.
     */
    private void loadCollectionItems() {
        sendRequest(Session.groups.getGroupsById(collection.groups, "photo_100,status,start_date,finish_date"),
                new ApiCallback() {

            @Override
            public void onResponse(ApiResponse response) {
                try {

                    JSONArray items = response.json.getJSONArray("response");
                    if (items == null)
                        return;
                    ArrayList<Group> list = new ArrayList<Group>();
                    for (int i = 0; i < items.length(); i++)
                        list.add(new Group(items.getJSONObject(i)));

                    CacheManager.getFileStorage().writeList(getCollectionFileName(), list);
                    adapter.setItems(list);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must match the name format on the edit screen (id 42 gives collection42.cfg) so both screens
     * read and write one cache file.
     */
    protected String getCollectionFileName() {
        return "collection" + collection.id + ".cfg";
    }

    @Override
    public void onChildTouched(int type) {

        // type is used as an adapter position; the new selected-id set is saved to Settings2, and
        // a broadcast with this action announces it.
        adapter.toggleSelectionAt(type);
        Settings2.setCollectionIds(adapter.getSelectedIds());
        IntentBroadcaster.sendBroadcast(new Intent("polyglot.vk.collection.settings"));
    }

    ///////////////////////////////////////////////////////////////////////////
    // life cycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        try {
            String jsonHash = args.getString("collection");
            JSONObject json = BundleCache.getJsonObject(jsonHash);
            // Fragment arguments survive recreation, so keeping the JSON string there lets a later
            // onCreate rebuild the collection when BundleCache returns null.
            if (json != null)
                args.putString("collection_json", json.toString());
            else
                json = new JSONObject(args.getString("collection_json"));
            collection = new Collection(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.dataList);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        adapter = new CollectionSettingsAdapter();
        // Cached groups are shown before any network reply, and the saved selection is applied to
        // them.
        adapter.setItems(CacheManager.getFileStorage().readList(getCollectionFileName(), Group.class));
        adapter.setSelectedIds(Settings2.getCollectionIds());

        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            adapter.attachHeightSync(toolbar, null, null);
            activity.getSupportActionBar().setTitle(R.string.title_collection);
            activity.getSupportActionBar().setSubtitle(collection.title);
            ThemeHelper.applyActionBarBackground(activity);
        }

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        new RecyclerScrollController(recyclerView, this);

        // Only the first creation fetches from the network; a recreated fragment keeps showing the
        // cached file.
        if (savedInstanceState == null)
            loadCollectionItems();
    }

    @Override
    public boolean isTouchEnabled() {
        return true;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        Navigator.openGroup(adapter.getItemId(position));
    }

    @Override
    public void onScrollOffset(int dy, int offset, boolean backOffLimit) {
        // Only the toolbar slides, because this screen has no action button.
        RecyclerScrollController.slideHeader(toolbar, null, offset, backOffLimit);
    }
}

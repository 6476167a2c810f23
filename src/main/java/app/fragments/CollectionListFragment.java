/*
 * Shows a collection's groups as a checkable list; checking a row toggles its id in the selected
 * collection ids stored in Settings2. The collection comes from JSON held in BundleParamCache. Its
 * group list appears from the file cache first and is refreshed from the server on first creation.
 * The cache key format matches CollectionFragment's, so both read and write the same cached list
 * for a given collection id. Clicking a row opens the group.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import api.requests.GroupsRequests;
import app.adapter.CollectionSettingsAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.decoration.SpacingDecoration;
import app.resources.IntentSender;
import app.resources.Settings2;
import app.ui.BundleParamCache;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.Collection2;
import app.vk.model.Group2;

public class CollectionListFragment extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnScrollPositionListener, RecyclerScrollHelper.OnTouchInterceptor {
    private CollectionSettingsAdapter adapter;
    private Collection2 collection;
    private View toolbar;
    private RecyclerScrollHelper scrollHelper;

    /**
     * Requests the groups for the collection's ids, with photo_100 but not photo_200. Success
     * replaces both the cached list and the adapter items; a JSON error is logged and the cached
     * items stay.
     */
    private void loadGroups() {
        final GroupsRequests groupsRequests = Session.groups;
        addRequest(GroupsRequests.getGroupsById(this.collection.groupIds, "photo_100,status,start_date,finish_date"), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                try {
                    JSONArray jSONArray = apiResponse.json.getJSONObject("response").getJSONArray("groups");
                    if (jSONArray != null) {
                        ArrayList arrayList = new ArrayList();
                        for (int i = 0; i < jSONArray.length(); i++) {
                            arrayList.add(new Group2(jSONArray.getJSONObject(i)));
                        }
                        CacheManager.getFileCache().saveList(CollectionListFragment.this.cacheKey(), arrayList);
                        CollectionListFragment.this.adapter.setItems(arrayList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected String cacheKey() {
        // For example, id 7 gives "collection7.cfg".
        return "collection" + this.collection.id + ".cfg";
    }

    @Override
    public void B0(Bundle bundle) {
        // The adapter is filled from the cache and the checked ids are set before super.B0, so
        // recreation shows the last list without waiting for the network.
        this.adapter = new CollectionSettingsAdapter();
        this.adapter.setItems(this.collection != null ? CacheManager.getFileCache().loadList(cacheKey(), Group2.class) : new ArrayList());
        this.adapter.setSelectedIds(Settings2.getCollectionIds());
        super.B0(bundle);
        androidx.appcompat.app.d_2 activity = (androidx.appcompat.app.d_2) B();
        if (activity != null) {
            View findViewById = activity.findViewById(R.id.toolbar);
            this.toolbar = findViewById;
            // List padding is adjusted for the toolbar only; this screen has no tabs or action
            // button, hence the nulls.
            this.adapter.adjustListPadding(findViewById, null, null);
            activity.I().A(R.string.title_collection);
            if (this.collection != null) {
                activity.I().z(this.collection.title);
            }
            ThemeUtils.getActionBarDrawable(activity);
        }
        this.dataList.h(new SpacingDecoration(B(), 1));
        this.dataList.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        this.dataList.setAdapter(this.adapter);
        this.scrollHelper = new RecyclerScrollHelper(this.dataList, this);
        // Fetches only on first creation; after recreation the cached list stays until the screen
        // is opened anew.
        if (bundle == null && this.collection != null) {
            loadGroups();
        }
    }

    @Override
    public void H0(Bundle bundle) {
        super.H0(bundle);
        Bundle args = G();
        try {
            // The collection is built directly from the cached JSON rather than looked up in
            // CollectionStore. Any exception is only logged.
            this.collection = new Collection2(BundleParamCache.getJsonObject(args.getString("collection")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View L0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (viewGroup != null) {
            viewGroup.setPadding(0, 0, 0, 0);
        }
        // A plain list layout, with no header or action button, unlike the editing screen.
        View inflate = layoutInflater.inflate(R.layout.fragment_list, viewGroup, false);
        this.dataList = (RecyclerView) inflate.findViewById(R.id.dataList);
        return inflate;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View v, int position) {
        Navigator.openGroup(this.adapter.getItemAt(position));
    }

    @Override
    public void onItemChecked(int position) {
        // Same selection flow as the editing screen: toggle, store the selected ids, then send the
        // collection-settings Intent.
        this.adapter.toggleSelectionAt(position);
        Settings2.setCollectionIds(this.adapter.getSelectedIds());
        IntentSender.send(new Intent("polyglot.vk.collection.settings"));
    }

    @Override
    public void onScrolled(int x, int scrollY, boolean scrolled) {
        // Only the toolbar is translated, since there are no tabs or button here.
        RecyclerScrollHelper.translateHeader(this.toolbar, null, scrollY, scrolled);
    }
}

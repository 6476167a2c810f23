/*
 * Lists, page by page, the users who liked or reposted one item. H0 reads the type and item
 * arguments. B0 either restores the cached list after recreation or fetches the first page.
 * onLoadMore appends further pages, using the current item count as the offset. A loading flag
 * keeps at most one request in flight, and the whole list is rewritten to the file cache after
 * each successful page.
 */
package app.fragments;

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

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import api.requests.LikesRequests;
import app.adapter.FriendAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.decoration.SpacingDecoration;
import app.ui.DataAge;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.User;

public class LikesListFragment extends BaseFragment implements RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnScrollPositionListener, RecyclerScrollHelper.OnItemClickListener {
    private View toolbar;
    private View tabs;
    private String type;
    private String itemType;
    private long ownerId;
    private long itemId;
    private final FriendAdapter adapter = new FriendAdapter();
    private RecyclerScrollHelper recyclerView;
    /**
     * True from the start of loadData until its success or error callback runs.
     */
    private boolean loading;
    /**
     * Blocks onLoadMore while true; reset on each fresh first page and saved in d1.
     */
    private boolean nothingToLoad;

    private void loadData(final DataAge age) {
        this.loading = true;
        addRequest(buildRequest(age), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                try {
                    // A missing "profiles" key or a malformed entry throws; the exception is
                    // logged and the list is left unchanged.
                    JSONArray jSONArray = apiResponse.json.getJSONObject("response").getJSONArray("profiles");
                    ArrayList arrayList = new ArrayList(jSONArray.length());
                    for (int i = 0; i < jSONArray.length(); i++) {
                        arrayList.add(new User(jSONArray.getJSONObject(i)));
                    }
                    // NewData replaces the list and resets nothingToLoad; OldData appends the next
                    // page after the existing items.
                    if (age == DataAge.NewData) {
                        LikesListFragment.this.adapter.setItems(arrayList);
                        LikesListFragment.this.nothingToLoad = false;
                    } else {
                        LikesListFragment.this.adapter.addItems(arrayList);
                    }
                    if (arrayList.isEmpty()) {
                        LikesListFragment.this.nothingToLoad = true;
                    }
                    CacheManager.getFileCache().saveList(LikesListFragment.this.cacheKey(), LikesListFragment.this.adapter.getItems());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared even when parsing fails, so later onLoadMore calls can try again.
                    LikesListFragment.this.loading = false;
                }
            }

            @Override
            public void onError(ApiError error) {
                // Also cleared on error before the base handler runs, so a failed page does not
                // stop further paging.
                LikesListFragment.this.loading = false;
                super.onError(error);
            }
        });
    }

    private void updateEmptyState(int dy, boolean scrolled) {
        // Moves the toolbar and the tab strip together by dy.
        RecyclerScrollHelper.translateHeader(this.toolbar, this.tabs, dy, scrolled);
    }

    private ApiRequest buildRequest(DataAge dataAge) {
        // NewData asks from offset 0; OldData with 20 loaded users asks from offset 20. Type
        // "reposted" queries "copies", every other type queries "likes", and only "liked_friends"
        // sets the friends flag.
        int i = dataAge == DataAge.NewData ? 0 : this.adapter.itemCount();
        String str = "reposted".equals(this.type) ? "copies" : "likes";
        boolean equals = "liked_friends".equals(this.type);
        final LikesRequests likesRequests = Session.likes;
        return LikesRequests.getLikes(this.itemType, this.ownerId, this.itemId, str, equals, i);
    }

    protected String cacheKey() {
        // The key combines the type, the item type, the owner id and the item id.
        return "likes" + this.type + "_" + this.itemType + "_" + this.ownerId + "_" + this.itemId;
    }

    @Override
    public void B0(Bundle bundle) {
        if (bundle != null) {
            // Cached users are restored only when recreating; a fresh screen starts empty and
            // fetches the first page below.
            this.adapter.setItems(CacheManager.getFileCache().loadList(cacheKey(), User.class));
            this.nothingToLoad = bundle.getBoolean("nothingToLoad");
        }
        super.B0(bundle);
        androidx.appcompat.app.d_2 activity = (androidx.appcompat.app.d_2) B();
        if (activity != null) {
            this.toolbar = activity.findViewById(R.id.toolbar);
            this.tabs = activity.findViewById(R.id.tabs);
            ThemeUtils.getActionBarDrawable(activity);
            // Padding leaves room for both the toolbar and the tab strip.
            this.adapter.adjustListPadding(this.toolbar, this.tabs, null);
        }
        this.dataList.h(new SpacingDecoration(B(), 1));
        this.dataList.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        this.dataList.setAdapter(this.adapter);
        this.recyclerView = new RecyclerScrollHelper(this.dataList, this);
        if (bundle == null || this.adapter.itemCount() == 0) {
            loadData(DataAge.NewData);
        }
    }

    @Override
    public void H0(Bundle bundle) {
        // The arguments are read before super.H0, so the fields are set before anything later
        // needs them.
        Bundle args = G();
        this.type = args.getString("type");
        this.itemType = args.getString("item_type");
        this.ownerId = args.getLong("owner_id");
        this.itemId = args.getLong("item_id");
        super.H0(bundle);
    }

    @Override
    public View L0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (viewGroup != null) {
            viewGroup.setPadding(0, 0, 0, 0);
        }
        View inflate = layoutInflater.inflate(R.layout.fragment_list, viewGroup, false);
        this.dataList = (RecyclerView) inflate.findViewById(R.id.dataList);
        return inflate;
    }

    @Override
    public void d1(Bundle bundle) {
        super.d1(bundle);
        bundle.putBoolean("nothingToLoad", this.nothingToLoad);
    }

    @Override
    public void onLoadMore() {
        // Ignored while a page is loading or while nothingToLoad is set.
        if (!this.loading && !this.nothingToLoad) {
            loadData(DataAge.OldData);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View v, int position) {
        // Opens the tapped user; the false flag is passed as is.
        Navigator.openUser(this.adapter.getItemAt(position), false);
    }

    @Override
    public void onScrolled(int x, int scrollY, boolean scrolled) {
        updateEmptyState(scrollY, scrolled);
    }
}

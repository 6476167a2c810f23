/*
 * Shows a group's member list in a paged RecyclerView, filling it first from the file cache and
 * then from the API in pages of 100. loadMembers is the single fetch path: a NewData call restarts
 * at offset 0 and replaces the adapter items, while an OldData call from onLoadMore appends from
 * the current item count. The loading and nothingToLoad flags are shared between onLoadMore and
 * the request callback. They keep at most one page request in flight and stop paging once the
 * server's count is reached. setSearchQuery switches between the plain member list and a search,
 * which also changes the cache key and the header height.
 */
package app.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import app.adapter.SimpleFriendAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import com.qualadex.vkontakte.app.decoration.SpacingDecoration;
import app.ui.DataAge;
import app.ui.Navigator;
import app.vk.model.User;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMembersFragment2 extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener,
        RecyclerScrollHelper.OnScrollPositionListener, RecyclerScrollHelper.OnLoadMoreListener{

    /**
     * Taken from the "type" argument; the value "friends" makes getMembers ask for the friends
     * field, and the value is also part of the cache key.
     */
    private String groupType;
    private long groupId;
    private RecyclerScrollHelper pagination;
    private SimpleFriendAdapter memberAdapter;
    /**
     * True while a non-null search query is set; it selects the search request and adds a suffix
     * to the cache key, so search results and the plain list are cached apart.
     */
    private boolean searching =false;
    /**
     * Set when a page request starts and cleared in both callback outcomes, so onLoadMore cannot
     * start a second overlapping fetch.
     */
    private boolean loading = false;
    /**
     * Bumped by every loadMembers call; a callback whose number no longer matches is ignored.
     */
    private int requestGeneration = 0;
    /**
     * Set once the adapter holds at least the server-reported count; reset only by a NewData load,
     * and carried across recreation through the saved state.
     */
    private boolean nothingToLoad = false;
    private String queryString;
    private View toolbar;
    private View tabs;

    /**
     * Joins id and type: group 42 of type "friends" gives "groupMembers42friends", or
     * "groupMembers42friendssearch" while searching.
     */
    private String buildCacheKey(){
        String key = "groupMembers" + groupId + groupType;
        if(searching)
            key += "search";
        return key;
    }

    private void loadMembers(final DataAge dataAge) {
        loading = true;
        final int generation = ++requestGeneration;
        // A NewData load starts over at 0; an OldData load continues after the items already
        // shown, e.g. with 200 items loaded the next page asks for offset 200.
        int offset = dataAge == DataAge.NewData ? 0: memberAdapter.itemCount();
        String fields = null;
        if("friends".equals(groupType))
            fields = "friends";
        ApiRequest request;
        // Search runs only with a non-empty query; searching with an empty query string falls back
        // to the plain member list.
        if(searching && !TextUtils.isEmpty(queryString)){
            request = Session.users.searchGroupUsers(groupId, queryString, offset, 100);
        }else {
            request = Session.groups.getMembers(groupId, offset, 100, fields);
        }
        addRequest(request, new ApiRequest.ApiCallback(){

            @Override
            public void onSuccess(ApiResponse response) {
                if(generation != requestGeneration)
                    return;
                try {
                    JSONObject json = response.json.getJSONObject("response");
                    JSONArray arr = json.getJSONArray("items");
                    if(arr!=null){
                        List<User> userList = new ArrayList<>(arr.length());
                        for(int i = 0; i< arr.length(); i++){
                            userList.add(new User(arr.optJSONObject(i)));
                        }
                        // A NewData result replaces the list and reopens paging, while later pages
                        // are appended.
                        if(dataAge == DataAge.NewData) {
                            memberAdapter.setItems(userList);
                            nothingToLoad = false;
                        }else
                            memberAdapter.addItems(userList);

                        // Paging stops when the total reaches count, e.g. a count of 250 is
                        // reached after pages of 100, 100 and 50. A missing count reads as 0,
                        // which ends paging after the first page.
                        if(memberAdapter.itemCount() >= json.optInt("count"))
                            nothingToLoad = true;
                    }else
                        return;

                    // The whole adapter list, not just this page, is written under the current
                    // key, so the cached copy matches what is shown after each page.
                    CacheManager.getFileCache().put(buildCacheKey(), memberAdapter.getItems());

                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // Cleared in finally so a parse failure does not leave paging blocked.
                    loading = false;
                }
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
                // Also cleared on failure so a later onLoadMore can retry the same offset.
                if(generation == requestGeneration)
                    loading = false;
            }
        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Search state is restored before the cache lookup because it decides which cache key is
        // read.
        if(savedInstanceState != null) {
            searching = savedInstanceState.getBoolean("searching");
            queryString = savedInstanceState.getString("queryString");
        }
        memberAdapter = new SimpleFriendAdapter();
        // Cached items are shown at once, before any network result arrives.
        List<User> cached = CacheManager.getFileCache().get(buildCacheKey(), User.class);
        memberAdapter.setItems(cached);
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if(activity!=null){
            toolbar = activity.findViewById(R.id.toolbar);
            tabs = activity.findViewById(R.id.tabs);
            memberAdapter.adjustListPadding(toolbar, tabs, null);
            ((SlidingTabLayout)tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
        }
        recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(memberAdapter);
        pagination = new RecyclerScrollHelper(recyclerView, this);
        // A fresh start fetches the first page; after recreation the cached list is kept and only
        // the end-of-list flag is restored, so no fetch runs until onLoadMore is called.
        if(savedInstanceState == null)
            loadMembers(DataAge.NewData);
        else
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The group id and type feed both the requests and the cache key.
        groupId = args.getLong("group_id");
        groupType = args.getString("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container != null)
            container.setPadding(0,0,0,0);
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.dataList);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("nothingToLoad", nothingToLoad);
        outState.putBoolean("searching", searching);
        outState.putString("queryString", queryString);
    }

    @Override
    public void onLoadMore() {
        if(!loading && !nothingToLoad)
            loadMembers(DataAge.OldData);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position) {
        Navigator.openUser(memberAdapter.getItemId(position), false);
    }

    public void setSearchQuery(String str) {
        this.queryString = str;
        // A null query ends search mode; any non-null string, even an empty one, turns it on.
        boolean s = str != null;
        boolean wasSearching = searching;
        // The header height changes only when the mode flips: while searching it covers just the
        // toolbar, otherwise it adds the footer height cached by the adapter or, if that is 0, the
        // tabs height.
        if(searching != s){
            searching = s;
            // header covers the toolbar, plus the tabs when not searching
            int toolbarsHeight = toolbar.getHeight();
            if(!s){
                int footerHeight = memberAdapter.getCachedFooterHeight() != 0 ? memberAdapter.getCachedFooterHeight() : tabs.getHeight();
                toolbarsHeight += footerHeight;
            }
            memberAdapter.getHeaderView().getLayoutParams().height = toolbarsHeight;
        }
        // Every query set while searching reloads from offset 0; leaving search also reloads
        // the plain list from offset 0.
        if(searching || wasSearching){
            loadMembers(DataAge.NewData);
        }
    }

    @Override
    public void onScrolled(int dX, int dY, boolean canScroll) {
        RecyclerScrollHelper.translateHeader(toolbar, tabs, dY, canScroll);
    }
}

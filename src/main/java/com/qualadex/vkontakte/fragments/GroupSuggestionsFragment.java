/*
 * Lists suggested groups for a user, showing a cached copy first and then refreshing it from the
 * server. onCreate reads the user id and select mode, and onCreateView finds the recycler view.
 * onActivityCreated fills the adapter from file storage under a per-user key and links the
 * activity's toolbar, tabs and bottom bar to scrolling. It requests fresh data only on first
 * creation. The reply is filtered down to groups and pages the user has not joined; the result
 * replaces the adapter's first section and is written back to the cache. Tapping an item either
 * opens the group or, in select mode, stores it and goes back.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.adapter.GroupAdapter;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.methods.GroupsMethods;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSuggestionsFragment extends BaseRequestFragment implements RecyclerScrollController.ItemClickListener, RecyclerScrollController.ScrollOffsetListener {

    /**
     * Fixed group ids sent as the argument of every suggestion request.
     */
    private static final long GROUP_IMPORTANT_MESSAGES = 75778350;
    private static final long GROUP_SPORTS_44 = 116204093;
    private static final long GROUP_NEWS_44 = 139085104;

    private View toolbar;
    private View tabs;
    private View bottomBar;

    private GroupAdapter adapter;
    /**
     * Shared by the cached load and the network reply; the reply clears this list and refills it
     * in place.
     */
    private List<Group> groups = new ArrayList<>();

    private long userId;
    private boolean selectMode;

    private String getCacheKey() {
        // For example, userId 5 gives "suggested_groups5", so each user's suggestions are cached
        // separately.
        return "suggested_groups" + userId;
    }

    private void loadSuggestedGroups() {
        List<Long> groupIDs = new ArrayList<>();
        groupIDs.add(GROUP_IMPORTANT_MESSAGES);
        groupIDs.add(GROUP_SPORTS_44);
        groupIDs.add(GROUP_NEWS_44);
        sendRequest(GroupsMethods.getSuggestedGroups(groupIDs), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    // A missing "response" or "items" key throws JSONException, which is caught
                    // below and leaves both the list and the cache unchanged.
                    JSONArray jsonArray = response.json.getJSONObject("response").getJSONArray("items");
                    if (jsonArray == null) return;
                    // groups is replaced by whatever readList returned in onActivityCreated, so it
                    // is re-created here if that was null.
                    if (groups == null) {
                        groups = new ArrayList<>();
                    }
                    groups.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.optJSONObject(i);
                        if (obj != null) {
                            String type = obj.optString("type");
                            // An entry is kept only if it is an object, has type "group" or "page"
                            // and has its member flag false; everything else is skipped.
                            if ("group".equals(type) || "page".equals(type)) {
                                Group group = new Group(obj);
                                if (!group.member) {
                                    groups.add(group);
                                }
                            }
                        }
                    }
                    // Replaces the section added in onActivityCreated. The filtered list is then
                    // saved under the per-user key, so the next opening shows it before any reply
                    // arrives.
                    adapter.setSectionItems(0, groups);

                    CacheManager.getFileStorage().writeList(getCacheKey(), groups);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        adapter = new GroupAdapter();
        // The cached list is shown at once, before the network request.
        groups = CacheManager.getFileStorage().readList(getCacheKey(), Group.class);
        adapter.addSection(null, groups);

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            tabs = activity.findViewById(R.id.tabs);
            bottomBar = activity.findViewById(R.id.bottom_bar);
            if (Settings2.isBottomBar()) {
                ViewAnimator2.show(bottomBar, false);
            }
            // The tabs view is cast to SlidingTabLayout, so the activity's tabs view must be of
            // that type.
            adapter.bindHeightToViews(toolbar, tabs, null);
            // Bottom space is added only when the activity actually has a bottom bar view.
            if (bottomBar != null)
                adapter.addBottomSpace();
            ((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
        }

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);

        // Constructed only for its effect; it reports clicks and scroll offsets back to this
        // fragment through the two implemented interfaces.
        new RecyclerScrollController(recyclerView, this);

        // After a restore no request is sent, and the list comes only from the cache.
        if (savedInstanceState == null) {
            loadSuggestedGroups();
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        long id = adapter.getItemId(position);
        // In select mode the chosen group is stored in Program.account and the fragment returns;
        // otherwise the group opens by the item's id.
        if (selectMode) {
            Program.account = adapter.getItem(position);
            goBack();
        } else {
            Navigator.openGroup(id);
        }
    }

    @Override
    public void onScrollOffset(int offset_current, int offset_delta, boolean animate) {
        // Each scroll delta slides the toolbar and tabs and the bottom bar together, keeping the
        // header and footer in step with the list.
        RecyclerScrollController.slideHeader(toolbar, tabs, offset_delta, animate);
        RecyclerScrollController.slideView(bottomBar, offset_delta);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are required; missing keys read as 0 and false.
        userId = args.getLong("user_id");
        selectMode = args.getBoolean("for_select");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        // recyclerView is inherited and must be set here, before onActivityCreated configures it.
        recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
        return v;
    }

}

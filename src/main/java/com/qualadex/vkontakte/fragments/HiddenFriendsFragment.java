/*
 * The "hidden" tab of another user's friend lists: people who list that user among their friends
 * while the user's own list does not show them. The candidates are the signed-in user's friends
 * missing from the profile's visible list; their friend lists are read 25 to an execute request,
 * and each one that holds the profile's owner is shown. The result is kept in file storage like
 * the sibling tabs, so the next visit starts from it.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.FriendAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.Navigator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HiddenFriendsFragment extends BaseRequestFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.ItemClickListener {
    private static final String FIELDS = "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend";
    private static final int BATCH = 25;

    private FriendAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private long userId;
    private List<User> candidates;
    private List<User> found;

    private String getCacheKey() {
        return "friends" + userId + "hidden";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getLong("user_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) container.setPadding(0, 0, 0, 0);
        View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        adapter = new FriendAdapter();
        adapter.setSectionMode("hidden", false);
        adapter.addSection(null, CacheManager.getFileStorage().readList(getCacheKey(), User.class));
        super.onActivityCreated(savedInstanceState);

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        new RecyclerScrollController(recyclerView, this);

        if (savedInstanceState == null) onRefresh();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position) {
        User user = adapter.getItem(position);
        if (user != null) Navigator.openUser(user.id, false);
    }

    /**
     * First the profile's visible friends and the signed-in user's friends come in one request.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        String code = "return {visible:API.friends.get({user_id:" + userId + "}),"
                + "mine:API.friends.get({fields:\"" + FIELDS + "\"})};";
        sendRequest(Session.executeCode(code), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject result = response.json.optJSONObject("response");
                JSONObject visible = result == null ? null : result.optJSONObject("visible");
                JSONObject mine = result == null ? null : result.optJSONObject("mine");
                Set<Long> shown = new HashSet<>();
                JSONArray ids = visible == null ? null : visible.optJSONArray("items");
                for (int i = 0; ids != null && i < ids.length(); i++)
                    shown.add(ids.optLong(i));

                candidates = new ArrayList<>();
                if (mine != null) {
                    for (User user : ApiObject.parseList(mine.optJSONArray("items"), User.class)) {
                        if (user.id != userId && !shown.contains(user.id))
                            candidates.add(user);
                    }
                }
                found = new ArrayList<>();
                checkBatch(0);
            }

            @Override
            public void onError(ApiError error) {
                refreshLayout.setRefreshing(false);
                super.onError(error);
            }
        });
    }

    /**
     * Reads the friend lists of candidates[from, from + 25); a closed list answers false and is
     * skipped. The list is shown once every batch has answered.
     */
    private void checkBatch(final int from) {
        if (from >= candidates.size()) {
            adapter.setSectionItems(0, found);
            CacheManager.getFileStorage().writeList(getCacheKey(), found);
            refreshLayout.setRefreshing(false);
            return;
        }
        final int to = Math.min(from + BATCH, candidates.size());
        StringBuilder code = new StringBuilder("return [");
        for (int i = from; i < to; i++) {
            if (i > from) code.append(',');
            code.append("API.friends.get({user_id:").append(candidates.get(i).id).append("})");
        }
        code.append("];");

        sendRequest(Session.executeCode(code.toString()), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONArray lists = response.json.optJSONArray("response");
                for (int i = from; lists != null && i < to; i++) {
                    JSONObject list = lists.optJSONObject(i - from);
                    JSONArray ids = list == null ? null : list.optJSONArray("items");
                    for (int j = 0; ids != null && j < ids.length(); j++) {
                        if (ids.optLong(j) == userId) {
                            found.add(candidates.get(i));
                            break;
                        }
                    }
                }
                checkBatch(to);
            }

            @Override
            public void onError(ApiError error) {
                refreshLayout.setRefreshing(false);
                super.onError(error);
            }
        });
    }
}

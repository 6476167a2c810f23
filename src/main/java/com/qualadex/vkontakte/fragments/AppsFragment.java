/*
 * Shows the current user's apps as a tappable list. On activity creation the adapter is first
 * filled from a per-user file cache, then the RecyclerView is configured, and on a fresh start the
 * apps are requested from the API. The response replaces the adapter items and is written back
 * under the same cache key. onCreateView must run first, since it assigns the recyclerView that
 * onActivityCreated configures. Tapping a row opens the install page for that item's platformId,
 * and scrolling slides the activity's toolbar.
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
import com.qualadex.vkontakte.adapter.AppAdapter;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Community;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.PackageUtils;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsFragment extends BaseRequestFragment implements
        RecyclerScrollController.ItemClickListener,
        RecyclerScrollController.ScrollOffsetListener {

    private AppAdapter appsAdapter;
    private View toolbarView;

    /**
     * The key includes the user id so each signed-in account reads and writes its own cached list;
     * user 42, for example, maps to "apps42".
     */
    private String getCacheKey() {
        return "apps" + Session.getUserId();
    }

    /**
     * In the callback, each element of response.items is parsed into a Community in order, the
     * adapter contents are replaced, and the result is persisted so the next start can show it
     * before the network answers.
     */
    private void loadApps() {
        sendRequest(Session.apps.getApps(), new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) throws JSONException {
                JSONArray jsItems = response.json.getJSONObject("response").getJSONArray("items");
                if (jsItems == null)
                    return;

                List<Community> list = new ArrayList<>(jsItems.length());

                for (int i = 0; i < jsItems.length(); i++) {
                    Community app = new Community(jsItems.optJSONObject(i));
                    list.add(app);
                }

                appsAdapter.setItems(list);
                // The cache is written after setItems, so it stores the list the adapter now
                // displays under the same key that onActivityCreated reads.
                CacheManager.getFileStorage().writeList(getCacheKey(), appsAdapter.getItems());
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedState) {
        getArguments();

        // show the cached list until the request completes
        appsAdapter = new AppAdapter();
        appsAdapter.setItems(CacheManager.getFileStorage().readList(getCacheKey(), Community.class));

        super.onActivityCreated(savedState);
        final AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // getActivity() is null when the fragment is not attached; the action bar setup is then
        // skipped and toolbarView stays null.
        if (appCompatActivity != null) {
            appCompatActivity.getSupportActionBar().setTitle(R.string.title_games);
            appCompatActivity.getSupportActionBar().setSubtitle(null);
            ThemeHelper.applyActionBarBackground(appCompatActivity);
            toolbarView = appCompatActivity.findViewById(R.id.toolbar);
            appsAdapter.attachHeightSync(toolbarView, null, null);
        }

        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), 1);
        // Dividers are inset on the left by the m_size_96 dimension instead of spanning the full
        // row width.
        decoration.setContentLeftMargin(R.dimen.m_size_96);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(appsAdapter);

        // This fragment is passed as the listener for both item clicks and scroll offsets; the
        // controller is not kept in a field.
        new RecyclerScrollController(recyclerView, this);

        // Only a fresh creation hits the network; when saved state exists, the list comes from the
        // cache read above.
        if (savedState == null)
            loadApps();
    }


    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // The position indexes the adapter's current items, which are either cached or freshly
        // loaded.
        Community app = appsAdapter.getItemAt(position);
        PackageUtils.openInstallPage(getActivity(), app.platformId);
    }


    @Override
    public void onScrollOffset(int currentOffset, int bound, boolean attach) {
        // Only bound and attach drive the slide; currentOffset is not passed on.
        RecyclerScrollController.slideHeader(toolbarView, null, bound, attach);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container's padding is cleared so the list fills its parent edge to edge.
        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // This sets the inherited recyclerView field, which onActivityCreated later configures.
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        return view;
    }
}

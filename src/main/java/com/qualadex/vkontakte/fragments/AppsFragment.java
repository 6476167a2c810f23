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
import com.qualadex.vkontakte.api.Api;
import com.qualadex.vkontakte.api.Response;
import com.qualadex.vkontakte.api.cache.DataCache;
import com.qualadex.vkontakte.api.models.App;
import com.qualadex.vkontakte.api.request.RequestListener;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerDecoration;
import com.qualadex.vkontakte.utils.LinkHelper;
import com.qualadex.vkontakte.utils.ToolbarUtils;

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
     * The key includes the user id so cached lists from different accounts never mix.
     */
    private String getCacheKey() {
        return "apps" + Api.getUserId();
    }

    private void loadApps() {
        sendRequest(Api.apps.get(), new RequestListener() {
            @Override
            public void onResponse(Response response) throws JSONException {
                // A missing "response" or "items" throws JSONException, which is left to
                // sendRequest's listener handling. The null check only catches a null return.
                JSONArray jsItems = response.json.getJSONObject("response").getJSONArray("items");
                if (jsItems == null)
                    return;

                List<App> list = new ArrayList<>(jsItems.length());

                for (int i = 0; i < jsItems.length(); i++) {
                    App app = new App(jsItems.optJSONObject(i));
                    list.add(app);
                }

                appsAdapter.setItems(list);
                // The adapter's items are cached, not the local list, so the next screen start
                // shows exactly what was displayed.
                DataCache.lists().put(getCacheKey(), appsAdapter.getItems());
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedState) {
        F();

        // show the cached list until the request completes
        appsAdapter = new AppAdapter();
        appsAdapter.setItems(DataCache.lists().get(getCacheKey(), App.class));

        super.onActivityCreated(savedState);
        final AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            appCompatActivity.getSupportActionBar().setTitle(R.string.title_games);
            appCompatActivity.getSupportActionBar().setSubtitle(null);
            ToolbarUtils.setup(appCompatActivity);
            toolbarView = appCompatActivity.findViewById(R.id.toolbar);
            // The activity toolbar is passed in as a header view, and onScrollOffset slides that
            // same view as the list scrolls.
            appsAdapter.setHeaderViews(toolbarView, null, null);
        }

        DividerDecoration decoration = new DividerDecoration(getActivity(), 1);
        decoration.setOffsetLeft(R.dimen.m_size_96);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(appsAdapter);

        new RecyclerScrollController(recyclerView, this);

        // Only a fresh start requests the list. After a state restore, the list comes from cache
        // alone.
        if (savedState == null)
            loadApps();
    }


    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        App app = appsAdapter.getItem(position);
        LinkHelper.open(getActivity(), app.link);
    }


    @Override
    public void onScrollOffset(int currentOffset, int bound, boolean attach) {
        RecyclerScrollController.slideHeader(toolbarView, null, bound, attach);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared container's padding is cleared because this list starts under the toolbar
        // header it supplies.
        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        return view;
    }
}

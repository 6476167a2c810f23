package com.qualadex.vkontakte.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.adapter.CollectionAdapter;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Collection;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.Navigator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid of collections downloaded from a fixed JSON address, with swipe-to-refresh and a file cache
 * shown until the download finishes.
 */
public class CommonCollectionsFragment extends BaseRequestFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.ItemClickListener, RecyclerScrollController.ScrollOffsetListener {

    private CollectionAdapter adapter;
    private View toolbarView;
    private View tabsView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onRefresh() {
        loadCollections();
    }

    private void hideRefreshing() {
        // Posted to the view's queue so the spinner is stopped after any pending layout work on
        // the main thread.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadCollections() {
        refreshLayout.setRefreshing(true);

        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                HttpURLConnection conn = null;
                InputStream in = null;
                try {
                    URL url = new URL(Settings2.getCollectionsHost() + "/vk/collections.json");

                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    in = conn.getInputStream();
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

                    byte[] buff = new byte[4096];
                    int bytes;
                    // Copies the response in 4096-byte chunks until read returns -1 at end of
                    // stream.
                    while ((bytes = in.read(buff)) != -1) {
                        byteOut.write(buff, 0, bytes);
                    }

                    in.close();
                    byteOut.flush();

                    String s = byteOut.toString("UTF-8");
                    JSONObject result = new JSONObject(s);
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any network or parse failure yields null; onPostExecute then fails on the
                    // null object inside its own try, so the cached list stays on screen.
                    return null;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (conn != null) conn.disconnect();
                }
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // The spinner is stopped first, even when the result is null or malformed.
                hideRefreshing();

                try {
                    JSONArray a = jsonObject.optJSONArray("collections");
                    final List<Collection> items = new ArrayList<>(a.length());
                    for (int i = 0; i < a.length(); i++) {
                        items.add(new Collection(a.optJSONObject(i)));
                    }

                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setItems(items);
                        }
                    });

                    // Saved under the single "collections" key, replacing the previous cached
                    // list.
                    CacheManager.getFileStorage().writeList(cacheKey(), items);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onCancelled() {
                hideRefreshing();
                super.onCancelled();
            }
        };

        task.execute();
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);
        // A settings broadcast only redraws the existing items; the data is not reloaded.
        if (intent.getAction().equals("polyglot.vk.collection.settings")) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        final int columns = getResources().getInteger(R.integer.album_num_columns);
        adapter = new CollectionAdapter(columns);
        // Cached collections are shown at once, before the base setup and the network load.
        adapter.setItems(CacheManager.getFileStorage().readList(cacheKey(), Collection.class));

        super.onActivityCreated(savedInstanceState);

        // get the toolbar for hiding it in scroll
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            tabsView = activity.findViewById(R.id.tabs);
            adapter.attachHeightSync(toolbarView, tabsView, refreshLayout);
            SlidingTabLayout tabs = (SlidingTabLayout) tabsView;
            tabs.setViewTranslationYtoZeroIfScroll(tabsView, toolbarView);
        }

        // fill the list (set adapter)
        RecyclerView list = recyclerView;
        GridLayoutManager layoutManager = new GridLayoutManager(activity, columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Type -1 spans the full row of "columns" cells and type 0 takes one cell; with 3
                // columns a -1 row fills all 3.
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

        new RecyclerScrollController(list, this);

        // load missing data once if needed
        if (savedInstanceState == null) loadCollections();

        registerBroadcast(new IntentFilter("polyglot.vk.collection.settings"));
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        Navigator.openCollectionFeed(adapter.getItemAt(position));
    }

    @Override
    public void onScrollOffset(int dx, int dy, boolean useAnimation) {
        RecyclerScrollController.slideHeader(toolbarView, tabsView, dy, useAnimation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // add the menu to this activity
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) container.setPadding(0, 0, 0, 0);

        View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);

        // get all views for separated fields
        recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);

        return v;
    }

    private String cacheKey() {
        return "collections";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, so no menu action reaches other handlers.
        return true;
    }
}

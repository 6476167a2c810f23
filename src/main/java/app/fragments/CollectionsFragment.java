/*
 * Shows a grid of collections that comes from one remote JSON document rather than the account's
 * API. The adapter is first filled from the file cache under the "collections" key. On a fresh
 * start an AsyncTask then downloads the document, parses its "collections" array into Collection2
 * objects, swaps them into the adapter and writes them back to the same key. Pull-to-refresh
 * repeats the download, a settings broadcast redraws the adapter, taps open a collection's feed,
 * and scrolling slides the activity's toolbar and tabs.
 */
package app.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import app.adapter.CollectionAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.ui.Navigator;
import app.vk.model.Collection2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnScrollPositionListener {

    private SwipeRefreshLayout refreshLayout;
    private View toolbar;
    private View tabs;

    private CollectionAdapter collectionsAdapter;
    private RecyclerScrollHelper scrollHelper;

    public CollectionsFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        int columns = getResources().getInteger(R.integer.album_num_columns);
        collectionsAdapter = new CollectionAdapter(columns);
        // Cached items are shown before any network call, so the grid has content even when the
        // download below fails or has not finished yet.
        List<Collection2> cachedList = CacheManager.getFileCache().load(cacheKey(), Collection2.class);
        collectionsAdapter.setItems(cachedList);
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            tabs = activity.findViewById(R.id.tabs);
            collectionsAdapter.adjustListPadding(toolbar, tabs, refreshLayout);
            ((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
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

        // Only a fresh creation triggers the download; after recreation the grid shows the cached
        // items loaded above until the user pulls to refresh.
        if (savedInstanceState == null)
            loadCollections();

        // Only the collection-settings broadcast is registered; onIntentReceived handles it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.collection.settings");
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

        View rootView = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = rootView.findViewById(R.id.dataList);
        refreshLayout = rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled.
        return true;
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        // A settings change only redraws the current items; it does not fetch them again.
        if (intent.getAction().equals("polyglot.vk.collection.settings")) {
            collectionsAdapter.refresh();
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        Collection2 item = collectionsAdapter.getItem(position);
        Navigator.openCollectionFeed(item);
    }

    private String cacheKey() {
        return "collections";
    }

    private void loadCollections() {
        // The spinner is turned on before the task starts and turned off in onPostExecute or
        // onCancelled, whichever ends the task.
        refreshLayout.setRefreshing(true);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                // Reads the whole body into memory in 4 KB chunks, decodes it as UTF-8 and parses
                // it. Any failure on the way, such as a network error, an HTTP error status making
                // getInputStream throw, or invalid JSON, is logged and turns into a null result.
                HttpURLConnection con = null;
                InputStream inputStream = null;
                try {
                    URL obj = new URL("https://collections.example/vk/collections.json");
                    con = (HttpURLConnection) obj.openConnection();
                    con.connect();

                    inputStream = con.getInputStream();
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        result.write(buffer, 0, length);
                    }
                    inputStream.close();
                    result.flush();
                    String str = result.toString("UTF-8");
                    JSONObject json = new JSONObject(str);
                    return json;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // The spinner is hidden first, so it stops even when the parsing below throws.
                hideRefreshing();
                try {
                    // A null result, or a document without a "collections" array, throws here and
                    // is caught below, which leaves both the adapter and the cache as they were.
                    final JSONArray collectionsJson = jsonObject.optJSONArray("collections");
                    final List<Collection2> collections = new ArrayList<Collection2>(collectionsJson.length());
                    for (int i = 0; i < collectionsJson.length(); i++) {
                        JSONObject collectionJson = collectionsJson.optJSONObject(i);
                        collections.add(new Collection2(collectionJson));
                    }
                    // The adapter gets the list through the view's message queue, while the cache
                    // is written straight away with the same list.
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            collectionsAdapter.setItems(collections);
                        }
                    });
                    CacheManager.getFileCache().save(cacheKey(), collections);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onCancelled() {
                hideRefreshing();
                super.onCancelled();
            }
        }.execute();
    }

    @Override
    public void onRefresh() {
        loadCollections();
    }

    /**
     * Posts the spinner stop onto the refresh layout's message queue instead of calling it
     * directly.
     */
    private void hideRefreshing() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onScrolled(int dx, int dy, boolean fromUser) {
        RecyclerScrollHelper.translateHeader(toolbar, tabs, dy, fromUser);
    }
}

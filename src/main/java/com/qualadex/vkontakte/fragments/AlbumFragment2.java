/*
 * Shows the user's favourite photos in a grid, fetching them from the fave API 100 at a time and
 * keeping everything loaded so far in file storage under a per-user key. onActivityCreated fills
 * the adapter from that cache, wires the toolbar and tabs to slide with scrolling, sets the grid
 * span rules and then asks for the first page unless state is being restored.
 * RecyclerScrollController calls onLoadMore to append later pages, and the loading and
 * nothingToLoad flags let only one request run and stop paging once the server's total is reached.
 * Tapping a cell opens a photo feed built from the photo items.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.AlbumPhotoAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AppCompatActivity;

public class AlbumFragment2 extends BaseRequestFragment implements RecyclerScrollController.ItemClickListener,
        RecyclerScrollController.ScrollOffsetListener, RecyclerScrollController.LoadMoreListener {

    private AlbumPhotoAdapter albumAdapter;
    private View toolbarView;
    private View tabsView;
    private boolean loading = false;
    private boolean nothingToLoad = false;

    /**
     * The user id in the key keeps each account's favourites cache separate.
     */
    private String getFaveKey() {
        return "favePhoto" + Session.getUserId();
    }

    /**
     * A call made while a request is running, or after paging has ended, does nothing. The adapter
     * must already exist, since the offset is read from it.
     */
    private void loadPhotos(final DataFreshness freshness) {
        if (loading || nothingToLoad)
            return;
        loading = true;
        // NewData restarts at 0 and later replaces the list. OldData continues from the current
        // count, so with 100 items shown the next request asks for offset 100.
        int offset = freshness == DataFreshness.NewData ? 0 : albumAdapter.countItems();
        sendRequest(Session.faveMethods.getPhotos(offset, 100), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject container = response.json.getJSONObject("response");
                    JSONArray array = container.getJSONArray("items");
                    if (array != null) {
                        if (freshness == DataFreshness.NewData)
                            nothingToLoad = false;
                        // One malformed item throws JSONException, so the whole page is dropped
                        // and only the loading flag is reset.
                        List<Attachment> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++)
                            list.add(new Photo(array.getJSONObject(i)));

                        // Compares the items loaded so far, this page included, with the total
                        // count. A single page of 30 out of 30 ends paging, and so does a later
                        // page that reaches the count.
                        if (offset + list.size() >= container.optInt("count"))
                            nothingToLoad = true;
                        // A fresh load replaces the cached items shown at start-up, and a later
                        // page is added after them.
                        if (freshness == DataFreshness.NewData)
                            albumAdapter.setItems(list);
                        else
                            albumAdapter.appendItems(list);
                        // The full adapter list is written, not just this page, so the next
                        // start-up shows everything loaded so far.
                        CacheManager.getFileStorage().writeList(getFaveKey(), albumAdapter.getItems());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Resetting in finally also covers a parse failure. Without it, every later
                    // onLoadMore would return early.
                    loading = false;
                }
            }

            @Override
            public void onError(ApiError error) {
                // The base callback handles the error, and the flag is then cleared so paging can
                // be retried.
                super.onError(error);
                loading = false;
            }
        });
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // Only Photo items are passed, and the adapter position goes through toItemPosition so the
        // index matches that filtered list.
        Navigator.openPhotoFeed(
                AttachmentRenderer.filterByType(albumAdapter.getItems(), Photo.class),
                albumAdapter.toItemPosition(position));
    }

    @Override
    public void onScrollOffset(int dx, int dy, boolean first) {
        RecyclerScrollController.slideHeader(toolbarView, tabsView, dy, first);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps paging stopped across recreation. The cached items are reloaded on their own in
        // onActivityCreated.
        outState.putBoolean("nothingToLoad", nothingToLoad);
    }

    @Override
    public void onLoadMore() {
        // Same guard as in loadPhotos, so a scroll-triggered call returns before any work is done.
        if (loading || nothingToLoad)
            return;
        loadPhotos(DataFreshness.OldData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        final int columns = getResources().getInteger(R.integer.album_num_columns);
        albumAdapter = new AlbumPhotoAdapter(columns);

        // The cached list is shown straight away, before any network reply.
        List<Photo> cached = CacheManager.getFileStorage().readList(getFaveKey(), Photo.class);
        albumAdapter.setItems(new ArrayList<>(cached));

        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbarView = activity.findViewById(R.id.toolbar);
            tabsView = activity.findViewById(R.id.tabs);
            albumAdapter.attachHeightSync(toolbarView, tabsView, null);
            ((SlidingTabLayout) tabsView).setViewTranslationYtoZeroIfScroll(tabsView, toolbarView);
        }

        GridLayoutManager manager = new GridLayoutManager(activity, columns);
        // Rows of view type -1 span the full width (all 3 cells when columns is 3), and type 0
        // takes one cell. Any other type returns -1.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = albumAdapter.getItemViewType(position);
                if (viewType == -1)
                    return columns;
                if (viewType == 0)
                    return 1;
                return -1;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(albumAdapter);

        // This fragment implements the click, scroll-offset and load-more listeners the controller
        // calls back.
        new RecyclerScrollController(recyclerView, this);

        // On a fresh start the first page is requested. On recreation only the end-of-paging flag
        // is restored, and the items come from the cache read above.
        if (savedInstanceState == null)
            loadPhotos(DataFreshness.NewData);
        else
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad", false);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (viewGroup != null)
            viewGroup.setPadding(0, 0, 0, 0);
        View root = layoutInflater.inflate(R.layout.fragment_album, viewGroup, false);
        recyclerView = root.findViewById(R.id.dataList);
        return root;
    }

}

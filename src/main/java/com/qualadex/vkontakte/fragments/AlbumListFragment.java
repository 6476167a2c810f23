/*
 * Shows one owner's photo albums in a grid: it fills the grid from the file cache first, then from
 * a network request whose result replaces the list and is written back under the same cache key.
 * Fragment arguments set the owner, a select flag passed on when an album is opened, and a likes
 * mode that keeps only some albums. On the signed-in user's own profile, a button opens a dialog
 * that creates an album and then reloads the list. A deleted-album broadcast removes that album
 * from the grid and the cache, and scrolling slides the toolbar and the button.
 */
package com.qualadex.vkontakte.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.AlbumAdapter;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Album;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives a RecyclerScrollController, created in onActivityCreated with this fragment as listener,
 * its item-click and scroll-offset callbacks.
 */
public class AlbumListFragment extends BaseRequestFragment
        implements RecyclerScrollController.ItemClickListener, RecyclerScrollController.ScrollOffsetListener {

    private AlbumAdapter albumAdapter;
    /**
     * True when ownerId equals the session user's id; it chooses the title and whether the create
     * button is shown.
     */
    private boolean isOwnProfile;
    /**
     * A positive id is looked up in the user cache for the subtitle; zero or a negative id is
     * looked up in the group cache.
     */
    private long ownerId;
    /**
     * Only passed on to Navigator.openAlbum when an album is clicked.
     */
    private boolean forSelect;
    /**
     * Filters loadAlbums' results and adds the "_likes" suffix to the cache key, so the filtered
     * list never overwrites the full one.
     */
    private boolean forLikes;
    /**
     * Found in the activity rather than this fragment's layout, and stays null when
     * onActivityCreated has no activity.
     */
    private View toolbarView;
    private FloatingActionButton actionButton;

    private void createAlbum(String name) {
        // On success the whole list is fetched again instead of inserting the new album locally.
        sendRequest(Session.photos.createAlbum(name, null), new ApiCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse) throws JSONException {
                super.onResponse(apiResponse);
                loadAlbums();
            }
        });
    }

    /**
     * The key is per owner, so each profile or group keeps its own cached album list. For example,
     * owner 42 gives "albums42", and "albums42_likes" for the filtered list of likes mode.
     */
    private String getCacheKey() {
        return "albums" + ownerId + (forLikes ? "_likes" : "");
    }

    private void showCreateAlbumDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_create_album);
        builder.setNegativeButton(R.string.action_cancel, null);
        // The dialog is created before its content so that the dialog's own inflater inflates the
        // input layout.
        final AlertDialog dialog = builder.create();
        final LayoutInflater inflater = dialog.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_create_album, null);
        final TextView titleInput = dialogView.findViewById(R.id.title);
        dialog.setView(dialogView);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_create), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String title = titleInput.getText().toString();
                // An empty title closes the dialog without sending a request.
                if (!TextUtils.isEmpty(title))
                    createAlbum(title);
            }
        });
        dialog.show();
    }

    private void onAlbumDeleted(Intent intent) {
        long owner_id = intent.getLongExtra("owner_id", 0);
        // Deletions for other owners are ignored; a missing extra reads as 0.
        if (ownerId != owner_id) return;
        long album_id = intent.getLongExtra("album_id", 0);
        // The cache is rewritten only when an item was actually removed, so it keeps matching the
        // shown list.
        if (albumAdapter.removeItemById(album_id)) {
            CacheManager.getFileStorage().writeList(getCacheKey(), albumAdapter.getItems());
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        // Only this action is added to the filter in onActivityCreated.
        switch (action) {
            case "polyglot.vk.album.deleted": onAlbumDeleted(intent); break;
        }
    }

    private void loadAlbums() {
        sendRequest(Session.photos.getAlbums(ownerId), new ApiCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse) {
                try {
                    JSONObject jResponse = apiResponse.json.getJSONObject("response");
                    JSONArray jItems = jResponse.getJSONArray("items");
                    if (jItems == null) return;
                    List<Album> albumList = new ArrayList<>();
                    for (int i = 0; i < jItems.length(); i++) {
                        Album album = new Album(jItems.getJSONObject(i));
                        if (forLikes){
                            // && binds tighter than ||, so id -6 is kept whatever its privacy. For
                            // example, id 5 with privacyView "all" is kept, and id 5 with an empty
                            // privacyView is dropped.
                            if (album.id == -6 || !TextUtils.isEmpty(album.privacyView) && album.privacyView.contains("all"))
                                albumList.add(album);
                        } else {
                            albumList.add(album);
                        }
                    }
                    // The fresh list replaces the cached one, and the cache is then written from
                    // the adapter's items under the key for the current mode.
                    albumAdapter.setItems(albumList);
                    CacheManager.getFileStorage().writeList(getCacheKey(), albumAdapter.getItems());
                    onAlbumsLoaded(albumList);
                } catch (JSONException e) {
                    // On a parse failure both the grid and the cache keep their previous contents.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing keys read as 0 and false.
        ownerId = args.getLong("owner_id");
        forSelect = args.getBoolean("for_select");
        forLikes = args.getBoolean("for_likes");
        isOwnProfile = ownerId == Session.getUserId();
        int columns = getResources().getInteger(R.integer.albums_num_columns);
        albumAdapter = new AlbumAdapter(columns);
        // Reading the cache before any request lets the grid show the last known list at once.
        List<Album> albumsCache = CacheManager.getFileStorage().readList(getCacheKey(), Album.class);
        albumAdapter.setItems(albumsCache);
        onAlbumsLoaded(albumAdapter.getItems());

        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The subtitle shows a name only when the matching cache has an entry, and for users
            // only when it is not the own profile.
            if (ownerId > 0) {
                User user = CacheManager.getUserCache().getUser(ownerId);
                activity.getSupportActionBar().setTitle(isOwnProfile ? R.string.nav_menu_albums : R.string.title_albums);
                activity.getSupportActionBar().setSubtitle(!isOwnProfile && user != null ? user.getFullName() : null);
            } else {
                Group group = CacheManager.getGroupCache().getGroup(ownerId);
                activity.getSupportActionBar().setTitle(isOwnProfile ? R.string.nav_menu_albums : R.string.title_albums);
                activity.getSupportActionBar().setSubtitle(group == null ? null : group.name);
            }
            toolbarView = activity.findViewById(R.id.toolbar);
            albumAdapter.attachHeightSync(toolbarView, null, null);
            ThemeHelper.applyActionBarBackground(activity);

            // actionButton was assigned in onCreateView, which runs before this method.
            if (isOwnProfile) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.add, ThemeHelper.getThemeBackgroundColor()));
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCreateAlbumDialog();
                    }
                });
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, columns);
        // Type -1 items span the whole row and type 0 items take one cell. With 3 columns, a -1
        // item fills a row and albums sit three to a row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (albumAdapter.getItemViewType(position)) {
                    case -1:
                        return columns;
                    case 0:
                        return 1;
                    default:
                        return -1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(albumAdapter);
        // The controller is not stored; it reports clicks and scroll offsets back to this
        // fragment.
        new RecyclerScrollController(recyclerView, this);

        // After recreation no request is sent, and the grid keeps the list read from the cache
        // above.
        if (savedInstanceState == null)
            loadAlbums();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("polyglot.vk.album.deleted");
        // Registering last means the adapter already exists when onAlbumDeleted first runs.
        registerBroadcast(intentFilter);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // The position indexes the adapter's current items, which may still be the cached list.
        Album album = albumAdapter.getItemAt(position);
        Navigator.openAlbum(album.ownerId, album.id, album.title, forSelect, false);
    }

    @Override
    public void onScrollOffset(int state, int offset, boolean skipAnimation) {
        // The toolbar and the button follow the same scroll offset.
        RecyclerScrollController.slideHeader(toolbarView, null, offset, skipAnimation);
        RecyclerScrollController.slideFab(actionButton, offset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the container's padding before inflating this layout.
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View fragmentView = inflater.inflate(R.layout.fragment_list_action_button, container, false);
        // recyclerView is an inherited field; assigning it here lets onActivityCreated set its
        // layout manager and adapter.
        recyclerView = fragmentView.findViewById(R.id.dataList);
        actionButton = fragmentView.findViewById(R.id.actionButton);
        return fragmentView;
    }

    private void onAlbumsLoaded(List<Album> albumList) {}
}

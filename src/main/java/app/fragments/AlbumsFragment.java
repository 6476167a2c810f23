/*
 * Shows a grid of photo albums for an owner id taken from the fragment arguments. Positive ids are
 * treated as users and all others as groups. B0 first fills the AlbumAdapter from the file cache
 * so albums appear at once, then on a fresh start requests the album list and replaces both the
 * items and the cached copy with the result. A broadcast receiver drops albums deleted elsewhere.
 * For the viewer's own albums, a floating button opens a dialog whose create request triggers a
 * full reload, and tapping an album opens it through Navigator.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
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
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import api.requests.PhotosRequests;
import app.adapter.AlbumAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.Album;
import app.vk.model.Group2;
import app.vk.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumsFragment extends BaseFragment
        implements RecyclerScrollHelper.OnItemClickListener,
        RecyclerScrollHelper.OnScrollPositionListener {

    private long ownerId;
    /**
     * for_select is forwarded unchanged to Navigator.openAlbum when an album is tapped.
     */
    private boolean forSelect;
    /**
     * When set, only album id -6 and albums whose privacyView contains all are kept from the
     * network result.
     */
    private boolean forLikes;
    private boolean isOwnAlbums;
    private View toolbar;
    private FloatingActionButton actionButton;
    private RecyclerScrollHelper pager;
    private AlbumAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View view = inflater.inflate(R.layout.fragment_list_action_button, container, false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        this.actionButton = (FloatingActionButton) view.findViewById(R.id.actionButton);
        return view;
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        Bundle arguments = G();
        ownerId = arguments.getLong("owner_id");
        forSelect = arguments.getBoolean("for_select");
        forLikes = arguments.getBoolean("for_likes");
        // Comparing the owner with the session user id decides both the title resource and whether
        // the create button shows.
        isOwnAlbums = ownerId == Session.getUserId();

        final int numColumns = c0().getInteger(R.integer.albums_num_columns);
        adapter = new AlbumAdapter(numColumns);
        // Cached albums fill the adapter before any request is made, under the key from
        // getCacheKey.
        List<Album> cachedAlbums = CacheManager.getFileCache().load(getCacheKey(), Album.class);
        adapter.setItems(cachedAlbums);
        onAlbumsLoaded(adapter.getItems());

        super.B0(savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) B();
        if (activity != null) {
            // Positive owner ids are looked up in the user cache; zero and negative ones in the
            // group cache. The subtitle falls back to null when the cache has no entry.
            if (ownerId > 0) {
                User user = CacheManager.getUserCache2().get(ownerId);
                activity.I().A(!isOwnAlbums ? R.string.title_albums : R.string.nav_menu_albums);
                activity.I().z(!isOwnAlbums && user != null ? user.getFullName() : null);
            } else {
                Group2 group = CacheManager.getGroupCache().get(ownerId);
                activity.I().A(!isOwnAlbums ? R.string.title_albums : R.string.nav_menu_albums);
                activity.I().z(group == null ? null : group.name);
            }

            toolbar = activity.findViewById(R.id.toolbar);
            adapter.adjustListPadding(toolbar, null, null);
            ThemeUtils.getActionBarDrawable(activity);

            // The create button is visible only for the viewer's own albums and hidden for
            // everyone else's.
            if (isOwnAlbums) {
                actionButton.setVisibility(View.VISIBLE);
                Drawable addDrawable = DrawableCache.getTintedDrawable(2131230806, ThemeUtils.getPrimaryTextColor());
                actionButton.setImageDrawable(addDrawable);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCreateAlbumDialog();
                    }
                });
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }

        GridLayoutManager layoutManager = new GridLayoutManager(activity, numColumns);
        // View type 0 takes one column and view type -1 takes the full row, so with 3 columns a
        // type -1 row spans all 3 cells.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        return 1;
                    case -1:
                        return numColumns;
                }
                return -1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        pager = new RecyclerScrollHelper(recyclerView, this);

        // A restored fragment skips the request and keeps what the cache supplied.
        if (savedInstanceState == null) {
            loadAlbums();
        }

        // Deletions made elsewhere arrive as this broadcast and reach handleAlbumDeleted through
        // onIntentReceived.
        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.album.deleted");
        registerReceiver(filter);
    }

    @Override
    protected void onIntentReceived(Intent i) {
        switch (i.getAction()) {
            case "polyglot.vk.album.deleted":
                handleAlbumDeleted(i);
                break;
        }
    }

    private void handleAlbumDeleted(Intent i) {
        long ownerId = i.getLongExtra("owner_id", 0);
        // Deletions for another owner are ignored. A missing owner_id extra reads as 0.
        if (this.ownerId != ownerId) return;
        long albumId = i.getLongExtra("album_id", 0);
        // The cache is rewritten only when the adapter actually held and removed that album id.
        if (adapter.removeItem(albumId))
            CacheManager.getFileCache().save(getCacheKey(), adapter.getItems());
    }

    private void loadAlbums() {
        addRequest(PhotosRequests.getAlbums(ownerId), new ApiRequest.ApiCallback() {
                    @Override
                    public void onComplete(ApiResponse response) {
                        try {
                            JSONObject result = response.json.getJSONObject("response");
                            JSONArray items = result.getJSONArray("items");
                            if (items == null) return;

                            List<Album> albums = new ArrayList<>();
                            for (int i = 0; i < items.length(); ++i) {
                                Album album = new Album(items.getJSONObject(i));
                                if (forLikes) {
                                    // && binds tighter than ||, so the test means: id equals -6,
                                    // or privacyView is non-empty and contains all.
                                    if (album.id == -6 || !TextUtils.isEmpty(album.privacyView) && album.privacyView.contains("all"))
                                        albums.add(album);
                                } else {
                                    albums.add(album);
                                }
                            }

                            // The adapter and the cache are both replaced with the filtered list,
                            // so a later cold start shows the same set. On a JSONException neither
                            // one changes.
                            adapter.setItems(albums);
                            CacheManager.getFileCache().save(getCacheKey(), adapter.getItems());
                            onAlbumsLoaded(albums);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    private void createAlbum(final String title) {
        addRequest(PhotosRequests.createAlbum(title, null), new ApiRequest.ApiCallback() {
                    @Override
                    public void onComplete(ApiResponse response) throws JSONException {
                        // After the base callback runs, the whole list is reloaded so the new
                        // album appears as the server returns it.
                        super.onComplete(response);
                        loadAlbums();
                    }
                }
        );
    }

    private void showCreateAlbumDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(B());
        builder.q(R.string.title_create_album);
        builder.k(R.string.action_cancel, null);

        // The positive button is set on the built dialog rather than on the builder because its
        // listener reads titleView, which comes from a layout inflated with the dialog's own
        // inflater.
        final AlertDialog dialog = builder.a();
        LayoutInflater inflater = dialog.getLayoutInflater();
        View titleLayout = inflater.inflate(R.layout.dialog_create_album, null);
        final TextView titleView = (TextView) titleLayout.findViewById(R.id.title);

        dialog.q(titleLayout);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, i0(R.string.action_create),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String title = titleView.getText().toString();
                        // An empty title sends no request, yet the dialog still closes, as
                        // AlertDialog buttons do.
                        if (!TextUtils.isEmpty(title))
                            createAlbum(title);
                    }
                });

        dialog.show();
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        final Album item = adapter.getItem(position);
        // The album's own ownerId is used, not the fragment's ownerId.
        Navigator.openAlbum(item.ownerId, item.id, item.title, forSelect, false);
    }

    private void onAlbumsLoaded(List<Album> albums) {
    }

    @Override
    public void onScrolled(int dx, int dy, boolean manualScroll) {
        RecyclerScrollHelper.translateHeader(toolbar, null, dy, manualScroll);
        // Both the toolbar and the action button follow the vertical scroll delta.
        RecyclerScrollHelper.translateFab(actionButton, dy);
    }

    private String getCacheKey() {
        // The key differs per owner: owner 123 gives albums123 and owner -45 gives albums-45, so a
        // user and a group never share an entry.
        return "albums" + ownerId + (forLikes ? "_likes" : "");
    }
}

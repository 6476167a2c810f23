/*
 * Shows the photos of one album, or all of an owner's photos when albumId is 0, in a grid, and
 * lets the user select, delete, copy, save to the device and upload photos. onCreate reads the
 * arguments and fills the adapter from the file cache. onActivityCreated then wires the grid and
 * calls loadAlbum only on a fresh start; loadAlbum replaces the items and rewrites the cache.
 * Selection state lives in the adapter, and every change to it is followed by updateMenuItems,
 * which also refreshes the toolbar. Upload and deletion events arrive as broadcasts and are routed
 * to the adapter by upload id or photo id.
 */
package com.qualadex.vkontakte.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.IntentBroadcaster;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.UploadItem;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.adapter.AlbumPhotoAdapter;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Album;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.attachment.AttachmentPicker;
import com.qualadex.vkontakte.attachment.DocActions;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.SequentialTaskRunner;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click, long-click and scroll-offset listener for the RecyclerScrollController
 * created in onActivityCreated.
 */
public class AlbumFragment extends BaseListFragment implements RecyclerScrollController.ItemClickListener, RecyclerScrollController.ScrollOffsetListener, RecyclerScrollController.ItemLongClickListener {
    /**
     * Created in onCreate, so every later callback uses it without a null check; it holds the
     * photos, the upload placeholders and the selection.
     */
    private AlbumPhotoAdapter adapter;

    /**
     * Target file returned by AttachmentPicker.openCamera, kept so onActivityResult can hand it to
     * getPickedUris; it is not written to the saved instance state.
     */
    private File cameraImageFile;
    /**
     * From the for_select argument; when true a tap returns the item to the caller instead of
     * opening the viewer, and long-press selection is disabled.
     */
    private boolean forSelect;

    /**
     * Privacy view of the album, passed on to the photo viewer; null until the API response or the
     * saved state supplies it.
     */
    private String albumPrivacy;
    private String albumTitle;
    /**
     * Stored in onCreateOptionsMenu; updateMenuItems dereferences it without a check, so it relies
     * on the menu having been created first.
     */
    private Menu optionsMenu;
    private long ownerId;
    /**
     * Read from the arguments in onCreate; 0 selects the owner's full photo list instead of a
     * single album.
     */
    private long albumId;

    private View headerView;

    /**
     * True only for a positive album id owned by the session user, so albumId 0 or -6 gives false
     * even for the user's own photos.
     */
    private boolean isOwnAlbum () {
        if (albumId <= 0) return false;
        return ownerId == Session.getUserId();
    }

    /**
     * Sends one delete request per batch of up to 20 pending ids; for example, 45 ids produce
     * batches of 20, 20 and 5. Each id leaves the adapter as soon as it is batched, so photos
     * vanish from the grid before the server answers. The requests run through
     * SequentialTaskRunner and a toast follows at the end.
     */
    private void deleteSelectedPhotos () {
        List<ApiRequest> requests = new ArrayList<>();
        // This list is emptied by remove(0) in the loop below.
        List<Long> ids = adapter.getSelectedIds();

        // One delete request per batch of up to 20 photos
        while (!ids.isEmpty()) {
            List<Long> selected = new ArrayList<>();

            while (selected.size() < 20 && !ids.isEmpty()) {
                long id = ids.remove(0);
                selected.add(id);
                adapter.removeItemById(id);
            }

            requests.add(Session.photos.deletePhotos(ownerId, selected));
        }

        // The pending items were just removed, so the menu and toolbar are brought back in line
        // with the new selection state.
        updateMenuItems();

        new SequentialTaskRunner(requests, new Runnable() {
            @Override
            public void run() {
                Program.toast(R.string.photos_deleted);
            }
        }).run();
    }

    /**
     * Shared by onCreate, which reads it, and loadAlbum, which writes it. For example, owner 5
     * with albumId 0 gives "album50_0"... the key is "album" + ownerId + "_" + albumId, so owner 5
     * and album 0 give "album5_0".
     */
    private String getCacheKey () {
        return "album" + ownerId + "_" + albumId;
    }

    /**
     * On confirmation, deletes the whole album and then broadcasts the owner and album ids so
     * other screens can drop it. The activity check in the callback skips the broadcast and close
     * if the fragment detached while the request ran.
     */
    private void showDeleteAlbumDialog () {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.album_deletion);
        builder.setMessage(R.string.album_deletion_question);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendRequest(Session.photos.deleteAlbum(ownerId, albumId), new ApiRequest.ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (getActivity() == null) return;

                        IntentBroadcaster.sendBroadcast(
                                new Intent("polyglot.vk.album.deleted")
                                     .putExtra("owner_id", AlbumFragment.this.ownerId)
                                     .putExtra("album_id", AlbumFragment.this.albumId)
                        );
                        goBack();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * The positive button is the only path to deleteSelectedPhotos; "no" just dismisses the dialog
     * and leaves the selection intact.
     */
    private void showDeleteSelectedDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.question_title_delete_photos);
        builder.setMessage(R.string.question_delete_photos);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelectedPhotos();
            }
        });

        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Ignores broadcasts for other owners. A missing photo id arrives as 0 and is passed to
     * removePending unchanged.
     */
    private void onPhotoDeleted(Intent intent) {
        long ownerId = intent.getLongExtra("owner_id", 0);
        if (this.ownerId != ownerId) return;

        long photoId = intent.getLongExtra("photo_id", 0);
        adapter.removeItemById(photoId);
    }

    /**
     * Downloads every photo in the adapter, not just the selected ones, into a folder named after
     * albumTitle; filterByType drops the non-Photo entries first.
     */
    private void savePhotosToDevice() {
        for (Photo photo : AttachmentRenderer.filterByType(adapter.getItems(), Photo.class)) {
            DocActions.downloadPhotoToFolder(getActivity(), photo, albumTitle);
        }
    }

    private void showSaveToAlbumDialog () {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.photo_copying);
        builder.setMessage(R.string.photo_copying_question);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.action_save_to_album, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveSelectedToAlbum();
            }
        });

        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Handles only uploads tagged "album_photo", which is the task onActivityResult starts, and
     * skips all others. The returned JSON becomes a Photo that replaces the placeholder with the
     * same id; if parsing fails the exception is only printed and the placeholder stays.
     */
    private void onPhotoUploadComplete(Intent intent) {
        String task = intent.getStringExtra("task");
        if (!"album_photo".equals(task)) return;

        String json = intent.getStringExtra("json");
        long id = intent.getLongExtra("id", 0);

        try {
            Photo photo = new Photo(new JSONObject(json));
            adapter.finishUpload(id, photo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same task filter as the completion handler; marks the placeholder with this upload id as
     * failed.
     */
    private void onPhotoUploadError(Intent intent) {
        String task = intent.getStringExtra("task");
        if (!"album_photo".equals(task)) return;

        long id = intent.getLongExtra("id", 0);
        adapter.failUpload(id);
    }

    /**
     * The percent extra defaults to 0 when absent, and is forwarded with the upload id so the
     * matching placeholder can redraw.
     */
    private void onPhotoUploadProgress(Intent intent) {
        String task = intent.getStringExtra("task");
        if (!"album_photo".equals(task)) return;

        long id = intent.getLongExtra("id", 0);
        long percent = intent.getLongExtra("percent", 0);
        adapter.updateUploadProgress(id, percent);
    }

    /**
     * Picks the album request or the all-photos request according to albumId. The optional "album"
     * object updates the title, privacy and subtitle. The "items" array then replaces the adapter
     * contents completely and is written to the cache under getCacheKey.
     */
    private void loadAlbum() {
        ApiRequest previousRequest = null;

        if (albumId != 0) {
            previousRequest = Session.photos.getAlbumPhotosAll(ownerId, albumId);
        } else {
            previousRequest = Session.photos.getAllPhotos(ownerId);
        }

        sendRequest(previousRequest, new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) throws JSONException {
                JSONObject photosJson = response.json.getJSONObject("response");
                JSONObject albumJson = photosJson.optJSONObject("album");

                if (albumJson != null) {
                    Album album = new Album(albumJson);
                    albumTitle = album.title;
                    albumPrivacy = album.privacyView;
                    // The cast assumes the host is an AppCompatActivity; the null check covers a
                    // fragment that detached before the response arrived.
                    AppCompatActivity activity = (AppCompatActivity)getActivity();

                    if (activity != null) {
                        activity.getSupportActionBar().setSubtitle(albumTitle);
                    }
                }

                JSONArray items = photosJson.getJSONArray("items");
                if (items == null) return;

                List<Attachment> photos = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    photos.add(new Photo(items.getJSONObject(i)));
                }

                adapter.setItems(photos);
                // Written after the adapter is set, so the next onCreate for this owner and album
                // starts from this list before any network call.
                CacheManager.getFileStorage().writeList(getCacheKey(), photos);
            }
        });
    }

    /**
     * Gathers ids and access keys from all photos in the adapter, inserting each at index 0, so
     * photos A, B, C are queued as C, B, A. Both lists are consumed in lockstep in batches of 10,
     * which keeps each key paired with its id. The batches run one after another and a toast
     * follows.
     */
    private void saveSelectedToAlbum() {
        List<String> accessKeys = new ArrayList<>();
        List<Long> ids = new ArrayList<>();

        for (Photo photo : AttachmentRenderer.filterByType(adapter.getItems(), Photo.class)) {
            ids.add(0, photo.id);
            accessKeys.add(0, photo.accessKey);
        }

        long albumId = ownerId;
        List<ApiRequest> requests = new ArrayList<>();

        // One copy request per batch of up to 10 photos
        while (!ids.isEmpty()) {
            List<Long> selected = new ArrayList<>();
            List<String> selectedKeys = new ArrayList<>();

            while (selected.size() < 10 && !ids.isEmpty()) {
                selected.add(ids.remove(0));
                selectedKeys.add(accessKeys.remove(0));
            }

            requests.add(Session.photos.copyPhotos(albumId, selected, selectedKeys));
        }

        new SequentialTaskRunner(requests, new Runnable() {
            @Override
            public void run() {
                Program.toast(R.string.photo_saved_to_album);
            }
        }).run();
    }

    /**
     * Outside selection mode the toolbar shows the album title as subtitle; in selection mode the
     * title shows the selected count and the subtitle is cleared.
     */
    private void updateToolbar () {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity == null) return;

        ThemeHelper.applyActionBarBackground(activity);

        if (!adapter.hasSelection()) {
            activity.getSupportActionBar().setTitle(R.string.title_album);
            activity.getSupportActionBar().setSubtitle(albumTitle);
        } else {
            activity.getSupportActionBar().setTitle(getString(R.string.title_selected, adapter.countSelected()));
            activity.getSupportActionBar().setSubtitle(null);
        }
    }

    /**
     * Casts to MainActivity, so the fragment must be hosted there for the back-arrow animation.
     * Rules: copyLink and save are hidden while selecting, saveToAlbum only for other users'
     * photos, upload and album delete only for isOwnAlbum, and deleteSelected only while
     * selecting. selectAll disappears once the selected count equals the item count.
     */
    private void updateMenuItems () {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) return;

        long userId = Session.getUserId();

        MenuItem item = optionsMenu.findItem(R.id.copyLink);
        if (item != null) item.setVisible(!adapter.hasSelection());

        item = optionsMenu.findItem(R.id.saveToAlbum);
        if (item != null) item.setVisible(!adapter.hasSelection() && ownerId != userId);

        item = optionsMenu.findItem(R.id.save);
        if (item != null) item.setVisible(!adapter.hasSelection());

        item = optionsMenu.findItem(R.id.uploadPhotoFromGallery);
        if (item != null) item.setVisible(!adapter.hasSelection() && isOwnAlbum());

        item = optionsMenu.findItem(R.id.uploadPhotoFromCamera);
        if (item != null) item.setVisible(!adapter.hasSelection() && isOwnAlbum());

        item = optionsMenu.findItem(R.id.delete);
        if (item != null) item.setVisible(!adapter.hasSelection() && isOwnAlbum());

        item = optionsMenu.findItem(R.id.deleteSelected);
        if (item != null) item.setVisible(adapter.hasSelection());

        item = optionsMenu.findItem(R.id.selectAll);
        if (item != null) item.setVisible(adapter.hasSelection() && adapter.countSelected() != adapter.countItems());

        activity.animateBackArrow(adapter.hasSelection());
        updateToolbar();
    }

    /**
     * Always returns true, so every item, including ones not listed, counts as handled here; home
     * leaves selection mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                adapter.clearSelection();
                updateMenuItems();
                break;
            case R.id.delete:
                showDeleteAlbumDialog();
                break;
            case R.id.deleteSelected:
                showDeleteSelectedDialog();
                break;
            case R.id.selectAll:
                adapter.selectAll();
                updateMenuItems();
                break;
            case R.id.save:
                savePhotosToDevice();
                break;
            case R.id.uploadPhotoFromCamera:
                // The returned file must be kept until onActivityResult, which needs it to find
                // the camera image.
                cameraImageFile = AttachmentPicker.openCamera(AlbumFragment.this);
                break;
            case R.id.uploadPhotoFromGallery:
                AttachmentPicker.openImageChooser(AlbumFragment.this, true);
                break;
            case R.id.saveToAlbum:
                showSaveToAlbumDialog();
                break;
            case R.id.copyLink:
                // The link is built from ownerId and albumId, so for albumId 0 it points at the
                // owner's photo list id 0.
                Program.copyToClipboard("album",
                        String.format("http://vk.com/album%d_%d", ownerId, albumId));
                Program.toast(R.string.link_copied);
                break;
        }

        return true;
    }

    /**
     * Only the title, privacy and adapter state are saved; ids and forSelect come back from the
     * arguments in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("albumTitle", albumTitle);
        outState.putString("albumPrivacy", albumPrivacy);

        adapter.saveState(outState);
    }

    /**
     * The four actions here must match those added to the IntentFilter in onActivityCreated, or
     * they are never delivered.
     */
    @Override
    protected void onBroadcastReceived(Intent intent) {
        switch (intent.getAction()) {
            case "polyglot.vk.upload.complete":
                onPhotoUploadComplete(intent);
                break;
            case "polyglot.vk.upload.error":
                onPhotoUploadError(intent);
                break;
            case "polyglot.vk.upload.progress":
                onPhotoUploadProgress(intent);
                break;
            case "polyglot.vk.photo.deleted":
                onPhotoDeleted(intent);
                break;
        }
    }

    /**
     * Works as an exit from selection mode: when selecting, it clears the selection, refreshes the
     * menu and returns true; otherwise it returns false and changes nothing.
     */
    @Override
    public boolean isSelectionMode() {
        if (!adapter.hasSelection()) return false;

        adapter.clearSelection();
        updateMenuItems();
        return true;
    }

    /**
     * Selection requires the session user to be the owner; unlike isOwnAlbum this check ignores
     * albumId, so it also works on the all-photos view.
     */
    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {
        if (forSelect) return;
        if (ownerId != Session.getUserId()) return;

        adapter.toggleSelectionAt(position);
        updateMenuItems();
    }

    /**
     * Attaches the toolbar as the adapter header, builds the grid and registers for broadcasts. It
     * loads from the API only when inst is null, because on restore the items already come from
     * the cache and the adapter state in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle inst) {
        super.onActivityCreated(inst);

        updateToolbar();
        AppCompatActivity activity = (AppCompatActivity)getActivity();

        if (activity != null) {
            headerView = activity.findViewById(R.id.toolbar);
            adapter.attachHeightSync(headerView, null, null);
        }

        final int spanCount = getResources().getInteger(R.integer.album_num_columns);
        GridLayoutManager manager = new GridLayoutManager(activity, spanCount);

        // Type -1 spans the full row, type 0 takes a single cell
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);

                switch (viewType) {
                    case -1:
                        return spanCount;
                    case 0:
                        return 1;
                    default:
                        return -1;
                }
            }
        });

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        new RecyclerScrollController(recyclerView, this);

        // A restored fragment skips the network load and shows cached and restored data until
        // something refreshes it.
        if (inst == null) {
            loadAlbum();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.upload.complete");
        filter.addAction("polyglot.vk.upload.error");
        filter.addAction("polyglot.vk.upload.progress");
        filter.addAction("polyglot.vk.photo.deleted");

        registerBroadcast(filter);
    }

    /**
     * While selecting, a tap goes through onItemLongClick, so the same pick-mode and owner guards
     * apply. In pick mode the tapped item is handed back via Program.cachedAttachment and the
     * screen closes. Otherwise the photo viewer opens.
     */
    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        if (adapter.hasSelection()) {
            onItemLongClick(parent, view, position);
        } else if (forSelect) {
            Program.cachedAttachment = adapter.getItemAt(position);
            goBack();
        } else {
            List<Photo> photos = AttachmentRenderer.filterByType(adapter.getItems(), Photo.class);
            // The adapter position is converted to an index within the filtered photo list,
            // because the adapter also holds non-photo rows.
            int index = photos.indexOf(adapter.getItemAt(position));

            Navigator.openPhotoFeedWithPrivacy(photos, index, albumPrivacy);
        }
    }

    /**
     * A null list means the result did not come from the picker, so it goes to super. Each picked
     * URI starts an "album_photo" upload with a fresh id, and a placeholder is added under that
     * same id so the upload broadcasts can find it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Uri> uris = AttachmentPicker.getPickedUris(requestCode, resultCode, data, cameraImageFile);

        if (uris != null) {
            for (Uri uri : uris) {
                long id = AttachmentPicker.startUploadWithNewId("album_photo", uri, "photo",
                        "owner_id", ownerId, "album_id", albumId);

                UploadItem item = UploadItem.create(uri, id, "photo");
                adapter.addItem(item);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Slides the toolbar header in step with the list scroll.
     */
    @Override
    public void onScrollOffset(int scrolledDy, int offset, boolean animate) {
        RecyclerScrollController.slideHeader(headerView, null, offset, animate);
    }

    /**
     * Order matters. The arguments come first so getCacheKey has both ids, then the adapter is
     * filled from the cache, and finally the saved state overrides the title and privacy and
     * restores the selection and uploads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        ownerId = args.getLong("owner_id");
        albumId = args.getLong("album_id");

        if (albumTitle == null) {
            albumTitle = args.getString("album_title");
        }

        forSelect = args.getBoolean("for_select");

        setHasOptionsMenu(true);
        final int spanCount = getResources().getInteger(R.integer.album_num_columns);
        adapter = new AlbumPhotoAdapter(spanCount);

        // The cached list is copied into a new ArrayList before it is handed to the adapter.
        adapter.setItems(new ArrayList<Attachment>(CacheManager.getFileStorage()
                .readList(getCacheKey(), Photo.class)));

        if (savedInstanceState != null) {
            albumTitle = savedInstanceState.getString("albumTitle");
            albumPrivacy = savedInstanceState.getString("albumPrivacy");
            adapter.restoreState(savedInstanceState);
        }
    }

    /**
     * optionsMenu is assigned before updateMenuItems runs, which needs it. The delete-selected and
     * select-all icons are tinted white.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        optionsMenu = menu;

        inflater.inflate(R.menu.album, menu);
        menu.findItem(R.id.deleteSelected).setIcon(StatusIcons.getTintedIcon(R.drawable.delete, 0xFFFFFFFF));
        menu.findItem(R.id.selectAll).setIcon(StatusIcons.getTintedIcon(R.drawable.select_all, 0xFFFFFFFF));

        updateMenuItems();
    }

    /**
     * Clears the container's padding so the grid fills it; recyclerView is the inherited field
     * that onActivityCreated configures.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            container.setPadding(0, 0, 0, 0);
        }

        View view = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.dataList);

        return view;
    }
}

/*
 * Shows the photos of one album, or all of an owner's photos when the album id is 0, in a grid,
 * and lets the owner select, delete, upload and copy them. onCreate reads the arguments and fills
 * the adapter from the file cache so the grid shows something at once. onActivityCreated wires the
 * grid, asks the server for fresh data only on a first start, and registers for upload and
 * deletion broadcasts. Selection state lives in photoAdapter, and each change to it is followed by
 * updateMenuItems, which also refreshes the title. updateMenuItems reads optionsMenu, which is
 * assigned in onCreateOptionsMenu.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;

import app.adapter.AlbumPhotoAdapter;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import app.attachments.AttachmentViews;
import app.attachments.DownloadHelper;
import app.attachments.MediaPicker;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.vk.model.Album;
import app.vk.model.Photo;
import app.resources.IntentSender;
import app.resources.UploadItem;
import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.SequentialLoader;
import app.ui.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives taps, long presses and scroll offsets from RecyclerScrollHelper; the scroll offsets
 * move the toolbar.
 */
public class AlbumFragment extends BaseListFragment implements
		RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnScrollPositionListener,
		RecyclerScrollHelper.OnItemLongClickListener
{

	/**
	 * Owner and album come from the arguments; an album id of 0 means all of the owner's photos,
	 * and the pair forms the cache key.
	 */
	private long ownerId;
	private long albumId;
	/**
	 * Starts from the arguments, is replaced by the server's album title on load, and is kept
	 * across recreation.
	 */
	private String albumTitle;
	/**
	 * Privacy value of the loaded album, handed to the photo viewer when a photo is opened.
	 */
	private String albumPrivacy;
	/**
	 * When true, a tap hands back the tapped item instead of opening it, and long-press selection
	 * is off.
	 */
	private boolean forSelect;
	/**
	 * Returned by MediaPicker.takePhoto and given back to MediaPicker.getResultUris when the
	 * camera result arrives.
	 */
	private File cameraImageFile;

	private AlbumPhotoAdapter photoAdapter;
	private Menu optionsMenu;
	private RecyclerScrollHelper recyclerHelper;
	private View toolbarView;

	/**
	 * Removes each selected photo from the adapter before any server reply, then runs the delete
	 * requests one after another through SequentialLoader, whose completion runnable shows the
	 * toast. With 45 selected, the loop builds requests of 20, 20 and 5.
	 */
	private void deletePhotos()
	{
		List<ApiRequest> requests = new ArrayList<ApiRequest>();
		List<Long> selectedIds = photoAdapter.getSelectedIds();
		// ids are sent in batches of at most 20 per request
		while (!selectedIds.isEmpty())
		{
			List<Long> ids = new ArrayList<Long>();
			while (ids.size() < 20 && !selectedIds.isEmpty())
			{
				// remove(0) drains selectedIds, which is what ends the outer loop.
				long id = selectedIds.remove(0);
				ids.add(id);
				photoAdapter.removePhoto(id);
			}
			requests.add(Session.photos.deletePhotos(ownerId, ids));
		}
		// Refreshes menu and title now that the photos are gone from the adapter.
		updateMenuItems();
		new SequentialLoader(requests, new Runnable()
		{
			@Override
			public void run()
			{
				Program.showToastResource(R.string.photos_deleted);
			}
		}).run();
	}

	/**
	 * Asks for confirmation, then deletes the whole album on the server.
	 */
	private void showDeleteAlbumDialog()
	{
		FragmentActivity a = getActivity();
		if (a == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder
				.setTitle(R.string.album_deletion)
				.setMessage(R.string.album_deletion_question)
				.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				addRequest(Session.photos.deleteAlbum(ownerId, albumId), new ApiRequest.ApiCallback()
				{
					@Override
					public void onSuccess(ApiResponse response)
					{
						// The reply can arrive after the fragment has left its activity; then
						// nothing is broadcast and no navigation happens.
						if (getActivity() != null)
						{
							// Broadcasts the owner and album id so other screens can drop the
							// album, then leaves this screen.
							IntentSender.send(new Intent("polyglot.vk.album.deleted")
									.putExtra("owner_id", ownerId)
									.putExtra("album_id", albumId));
							goBack();
						}
					}
				});
			}
		});
		builder.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * Confirms before deletePhotos runs on the current selection.
	 */
	private void showDeleteSelectedDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.question_title_delete_photos)
				.setMessage(R.string.question_delete_photos)
				.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				deletePhotos();
			}
		});
		builder.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * Applies a deletion broadcast only when it concerns this owner; missing extras read as 0.
	 */
	private void onPhotoDeleted(Intent intent)
	{
		long oId = intent.getLongExtra("owner_id", 0);
		if (ownerId != oId) return;

		long id = intent.getLongExtra("photo_id", 0);
		photoAdapter.removePhoto(id);
	}

	/**
	 * Downloads every Photo item in the adapter, selected or not, passing albumTitle to
	 * DownloadHelper.
	 */
	private void savePhotosToGallery()
	{
		for (Photo p : AttachmentViews.filterByClass(photoAdapter.getItems(), Photo.class))
		{
			DownloadHelper.downloadPhotoTo(getActivity(), p, albumTitle);
		}
	}

	/**
	 * Confirms before copyPhotosToAlbum runs.
	 */
	private void showCopyToAlbumDialog()
	{
		FragmentActivity a = getActivity();
		if (a == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder
				.setTitle(R.string.photo_copying)
				.setMessage(R.string.photo_copying_question)
				.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.action_save_to_album, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				copyPhotosToAlbum();
			}
		});
		builder.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * Only broadcasts whose task is album_photo, the task set in onActivityResult, are handled;
	 * the id tells the adapter which pending upload finished and the JSON becomes the photo that
	 * completes it. A parse error is printed and the pending upload is left unchanged.
	 */
	private void onPhotoUploaded(Intent intent)
	{
		String task = intent.getStringExtra("task");
		if (!"album_photo".equals(task)) return;

		String json = intent.getStringExtra("json");
		long id = intent.getLongExtra("id", 0L);
		try
		{
			Photo p = new Photo(new JSONObject(json));
			photoAdapter.onUploadComplete(id, p);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Marks the pending upload with this id as failed.
	 */
	private void onPhotoUploadFailed(Intent intent)
	{
		String task = intent.getStringExtra("task");
		if (!"album_photo".equals(task)) return;
		long id = intent.getLongExtra("id", 0L);
		photoAdapter.onUploadError(id);
	}

	/**
	 * Passes the upload percentage for this id to the adapter; missing extras read as 0.
	 */
	private void onPhotoUploadProgress(Intent intent)
	{
		String task = intent.getStringExtra("task");
		if (!"album_photo".equals(task)) return;
		long id = intent.getLongExtra("id", 0L);
		long percent = intent.getLongExtra("percent", 0L);
		photoAdapter.setUploadProgress(id, percent);
	}

	/**
	 * Requests one album's photos, or all of the owner's photos when albumId is 0. On success it
	 * takes title and privacy from the album object if present, replaces the adapter items and
	 * writes the list to the file cache under getCacheKey, which onCreate reads on the next start.
	 */
	private void loadAlbum()
	{
		ApiRequest r;
		if (albumId != 0L)
		{
			r = Session.photos.getAlbumPhotos(ownerId, albumId);
		}
		else
		{
			r = Session.photos.getAllPhotos(ownerId);
		}
		addRequest(r, new ApiRequest.ApiCallback()
		{
			@Override
			public void onSuccess(ApiResponse response) throws JSONException
			{
				JSONObject resp = response.json.getJSONObject("response");

				JSONObject ao = resp.optJSONObject("album");
				if (ao != null)
				{
					Album a = new Album(ao);
					albumTitle = a.title;
					albumPrivacy = a.privacyView;
					setTitle(albumTitle);
				}

				JSONArray arr = resp.optJSONArray("items");
				// Without an items array the shown list and the cache stay as they were.
				if (arr == null) return;

				List<Photo> photoList = new ArrayList<Photo>();
				for (int i = 0; i < arr.length(); i++)
				{
					photoList.add(new Photo(arr.getJSONObject(i)));
				}
				photoAdapter.setItems(photoList);

				CacheManager.getFileCache().putList(getCacheKey(), photoList);
			}
		});
	}

	/**
	 * Collects ids and access keys of all Photo items; inserting each at index 0 reverses the
	 * adapter order but keeps both lists aligned index by index. The batches then run one after
	 * another through SequentialLoader; 23 photos give requests of 10, 10 and 3.
	 */
	private void copyPhotosToAlbum()
	{
		List<Long> photoIds = new ArrayList<Long>();
		List<String> accessKeys = new ArrayList<String>();
		for (Photo p : AttachmentViews.filterByClass(photoAdapter.getItems(), Photo.class))
		{
			photoIds.add(0, p.id);
			accessKeys.add(0, p.accessKey);
		}
		List<ApiRequest> requests = new ArrayList<ApiRequest>();
		long oId = ownerId;
		// photos are copied in batches of at most 10 per request
		while (!photoIds.isEmpty())
		{
			List<Long> ids = new ArrayList<Long>();
			List<String> keys = new ArrayList<String>();
			while (ids.size() < 10 && !photoIds.isEmpty())
			{
				ids.add(photoIds.remove(0));
				// Id and key are removed together so each key stays paired with its photo id.
				keys.add(accessKeys.remove(0));
			}
			requests.add(Session.photos.copyPhotos(oId, ids, keys));
		}
		new SequentialLoader(requests, new Runnable()
		{
			@Override
			public void run()
			{
				Program.showToastResource(R.string.photo_saved_to_album);
			}
		}).run();
	}

	/**
	 * With no selection the bar shows the album heading with albumTitle below it; with a selection
	 * it shows the selected count and no subtitle.
	 */
	private void updateTitle()
	{
		AppCompatActivity a = (AppCompatActivity) getActivity();
		if (a == null) return;
		ThemeUtils.getActionBarDrawable(a);

		if (!photoAdapter.hasSelection())
		{
			((AppCompatActivity) a).getSupportActionBar().setTitle(R.string.title_album);
			((AppCompatActivity) a).getSupportActionBar().setSubtitle(albumTitle);
		}
		else
		{
			((AppCompatActivity) a).getSupportActionBar().setTitle(getString(R.string.title_selected, photoAdapter.selectedCount()));
			((AppCompatActivity) a).getSupportActionBar().setSubtitle(null);
		}
	}

	/**
	 * Link, save and copy actions show only with no selection, copy only for another owner's
	 * photos, upload and album deletion only when canEditAlbum holds. Delete-selected needs a
	 * selection, and select-all shows only while some items are still unselected. The drawer
	 * indicator and title follow the same selection state.
	 */
	private void updateMenuItems()
	{
		MainActivity a = (MainActivity) getActivity();
		if (a == null) return;

		long userId = Session.getUserId();

		MenuItem i = optionsMenu.findItem(R.id.copyLink);
		if (i != null) i.setVisible(!photoAdapter.hasSelection());
		i = optionsMenu.findItem(R.id.saveToAlbum);
		if (i != null) i.setVisible(!photoAdapter.hasSelection() && ownerId != userId);
		i = optionsMenu.findItem(R.id.save);
		if (i != null) i.setVisible(!photoAdapter.hasSelection());
		i = optionsMenu.findItem(R.id.uploadPhotoFromGallery);
		if (i != null) i.setVisible(!photoAdapter.hasSelection() && canEditAlbum());
		i = optionsMenu.findItem(R.id.uploadPhotoFromCamera);
		if (i != null) i.setVisible(!photoAdapter.hasSelection() && canEditAlbum());
		i = optionsMenu.findItem(R.id.delete);
		if (i != null) i.setVisible(!photoAdapter.hasSelection() && canEditAlbum());
		i = optionsMenu.findItem(R.id.deleteSelected);
		if (i != null) i.setVisible(photoAdapter.hasSelection());
		i = optionsMenu.findItem(R.id.selectAll);
		if (i != null) i.setVisible(photoAdapter.hasSelection() && photoAdapter.selectedCount() != photoAdapter.itemCount());

		a.animateDrawerIndicator(photoAdapter.hasSelection());
		updateTitle();
	}

	/**
	 * True only for a real album, with a positive id, owned by the signed-in user; the all-photos
	 * view is never editable.
	 */
	private boolean canEditAlbum()
	{
		if (albumId <= 0L) return false;
		long userId = Session.getUserId();
		return ownerId == userId;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		updateTitle();

		AppCompatActivity a = (AppCompatActivity) getActivity();
		if (a != null)
		{
			toolbarView = a.findViewById(R.id.toolbar);
			photoAdapter.adjustListPadding(toolbarView, null, null);
		}

		// Column count comes from resources, the same value the adapter was built with in
		// onCreate.
		int columns = getResources().getInteger(R.integer.album_num_columns);
		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int position)
			{
				// View type 0, a photo, takes one column; view type -1 takes the full row.
				switch (photoAdapter.getItemViewType(position))
				{
					case 0:
						return 1;
					case -1:
						return columns;
				}
				return -1;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(photoAdapter);

		recyclerHelper = new RecyclerScrollHelper(recyclerView, this);

		// After recreation the adapter already holds the restored state, so the server is asked
		// only on a first start.
		if (savedInstanceState == null)
		{
			loadAlbum();
		}

		// Upload progress, completion, failure and photo deletion broadcasts all reach
		// onIntentReceived.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("polyglot.vk.upload.complete");
		intentFilter.addAction("polyglot.vk.upload.error");
		intentFilter.addAction("polyglot.vk.upload.progress");
		intentFilter.addAction("polyglot.vk.photo.deleted");
		registerReceiver(intentFilter);
	}

	/**
	 * Turns picker or camera results into UploadItems tagged album_photo with this owner and album
	 * id; the adapter shows each as a pending upload that later broadcasts update by id. Results
	 * that MediaPicker does not recognise go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		List<Uri> uriList = MediaPicker.getResultUris(requestCode, resultCode, data, cameraImageFile);
		if (uriList != null)
		{
			for (Uri uri : uriList)
			{
				UploadItem ui = UploadItem.create(uri, MediaPicker.createUploadParams(
						"album_photo", uri, "photo", "owner_id", ownerId, "album_id", albumId),
						"photo");
				photoAdapter.addUpload(ui);
			}
		}
		else super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the arguments, builds the adapter with the configured column count and fills it from
	 * the file cache so the grid is not empty while loadAlbum waits.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		ownerId = args.getLong("owner_id");
		albumId = args.getLong("album_id");
		if (albumTitle == null) albumTitle = args.getString("album_title");
		forSelect = args.getBoolean("for_select");

		setHasOptionsMenu(true);

		int columns = getResources().getInteger(R.integer.album_num_columns);
		photoAdapter = new AlbumPhotoAdapter(columns);
		photoAdapter.setItems(new ArrayList<Photo>(CacheManager.getFileCache().getList(getCacheKey(), Photo.class)));
		// After recreation the saved title, privacy and adapter state take precedence over the
		// arguments and the cache.
		if (savedInstanceState != null)
		{
			albumTitle = savedInstanceState.getString("albumTitle");
			albumPrivacy = savedInstanceState.getString("albumPrivacy");
			photoAdapter.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Kept so updateMenuItems can show and hide items later.
		optionsMenu = menu;
		inflater.inflate(R.menu.album, menu);
		// The selection actions get white icons.
		menu.findItem(R.id.deleteSelected).setIcon(DrawableCache.getTintedDrawable(R.drawable.ic_action_discard, Color.WHITE));
		menu.findItem(R.id.selectAll).setIcon(DrawableCache.getTintedDrawable(R.drawable.ic_action_select_all, Color.WHITE));
		updateMenuItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (container != null) container.setPadding(0, 0, 0, 0);
		View v = inflater.inflate(R.layout.fragment_album, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.save:
				savePhotosToGallery();
				break;
			case R.id.saveToAlbum:
				showCopyToAlbumDialog();
				break;
			case R.id.uploadPhotoFromCamera:
				// The camera target is kept so onActivityResult can locate the taken image.
				cameraImageFile = MediaPicker.takePhoto(this);
				break;
			case R.id.uploadPhotoFromGallery:
				MediaPicker.pickFromGallery(this, true);
				break;
			case R.id.copyLink:
				// The link is built from owner and album id and copied to the clipboard.
				String url = String.format("https://vk.com/album%d_%d", ownerId, albumId);
				Program.copyToClipboard("album", url);
				Program.showToastResource(R.string.link_copied);
				break;
			case R.id.delete:
				showDeleteAlbumDialog();
				break;
			case R.id.deleteSelected:
				showDeleteSelectedDialog();
				break;
			case R.id.selectAll:
				photoAdapter.selectAll();
				updateMenuItems();
				break;
			// While selecting, the home button clears the selection instead of navigating.
			case android.R.id.home:
				photoAdapter.clearSelection();
				updateMenuItems();
				break;
		}
		// Every item, listed or not, is reported as handled.
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("albumTitle", albumTitle);
		outState.putString("albumPrivacy", albumPrivacy);
		// The adapter writes its own state, which onCreate restores through restoreState.
		photoAdapter.saveState(outState);
	}

	@Override
	public void onItemLongClick(RecyclerView parent, View view, int position)
	{
		// Selection is off in pick mode and for photos that are not the signed-in user's.
		if (forSelect) return;
		if (ownerId != Session.getUserId()) return;
		photoAdapter.toggleSelection(position);
		updateMenuItems();
	}

	@Override
	protected void onIntentReceived(Intent intent)
	{
		// Routes the broadcasts registered in onActivityCreated to their handlers.
		switch (intent.getAction())
		{
			case "polyglot.vk.upload.complete":
				onPhotoUploaded(intent);
				break;
			case "polyglot.vk.upload.error":
				onPhotoUploadFailed(intent);
				break;
			case "polyglot.vk.upload.progress":
				onPhotoUploadProgress(intent);
				break;
			case "polyglot.vk.photo.deleted":
				onPhotoDeleted(intent);
				break;
		}
	}

	@Override
	public boolean isFabShown()
	{
		// With a selection, clears it, refreshes the menu and returns true; otherwise changes
		// nothing and returns false.
		if (photoAdapter.hasSelection())
		{
			photoAdapter.clearSelection();
			updateMenuItems();
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position)
	{
		if (photoAdapter.hasSelection())
		{
			// While selecting, a tap toggles the item just as a long press does.
			onItemLongClick(parent, view, position);
		}
		else if (forSelect)
		{
			// In pick mode the tapped item is stored in Program.vkApi and the screen closes.
			Program.vkApi = photoAdapter.getItem(position);
			goBack();
		}
		else
		{
			// Opens the viewer over all Photo items; the adapter converts the grid position into
			// the index among photos.
			Navigator.openPhotoFeed(AttachmentViews.filterByClass(photoAdapter.getItems(), Photo.class), photoAdapter
							.getPhotoPosition(position),
					albumPrivacy);
		}
	}

	private String getCacheKey()
	{
		// Shared by the write in loadAlbum and the read in onCreate; owner 5 and album 7 give
		// album5_7.
		return "album" + ownerId + "_" + albumId;
	}

	@Override
	public void onScrolled(int dx, int dy, boolean reverse)
	{
		// Moves the toolbar with the grid's vertical scroll.
		RecyclerScrollHelper.translateHeader(toolbarView, null, dy, reverse);
	}
}

/*
 * Shows the user's favorite photos in a grid, first from a per-user file cache, then from server
 * pages of 50 that replace or extend the adapter's items. Scrolling moves the toolbar and tabs and
 * asks for more pages, and a tap opens a photo feed over the loaded photos. The loading and
 * nothingToLoad flags allow only one pending request and none after the end. Only nothingToLoad
 * survives a restore; the items come back from the cache.
 */
package app.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.AlbumPhotoAdapter;
import app.attachments.AttachmentViews;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.ui.DataAge;
import app.ui.Navigator;
import app.vk.model.Photo;
import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;

public class FavePhotosFragment extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener,
		RecyclerScrollHelper.OnScrollPositionListener,
		RecyclerScrollHelper.OnLoadMoreListener
{
	private View toolbar, tabs;
	private AlbumPhotoAdapter adapter;
	private RecyclerScrollHelper scrollHelper;

	private boolean loading = false;
	private boolean nothingToLoad = false;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Resources res = c0();
		// The same column count goes to the adapter and the layout manager, so both lay out the
		// grid alike.
		int numColumns = res.getInteger(R.integer.album_num_columns);

		adapter = new AlbumPhotoAdapter(numColumns);

		List<Photo> items = CacheManager.getFileCache().load(getCacheKey(), Photo.class);
		// The adapter gets a copy of the cached list.
		adapter.setItems(new ArrayList<>(items));

		super.onActivityCreated(savedInstanceState);
		AppCompatActivity host = (AppCompatActivity) B();
		if (host != null) {
			toolbar = host.findViewById(R.id.toolbar);
			tabs = host.findViewById(R.id.tabs);
			adapter.adjustListPadding(toolbar, tabs, null);
			((SlidingTabLayout)tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
		}
		GridLayoutManager lm = new GridLayoutManager(host, numColumns);
		// Items of span type 0 take one cell and type -1 takes a whole row: with 3 columns a -1
		// item spans all 3.
		lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				int viewType = adapter.getSpanType(position);
				switch (viewType) {
					case 0:
						return 1;
					case -1:
						return numColumns;
				}
				return -1;
			}
		});
		recyclerView.setLayoutManager(lm);

		recyclerView.setAdapter(adapter);
		scrollHelper = new RecyclerScrollHelper(recyclerView, this);
		// A fresh start fetches the first page; a restore only reads the end flag and relies on
		// the cached items.
		if (savedInstanceState == null) {
			loadPhotos(DataAge.NewData);
		} else {
			nothingToLoad = savedInstanceState.getBoolean("nothingToLoad", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			container.setPadding(0, 0, 0, 0);
		}
		View v = inflater.inflate(R.layout.fragment_album, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("nothingToLoad", nothingToLoad);
	}

	@Override
	public void onLoadMore() {
		if (loading || nothingToLoad) {
			return;
		}
		loadPhotos(DataAge.OldData);
	}

	private String getCacheKey() {
		return "favePhoto" + Session.userId();
	}

	@Override
	public void onItemClick(RecyclerView parent, View itemView, int position) {
		// The adapter position is mapped to a data position, and the feed gets only the Photo
		// entries of the adapter's items.
		Navigator.openPhotoFeedAt(AttachmentViews.filterByClass(adapter.getItems(), Photo.class), adapter.toDataPosition(position));
	}

	@Override
	public void onScrolled(int dx, int dy, boolean scrolled) {
		RecyclerScrollHelper.translateHeader(toolbar, tabs, dy, scrolled);
	}

	private void loadPhotos(final DataAge dataAge) {
		if (loading || nothingToLoad) {
			return;
		}
		loading = true;
		int offset = 0;
		if (dataAge == DataAge.NewData) {
			offset = 0;
		} else {
			// Older pages start after the items the adapter already holds: with 50 photos the
			// request asks for offset 50.
			offset = adapter.itemCount();
		}

		ApiRequest apiRequest = Session.faves.getFavePhotos(offset, 50);
		addRequest(apiRequest, new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONObject jsonReponse = response.json.getJSONObject("response");
					JSONArray jPhotos = jsonReponse.getJSONArray("items");
					if (jPhotos != null) {
						// A refresh clears the end flag before the new page is checked.
						if (dataAge == DataAge.NewData) {
							nothingToLoad = false;
						}

						List<Photo> newItems = new ArrayList<>();
						for (int i = 0; i < jPhotos.length(); i++) {
							Photo photo = new Photo(jPhotos.getJSONObject(i));
							newItems.add(photo);
						}

						// An empty page means everything has been loaded
						int loadedTotal = (dataAge == DataAge.NewData ? 0 : adapter.itemCount()) + newItems.size();
						if (newItems.isEmpty() || loadedTotal >= jsonReponse.optInt("count", Integer.MAX_VALUE)) {
							nothingToLoad = true;
						}

						if (dataAge == DataAge.NewData) {
							adapter.setItems(newItems);
						} else {
							adapter.addItems(newItems);
						}

						// The adapter's items are saved, so appended pages are cached too.
						CacheManager.getFileCache().save(getCacheKey(), adapter.getItems());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Clearing the flag in finally lets a later scroll retry after a parse
					// failure.
					loading = false;
				}
			}

			@Override
			public void onError(ApiError error) {
				super.onError(error);
				// The flag is cleared on failure too, so the next scroll to the end can request
				// the page again.
				loading = false;
			}
		});
	}

}

/*
 * Shows the user's saved favourite links in a list that loads pages of 50 from the server and
 * keeps a per-user file cache of what it has shown. Tapping a row opens its URL, and a long press
 * starts a multi-select mode that changes the action bar title and menu. In that mode the menu can
 * select all rows or delete the selected ones. Deletion removes the rows and rewrites the cache at
 * once, then sends the removals in the background. If that fails, the list is reloaded from the
 * server.
 */
package com.qualadex.vkontakte.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.adapter.LinkAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.model.LinkAttachment;
import com.qualadex.vkontakte.attachment.LinkHandler;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.DataFreshness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaveLinksFragment extends BaseListFragment implements 
		RecyclerScrollController.ItemClickListener, RecyclerScrollController.ItemLongClickListener,
		RecyclerScrollController.ScrollOffsetListener, RecyclerScrollController.LoadMoreListener {
	/**
	 * Current favourites; replaced by the cached list on start and by the first page on a fresh
	 * load.
	 */
	private List<LinkAttachment> faves = new ArrayList<>();
	private LinkAdapter faveAdapter;
	private boolean loading = false;
	private boolean noMoreData = false;
	private Menu menu;
	private View toolbarView;
	private View tabsView;
	/**
	 * Link ids of the selected rows; the list is non-empty exactly while selection mode is on.
	 */
	private List<String> selectedIds = new ArrayList<String>();

	/**
	 * Cache key is per user, so different accounts never read each other's cached list.
	 */
	private String getFaveKey() {
		return "faveLink" + Session.getUserId();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu id 2 asks to delete the selection and id 6 selects every loaded row; home leaves
		// selection mode.
		switch (item.getItemId()) {
		case android.R.id.home:
			selectedIds.clear();
			updateActionBar();
			break;
		case 2:
			showDeleteDialog();
			break;
		case 6:
			selectedIds.clear();
			for (LinkAttachment fave : faves) {
				selectedIds.add(fave.linkId);
			}
			updateActionBar();
			faveAdapter.notifyDataSetChanged();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("nothingToLoad", noMoreData);
        bundle.putStringArrayList("selected", (ArrayList<String>) selectedIds);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * When rows are selected, clears them and returns true to report that selection mode was
	 * ended; with none selected it returns false and changes nothing.
	 */
	@Override
	public boolean isSelectionMode() {
		if (selectedIds.isEmpty()) {
			return false;
		} else {
			faveAdapter.notifyDataSetChanged();
			selectedIds.clear();
			updateActionBar();
			return true;
		}
	}

	@Override
	public void onItemLongClick(RecyclerView parent, View view, int position) {
		// Toggles this row's id in the selection, so a second long press on the same row deselects
		// it.
		String key = faveAdapter.getItem(position).linkId;
		if (selectedIds.contains(key)) {
			selectedIds.remove(key);
		} else {
			selectedIds.add(key);
		}
		faveAdapter.notifyItemChanged(position + 1);
		updateActionBar();
		// Resets both header views to their unshifted position, so the action bar with the
		// selection title is fully visible.
		if (toolbarView != null)
			toolbarView.setTranslationY(0);
		if (tabsView != null)
			tabsView.setTranslationY(0);
	}

	/**
	 * Removes only the first entry whose linkId matches and returns true; returns false on a null
	 * list or no match.
	 */
	public static boolean removeFave(List<LinkAttachment> list, String id) {
		if (list == null)
			return false;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).linkId.equals(id)) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.fave_title_delete);
		builder.setMessage(R.string.fave_delete_links);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The task is built before the selection is cleared because its
						// constructor copies the ids it will send.
						AsyncTask<Void, Void, Void> task = new DeleteLinksTask(selectedIds);
						for (String remId : selectedIds) {
							removeFave(faves, remId);
						}
						// The cache is rewritten before the server call, so a reopened screen
						// shows the shortened list even while the removal is still in flight.
						CacheManager.getFileStorage().writeList(getFaveKey(), faves);
						selectedIds.clear();
						faveAdapter.setItems(faves);
						updateActionBar();
						task.execute();
					}
				});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Sends the removals in batches of up to 20 ids, e.g. 45 ids become calls of 20, 20 and 5,
	 * with a 500 ms pause after each call.
	 */
	class DeleteLinksTask extends AsyncTask<Void, Void, Void> {
		private List<String> pendingIds;
		private boolean failed = false;

		DeleteLinksTask(List<String> ids) {
			pendingIds = new ArrayList<String>(ids);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				while (!pendingIds.isEmpty()) {
					List<String> deleteList = new ArrayList<String>();
					while (deleteList.size() < 20
							&& !pendingIds.isEmpty()) {
						deleteList.add(pendingIds.remove(0));
					}
					Session.faveMethods.removeLinks(deleteList).executeSync();
					Thread.sleep(500);
				}
			} catch (Exception e) {
				// Any failure ends the loop, so the remaining batches are not sent; onPostExecute
				// then reloads the list from the server instead of showing the toast.
				failed = true;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (failed) {
				// Clears the end-of-list flag so the guard in loadFaves lets the reload through.
				noMoreData = false;
				loadFaves(DataFreshness.NewData);
				return;
			}
			Program.toast(R.string.fave_links_are_deleted);
		}
	}

	@Override
	public void onLoadMore() {
		loadFaves(DataFreshness.OldData);
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		// In selection mode a plain tap toggles the row like a long press instead of opening the
		// link.
		if (selectedIds.isEmpty()) {
			LinkHandler.openLink(faveAdapter.getItem(position).url);
		} else {
			onItemLongClick(parent, view, position);
		}
	}

	/**
	 * Does nothing while a request is running or after the server reported the end. NewData
	 * fetches from offset 0 and replaces the list; OldData asks from the adapter's current item
	 * count and appends.
	 */
	private void loadFaves(DataFreshness freshness) {
		if (!loading && !noMoreData) {
			loading = true;
			int offset = freshness == DataFreshness.NewData ? 0 : faveAdapter.countItems();
			sendRequest(Session.faveMethods.getLinks(offset, 50), new ApiCallback() {
				@Override
				public void onSuccess(ApiResponse response) {
					try {
						JSONObject jsonResponse = response.json.getJSONObject("response");
						JSONArray jsonArr = jsonResponse.optJSONArray("items");
						// A response without an items array ends here without changing the list;
						// the finally block still clears the loading flag.
						if (jsonArr == null)
							return;
						List<LinkAttachment> linkList = new ArrayList<LinkAttachment>(jsonArr.length());
						for (int i = 0; i < jsonArr.length(); ++i) {
							linkList.add(new LinkAttachment(jsonArr.getJSONObject(i)));
						}
						if (freshness == DataFreshness.NewData) {
							faves = linkList;
							faveAdapter.setItems(faves);
							noMoreData = false;
						} else {
							faveAdapter.addItems(linkList);
						}
						// The end is reached once the server's total count is not above the local
						// size, e.g. a count of 50 with 50 local items stops further paging.
						if (jsonResponse.optInt("count") <= faves.size()) {
							noMoreData = true;
						}
						CacheManager.getFileStorage().writeList(getFaveKey(), faveAdapter.getItems());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						loading = false;
					}
				}
				@Override
				public void onError(ApiError error) {
					// Clears the flag before the default error handling so a later scroll or
					// refresh can retry.
					loading = false;
					super.onError(error);
				}
			});
		}
	}

	@Override
	public void onScrollOffset(int totalOffset, int dy, boolean trackingFingerUp) {
		if (toolbarView != null) {
			RecyclerScrollController.slideHeader(toolbarView, tabsView, dy, trackingFingerUp);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		updateActionBar();
	}

	/**
	 * Does nothing until the menu exists and the fragment has an activity. Delete shows whenever
	 * something is selected; select-all shows only when some but not all rows are selected.
	 */
	private void updateActionBar() {
		if (menu == null)
			return;
		MainActivity activity = (MainActivity)getActivity();
		if (activity == null)
			return;
		MenuItem item = menu.findItem(2);
		if (item != null) {
			item.setVisible(!selectedIds.isEmpty());
		}
		item = menu.findItem(6);
		if (item != null) {
			item.setVisible(!selectedIds.isEmpty() && selectedIds.size() != faves.size());
		}
		activity.animateBackArrow(!selectedIds.isEmpty());
		if (selectedIds.isEmpty()) {
			activity.getSupportActionBar().setTitle(R.string.nav_menu_fave);
			activity.getSupportActionBar().setSubtitle(null);
		} else {
			// The title shows the number of selected rows in place of the section name.
			String title = getString(R.string.title_selected, selectedIds.size());
			activity.getSupportActionBar().setTitle(title);
			activity.getSupportActionBar().setSubtitle(null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container != null) {
			container.setPadding(0, 0, 0, 0);
		}
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The restored selection replaces the field before it is handed to the adapter, so the
		// adapter receives the restored list.
		if (savedInstanceState != null) {
			selectedIds = savedInstanceState.getStringArrayList("selected");
			noMoreData = savedInstanceState.getBoolean("nothingToLoad");
		}
		faveAdapter = new LinkAdapter();
		faveAdapter.setSelectedKeys(selectedIds);
		// The cached list is shown at once, before any network reply.
		faves = CacheManager.getFileStorage().readList(getFaveKey(), LinkAttachment.class);
		faveAdapter.setItems(faves);

		super.onActivityCreated(savedInstanceState);
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		if (activity != null) {
			toolbarView = activity.findViewById(R.id.toolbar);
			tabsView = activity.findViewById(R.id.tabs);
			faveAdapter.attachHeightSync(toolbarView, tabsView, null);
			((SlidingTabLayout)tabsView).setViewTranslationYtoZeroIfScroll(tabsView, toolbarView);
		}
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
		recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
		recyclerView.setAdapter(faveAdapter);
		new RecyclerScrollController(recyclerView, this);
		// A fresh network load starts only on first creation; after a restore the cached list and
		// saved end flag are used.
		if (savedInstanceState == null) {
			loadFaves(DataFreshness.NewData);
		}
	}
}

/*
 * Shows the user's favorite links in a vertical list, first from a per-user file cache and then
 * from server pages of 50, and lets the user select links and delete them. The selection lives in
 * selectedIds, which is also handed to the adapter, and every change to it is followed by
 * updateActionBar so the menu and title stay in step. All fetching goes through loadLinks, gated
 * by the loading and nothingToLoad flags: a fresh load replaces the list and a scroll to the end
 * appends older links. Deletion updates the list and cache at once, then sends the server removals
 * from a background task.
 */
package app.fragments;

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
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapter.LinkListAdapter;
import app.attachments.LinkParser;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.ui.DataAge;
import app.vk.model.Link;
import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import decoration.SpacingDecoration;

public class FaveLinksFragment extends BaseListFragment implements RecyclerScrollHelper.OnItemClickListener,
		RecyclerScrollHelper.OnItemLongClickListener,
		RecyclerScrollHelper.OnScrollPositionListener,
		RecyclerScrollHelper.OnLoadMoreListener
{
	private View toolbar, tabs;
	private Menu menu;
	private LinkListAdapter adapter;
	private RecyclerScrollHelper scrollHelper;

	private List<Link> links = new ArrayList<>();
	private boolean loading = false;
	private boolean nothingToLoad = false;
	private List<String> selectedIds = new ArrayList<>();

	/**
	 * Removes only the first link whose id2 equals id and returns true; a null list or no match
	 * returns false. Returning right after remove means the loop never reads past the shortened
	 * list.
	 */
	public static boolean removeLink(List<Link> links, String id) {
		if (links == null) {
			return false;
		}
		for (int i = 0, size = links.size(); i < size; i++) {
			if (links.get(i).id2.equals(id)) {
				links.remove(i);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The selection and end-of-data flag come back from the keys written in
		// onSaveInstanceState, and they are set before the adapter is built so it gets the
		// restored selection.
		if (savedInstanceState != null) {
			selectedIds = savedInstanceState.getStringArrayList("selected");
			nothingToLoad = savedInstanceState.getBoolean("nothingToLoad");
		}

		adapter = new LinkListAdapter();
		adapter.setSelectedKeys(selectedIds);

		// Cached links are shown at once; a successful fresh load later replaces them.
		links = CacheManager.getFileCache().load(getCacheKey(), Link.class);

		adapter.setLinks(links);
		super.onActivityCreated(savedInstanceState);
		AppCompatActivity host = (AppCompatActivity) B();
		if (host != null) {
			toolbar = host.findViewById(R.id.toolbar);
			tabs = host.findViewById(R.id.tabs);
			adapter.attachListPadding(toolbar, tabs, null);
			((SlidingTabLayout)tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
		}

		recyclerView.h(new SpacingDecoration(B(), 1));
		LinearLayoutManager lm = new LinearLayoutManager(Program.getAppContext());
		recyclerView.setLayoutManager(lm);
		recyclerView.setAdapter(adapter);
		scrollHelper = new RecyclerScrollHelper(recyclerView, this);
		// Only a fresh start fetches the first page; after a restore the cached list is kept and
		// no request is made here.
		if (savedInstanceState == null) {
			loadLinks(DataAge.NewData);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		R1(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		updateActionBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container padding is zeroed; the list's own padding for toolbar and tabs is set
		// through the adapter in onActivityCreated.
		if (container != null) {
			container.setPadding(0, 0, 0, 0);
		}
		View view = inflater.inflate(R.layout.fragment_list, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.dataList);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu item ids: 2 deletes the selection, 6 selects all links
		switch (item.getItemId()) {
			case android.R.id.home:
				selectedIds.clear();
				updateActionBar();
				break;
			// Select all rebuilds the selection from every link's id2, clearing it first so no id
			// appears twice.
			case 6:
				selectedIds.clear();
				for (Link link: links) {
					selectedIds.add(link.id2);
				}
				updateActionBar();
				adapter.refresh();
				break;
			case 2:
				confirmDelete();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("nothingToLoad", nothingToLoad);
		// The cast holds because selectedIds is always created as an ArrayList or restored from
		// getStringArrayList.
		outState.putStringArrayList("selected", (ArrayList<String>) selectedIds);
	}

	@Override
	public void onItemLongClick(RecyclerView parent, View view, int position) {
		// Toggles this link's id in the selection, then resets the toolbar and tabs translation so
		// the selection title is in view even if the header had scrolled away.
		String id = adapter.getLink(position).id2;
		if (selectedIds.contains(id)) {
			selectedIds.remove(id);
		} else {
			selectedIds.add(id);
		}
		adapter.refreshItem(position + 1);
		updateActionBar();
		if (toolbar != null) {
			toolbar.setTranslationY(0);
		}
		if (tabs != null) {
			tabs.setTranslationY(0);
		}
	}

	// Clears the current selection; returns true if there was one to clear
	@Override
	public boolean isFabShown() {
		if (selectedIds.isEmpty()) {
			return false;
		}
		else {
			adapter.refresh();
			selectedIds.clear();
			updateActionBar();
			return true;
		}
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		// While anything is selected, a tap toggles selection like a long press instead of opening
		// the link's url.
		if (selectedIds.isEmpty()) {
			Link item = adapter.getLink(position);
			LinkParser.handleLink(item.url);
		} else {
			onItemLongClick(parent, view, position);
		}
	}

	@Override
	public void onScrolled(int dx, int dy, boolean scrolled) {
		if (toolbar == null) {
			return;
		}
		RecyclerScrollHelper.translateHeader(toolbar, tabs, dy, scrolled);
	}

	private String getCacheKey() {
		return "faveLink" + Session.userId();
	}

	@Override
	public void onLoadMore() {
		loadLinks(DataAge.OldData);
	}

	private void updateActionBar() {
		if (menu == null) return;
		MainActivity activity = (MainActivity) B();
		if (activity == null) {
			return;
		}
		MenuItem mnu = menu.findItem(2);
		if (mnu != null) {
			mnu.setVisible(!selectedIds.isEmpty());
		}
		mnu = menu.findItem(6);
		if (mnu != null) {
			// Select all shows only while some but not all links are selected: with 3 of 5
			// selected it is visible, with 5 of 5 it is hidden.
			mnu.setVisible(!selectedIds.isEmpty() && selectedIds.size() != links.size());
		}
		activity.animateDrawerIndicator(!selectedIds.isEmpty());
		if (selectedIds.isEmpty()) {
			activity.I().A(R.string.nav_menu_fave);
			activity.I().z(null);
		} else {
			activity.I().B(j0(R.string.title_selected, selectedIds.size()));
			activity.I().z(null);
		}
	}

	private void confirmDelete() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(B());
		dialog.q(R.string.fave_title_delete).i(R.string.fave_delete_links).f(android.R.drawable.ic_dialog_alert);
		dialog.n(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The task copies selectedIds when built, which must happen before
				// selectedIds.clear() below or it would get an empty list.
				DeleteLinksTask deleteTask = new DeleteLinksTask(selectedIds);

				for (String id: selectedIds) {
					removeLink(links, id);
				}
				// The list and cache change before the server has answered, so the links vanish
				// from the screen at once.
				CacheManager.getFileCache().save(getCacheKey(), links);
				selectedIds.clear();
				adapter.setLinks(links);
				updateActionBar();

				deleteTask.execute();
			}
		});
		dialog.k(R.string.no, null).t();
	}

	private void loadLinks(final DataAge dataAge) {
		// Only one request runs at a time, and none is sent once the server has shown there is
		// nothing more.
		if (loading || nothingToLoad) {
			return;
		}
		loading = true;
		int offset = 0;
		if (dataAge == DataAge.NewData){
			offset = 0;
		} else {
			// Older pages start where the adapter's content ends: with 50 links shown the request
			// asks for offset 50, count 50.
			offset = adapter.contentCount();
		}

		ApiRequest apiRequest = Session.faves.getFaves(offset, 50);
		addRequest(apiRequest, new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONObject jsonLinks = response.json.getJSONObject("response");
					JSONArray jsonArray = jsonLinks.optJSONArray("items");
					if (jsonArray != null) {
						List<Link> newLinks = new ArrayList<>(jsonArray.length());
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonItem = jsonArray.getJSONObject(i);
							// Each item wraps its data in a "link" object; if one is missing,
							// getJSONObject throws and the whole page is dropped by the catch
							// below.
							jsonItem = jsonItem.getJSONObject("link");
							Link link = new Link(jsonItem);
							newLinks.add(link);
						}

						if (dataAge == DataAge.NewData) {
							links = newLinks;
							adapter.setLinks(links);
							nothingToLoad = false;
						} else {
							adapter.appendLinks(newLinks);
						}

						// Loading stops once links holds at least the server's count; a missing
						// count reads as 0 and also stops it.
						int total = jsonLinks.optInt("count");
						if (total <= links.size()) {
							nothingToLoad = true;
						}

						// The adapter's list is saved, so appended pages are cached too.
						CacheManager.getFileCache().save(getCacheKey(), adapter.getLinks());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Clearing the flag in finally lets a later scroll retry even after a parse
					// failure.
					loading = false;
				}
			}

			@Override
			public void onError(ApiError error) {
				// The flag is cleared on failure as well, or every later loadLinks call would
				// return early.
				loading = false;
				super.onError(error);
			}
		});
	}

	/**
	 * Sends the server removals off the main thread; ids is its own copy and is consumed from the
	 * front.
	 */
	class DeleteLinksTask extends AsyncTask<Void, Void, Void> {
		private List<String> ids;
		private boolean failed = false;

		DeleteLinksTask(List<String> selectedIds) {
			ids = new ArrayList<>(selectedIds);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Removes in batches of 20, pausing between requests
				while (!ids.isEmpty()) {
					List<String> ids2 = new ArrayList<>();
					// 45 ids give batches of 20, 20 and 5: three requests, each followed by a 500
					// ms pause.
					while (ids2.size() < 20 && !ids.isEmpty()) {
						ids2.add(ids.remove(0));
					}

					ApiRequest apiRequest = Session.faves.removeLinks(ids2);
					apiRequest.execute();
					Thread.sleep(500);
				}
			} catch (Exception e) {
				// Any failure stops the remaining batches, and onPostExecute reloads the list from
				// the server instead of showing the toast.
				failed = true;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			if (failed) {
				nothingToLoad = false;
				loadLinks(DataAge.NewData);
				return;
			}
			Program.showToastResource(R.string.fave_links_are_deleted);
		}
	}
}

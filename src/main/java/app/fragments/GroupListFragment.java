/*
 * Shows a user's communities or events as a sectioned list, with local and global search,
 * multi-select leaving of groups, and modes for picking a group to repost into or to hand back to
 * the caller. onCreate builds the sections from the file cache, onActivityCreated wires the
 * RecyclerView and starts a network load, and API callbacks refill the adapter through
 * distributeItems or the search-section setters. The flags searching, loading and queryString are
 * shared by the search view listeners, the debounced searchRunnable and the load callbacks, and
 * decide how many sections exist and what each holds. Menu, title and bottom bar are re-derived
 * from the adapter's selection state by updateMenu after every selection change.
 */
package app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import app.adapter.GroupListAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.decoration.SpacingDecoration;
import app.posts.PostCache;
import app.resources.Settings2;
import app.ui.DataAge;
import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.SequentialLoader;
import app.ui.ThemeUtils;
import app.ui.ViewVisibility;
import app.vk.model.ApiObject;
import app.vk.model.Group2;
import app.vk.model.User;

public class GroupListFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnScrollPositionListener, RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnItemLongClickListener {
	/**
	 * True while the search view is expanded (query non-null); then section 0 holds filtered own
	 * groups and section 1 global search results.
	 */
	private boolean searching = false;
	/**
	 * Guards loadSearchResults against overlapping requests; cleared in both the success finally
	 * block and onError.
	 */
	private boolean loading = false;

	/**
	 * Null means search is off; an empty string means search is open but nothing is typed, which
	 * filters nothing and sends no request.
	 */
	private String queryString;

	private long userId;
	private String type;
	/**
	 * Only the signed-in user's own list allows selection, deletion and the invitation dialog.
	 */
	private boolean isOwnGroups;
	private long ownerId;
	private long postId;
	private boolean wallAds;
	/**
	 * forRepost turns a tap into a repost of the post ownerId/postId into the tapped group;
	 * forSelect stores the tapped group in Program.vkStorage and closes.
	 */
	private boolean forRepost, forSelect;

	private SwipeRefreshLayout refreshLayout;
	private GroupListAdapter listAdapter;
	private SearchView searchView;
	private RecyclerScrollHelper scrollHelper;
	private Menu menu;

	private View toolbarView;
	private View tabsView;
	private View bottomBarView;

	/**
	 * Splits the ids into batches of at most 20, e.g. 45 ids give requests of 20, 20 and 5. The
	 * passed list is emptied as it is consumed. Each id is negated for the leave request but
	 * removed from the adapter as given. The adapter and the cache are updated before
	 * SequentialLoader is run, so the list changes right away; the Runnable given to it shows the
	 * confirmation toast.
	 */
	private void deleteGroups(List<Long> groupIds) {
		List<ApiRequest> requests = new ArrayList<>();
		ArrayList<Long> idsToDelete;
		long removedGroupId;

		while (!groupIds.isEmpty()) {
			idsToDelete = new ArrayList<>();

			while (idsToDelete.size() < 20 && !groupIds.isEmpty()) {
				removedGroupId = groupIds.remove(0);
				idsToDelete.add(-removedGroupId);
				listAdapter.removeById(removedGroupId);
			}

			requests.add(Session.groups.leaveGroups(idsToDelete));
		}

		updateMenu();
		List<Group2> cachedGroups = new ArrayList<>(listAdapter.getSectionItems(0));
		if ("events".equals(type))
			cachedGroups.addAll(listAdapter.getSectionItems(1));
		CacheManager.getFileCache().save(cacheKey(), cachedGroups);

		new SequentialLoader(requests, new Runnable() {
			@Override
			public void run() {
				Program.showToastResource(R.string.groups_are_deleted);
			}
		}).run();
	}

	/**
	 * Case-insensitive substring match on the name, e.g. query "Cat" keeps "Wildcats". Null input
	 * gives null, and an empty query returns the same list instance unfiltered.
	 */
	private List<Group2> filterGroups(List<Group2> groups, String searchQuery) {
		if (groups == null)
			return null;

		if (TextUtils.isEmpty(searchQuery))
			return groups;

		ArrayList<Group2> filteredGroups = new ArrayList<>();
		Group2 group;
		String query = searchQuery.toLowerCase();

		for (int i = 0; i < groups.size(); i++) {
			group = groups.get(i);

			if (group.name.toLowerCase().contains(query))
				filteredGroups.add(group);
		}

		return filteredGroups;
	}

	/**
	 * For userId 42, a null type gives "groups42all" and type "events" gives "groups42events", so
	 * a null type and "all" share one cache entry.
	 */
	private String cacheKey() {
		String key = "groups" + userId;
		return TextUtils.isEmpty(type) ? key + "all" : key + type;
	}

	/**
	 * Consumes the call (returns true) only to leave selection mode, clearing the selection and
	 * restoring the menu.
	 */
	@Override
	public boolean isFabShown() {
		if (listAdapter.hasSelection()) {
			listAdapter.clearSelection();
			updateMenu();
			return true;
		}

		return false;
	}

	@Override
	public void onItemClick(RecyclerView l, View view, int position) {
		// While a selection exists, every tap toggles selection instead of opening the group.
		if (!listAdapter.hasSelection()) {
			long groupId = listAdapter.getItemId(position);

			if (forRepost) {
				recordWallView(groupId);
			} else {
				if (forSelect) {
					Program.vkStorage = listAdapter.getItem(position);
					goBack();
				} else {
					Navigator.openGroup(groupId);
				}
			}
		} else {
			onItemLongClick(l, view, position);
		}
	}

	@Override
	public void onItemLongClick(RecyclerView l, View view, int position) {
		// Selection is allowed only on the user's own list outside repost and search mode, so
		// deletion can only target groups the user belongs to.
		if (!isOwnGroups || forRepost || searching)
			return;

		listAdapter.toggleSelectionAt(position);
		updateMenu();

		// Resets the collapsed header so the toolbar, which shows the selection count, is visible.
		if (toolbarView != null)
			toolbarView.setTranslationY(0);

		if (tabsView != null)
			tabsView.setTranslationY(0);
	}

	private void maybeShowInviteDialog() {
		// Shown only on the user's own unfiltered "all" list.
		if (!isOwnGroups || searching || !"all".equals(type))
			return;

		final long lastInvite = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getLong("last_invite_time", 0);
		final long nowTime = System.currentTimeMillis();

		// 3 * 24 * 3600 * 1000 = 259,200,000 ms, three days, which still fits in an int.
		if (nowTime - lastInvite < 3 * 24 * 3600 * 1000)
			return;

		// The timestamp is stored before the membership check, so the three-day wait restarts even
		// when the dialog is not shown.
		PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
				.edit()
				.putLong("last_invite_time", nowTime)
				.apply();

		boolean isMember = false;
		long ourGroupId = -91942637;
		List<Group2> groups = listAdapter.getSectionItems(0);

		// Membership is judged only from section 0, so this must run after that section has been
		// filled.
		for (Group2 group : groups) {
			if (group.id == ourGroupId) {
				isMember = true;
				break;
			}
		}

		if (isMember)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder
				.setTitle(R.string.title_invitation)
				.setMessage(R.string.join_polyglot_mobile_group)
				.setIcon(android.R.drawable.ic_dialog_info);

		builder.setPositiveButton(R.string.become_group_member, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				addRequest(
						Session.groups.joinGroup(ourGroupId, null),
						new ApiRequest.ApiCallback() {
							@Override
							public void onSuccess(ApiResponse response) {
								try {
									// Reloads the list only when the join call answers 1.
									if (response.json.optInt("response") != 1)
										return;

									loadGroups();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			}
		});

		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	private void confirmDeleteGroups() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder
				.setTitle(R.string.question_title_delete_groups)
				.setMessage(R.string.question_delete_groups)
				.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				List<Long> groupIds = listAdapter.getSelectedIds();
				deleteGroups(groupIds);
			}
		});

		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Posts a repost rather than a view record. The source id is the type plus owner and post,
	 * e.g. ownerId -5 and postId 17 give "wall-5_17", or "wall_ads-5_17" for ads. Success
	 * invalidates the cached post before returning; an error also just returns to the previous
	 * screen.
	 */
	private void recordWallView(final long groupId) {
		String sourceType = wallAds ? "wall_ads" : "wall";
		String sourceId = sourceType + ownerId + "_" + postId;

		addRequest(
				Session.walls.repost(sourceId, null, groupId),
				new ApiRequest.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						PostCache.invalidate(ownerId, postId);
						goBack();
					}

					@Override
					public void onError(ApiError error) {
						goBack();
					}
				});
	}

	@Override
	public void onLoadMore() {
		// Paging exists only for global search results in section 1; the normal list is loaded in
		// one request.
		if (searching)
			loadSearchResults(DataAge.OldData);
	}

	@Override
	public void onRefresh() {
		loadGroups();
	}

	private void loadGroups() {
		// Events get "events", anything else "groups,publics"; repost mode appends ",editor", e.g.
		// "groups,publics,editor".
		String groupTypes = "events".equals(type) ? "events" : "groups,publics";
		if (forRepost)
			groupTypes += ",editor";

		refreshLayout.setRefreshing(true);

		addRequest(
				Session.groups.getGroups(userId, groupTypes, "photo_100,photo_200,status,start_date,finish_date"),
				new ApiRequest.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						try {
							JSONObject jsonResult = response.json.getJSONObject("response");
							final JSONArray jsonArray = jsonResult.getJSONArray("items");

							if (jsonArray != null) {
								List<Group2> groups = ApiObject.parseList(jsonArray, Group2.class);
								distributeItems(groups);

								// The repost list is never written to the cache, matching
								// onCreate, which never reads it in repost mode, so the normal
								// cached list keeps its usual content.
								if (!forRepost)
									CacheManager.getFileCache().save(cacheKey(), groups);

								// Runs after distributeItems because it scans the freshly set
								// section 0.
								maybeShowInviteDialog();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// The spinner is stopped whatever the parse outcome.
							refreshLayout.setRefreshing(false);
						}
					}

					@Override
					public void onError(ApiError error) {
						super.onError(error);

						refreshLayout.setRefreshing(false);
					}
				});
	}

	private void loadSearchResults(final DataAge dataAge) {
		if (loading || TextUtils.isEmpty(queryString))
			return;

		loading = true;

		// NewData restarts at offset 0; OldData continues after the results already in section 1,
		// e.g. 20 shown means offset 20.
		final int offset = dataAge == DataAge.NewData ? 0 : listAdapter.getSectionSize(1);

		addRequest(
				Session.groups.searchGroups(queryString, offset, null),
				new ApiRequest.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						try {
							JSONObject jsonResult = response.json.getJSONObject("response");
							final JSONArray jsonArray = jsonResult.getJSONArray("items");

							if (jsonArray != null) {
								Group2 group;
								List<Group2> groups = new ArrayList<>(jsonArray.length());

								for (int i = 0; i < jsonArray.length(); i++) {
									group = new Group2(jsonArray.getJSONObject(i));

									// Groups the user already belongs to are dropped because
									// section 0 already shows them through the local filter.
									if (!group.isMember)
										groups.add(group);
								}

								if (dataAge == DataAge.NewData) {
									moveItemToTop(groups, -75778350L);
									listAdapter.setSectionItems(1, groups);
								} else {
									listAdapter.appendToSection(1, groups);
								}

								// Saved under the list key plus "search", which onCreate reads
								// back when the fragment is recreated mid-search.
								CacheManager.getFileCache().save(cacheKey() + "search", listAdapter.getSectionItems(1));
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							loading = false;
						}
					}

					@Override
					public void onError(ApiError error) {
						loading = false;
						super.onError(error);
					}
				});
	}

	/**
	 * Orders by start date ascending, so the earliest event comes first.
	 */
	Comparator<Group2> dateComparator = new Comparator<Group2>() {
		@Override
		public int compare(Group2 lp, Group2 rp) {
			return Long.valueOf(lp.startDate).compareTo(rp.startDate);
		}
	};

	/**
	 * Moves only the first match; a null list or a missing id leaves the list unchanged.
	 */
	private void moveItemToTop(List<Group2> groups, long searchGroupId) {
		if (groups == null)
			return;

		Group2 searchGroup;

		for (int i = 0; i < groups.size(); i++) {
			searchGroup = groups.get(i);

			if (searchGroup.id == searchGroupId) {
				// Move the app's own group to the top of the list
				groups.remove(i);
				groups.add(0, searchGroup);
				return;
			}
		}
	}

	/**
	 * Start dates are compared in seconds. With now = 1000 and starts 1500, 1200, 900, 500,
	 * section 0 gets [1200, 1500] (soonest first) and section 1 gets [900, 500] (most recent
	 * first). An event starting exactly now counts as past.
	 */
	private void distributeItems(List<Group2> events) {
		if ("events".equals(type)) {
			// A null list in events mode leaves both sections untouched, while the other branch
			// passes null on to section 0.
			if (events != null) {
				List<Group2> futureEvents = new ArrayList<>();
				List<Group2> pastEvents = new ArrayList<>();
				Group2 event;
				long nowTime = System.currentTimeMillis() / 1000;

				for (int i = 0; i < events.size(); i++) {
					event = events.get(i);

					if (event.startDate > nowTime)
						futureEvents.add(event);
					else
						pastEvents.add(event);
				}

				Collections.sort(futureEvents, dateComparator);
				Collections.sort(pastEvents, dateComparator);
				Collections.reverse(pastEvents);

				listAdapter.setSectionItems(0, futureEvents);
				listAdapter.setSectionItems(1, pastEvents);
			}
		} else {
			// Move the app's own group to the top of the list
			if (!isOwnGroups)
				moveItemToTop(events, -75778350L);

			// The current query is applied, so a reload during search keeps section 0 filtered.
			listAdapter.setSectionItems(0, filterGroups(events, queryString));
		}
	}

	private void updateTitle() {
		AppCompatActivity activity = ((AppCompatActivity) getActivity());

		if (activity == null)
			return;

		ThemeUtils.getActionBarDrawable(activity);

		// The title shows the selection count while selecting, otherwise the list kind and, for
		// another user's list, that user's name if it is cached.
		if (!listAdapter.hasSelection()) {
			if (forRepost) {
				activity.getSupportActionBar().setTitle(R.string.nav_menu_groups);
				activity.getSupportActionBar().setSubtitle(R.string.title_repost);
			} else {
				User user = CacheManager.getUserCache2().get(userId);

				activity.getSupportActionBar().setTitle(isOwnGroups ? R.string.nav_menu_groups : R.string.title_groups);
				activity.getSupportActionBar().setSubtitle(isOwnGroups || user == null ? null : user.getFullName());
			}
		} else {
			activity.getSupportActionBar().setTitle(getString(R.string.title_selected, listAdapter.getSelectedCount()));
			activity.getSupportActionBar().setSubtitle(null);
		}
	}

	private void updateMenu() {
		if (menu == null)
			return;

		// The cast to MainActivity is needed for animateDrawerIndicator, which switches the drawer
		// icon with the selection state.
		final MainActivity activity = (MainActivity) getActivity();

		if (activity == null)
			return;

		// Menu item ids: 1 - search, 2 - delete, 6 - select all
		MenuItem searchItem = menu.findItem(1);
		MenuItem deleteItem = menu.findItem(2);
		MenuItem selectAllItem = menu.findItem(6);

		if (searchItem != null)
			searchItem.setVisible(!listAdapter.hasSelection());

		if (deleteItem != null)
			deleteItem.setVisible(listAdapter.hasSelection());

		// Select all is hidden once every item in section 0 is selected.
		if (selectAllItem != null)
			selectAllItem.setVisible(listAdapter.hasSelection() && listAdapter.getSelectedCount() != listAdapter.getSectionSize(0));

		activity.animateDrawerIndicator(listAdapter.hasSelection());

		// The bottom bar is hidden while selecting so it does not cover the selection actions.
		if (Settings2.isBottomBarEnabled() && bottomBarView != null)
			bottomBarView.setVisibility(listAdapter.hasSelection() ? View.INVISIBLE : View.VISIBLE);

		updateTitle();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final AppCompatActivity activity = (AppCompatActivity) getActivity();

		if (activity != null) {
			toolbarView = activity.findViewById(R.id.toolbar);
			tabsView = activity.findViewById(R.id.tabs);
			bottomBarView = activity.findViewById(R.id.bottom_bar);

			if (Settings2.isBottomBarEnabled())
				ViewVisibility.setVisibleWithAnimation(bottomBarView, false);

			// The header views and the refresh layout are passed in so the list can reserve space
			// under the toolbar and tabs.
			listAdapter.attachScrollSpacer(toolbarView, tabsView, refreshLayout);

			if (bottomBarView != null)
				listAdapter.addFooterSpace();

			((SlidingTabLayout) tabsView).setViewTranslationYtoZeroIfScroll(tabsView, toolbarView);
		}

		updateTitle();

		recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), 1));
		recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
		recyclerView.setAdapter(listAdapter);
		scrollHelper = new RecyclerScrollHelper(recyclerView, this);

		// After recreation the list comes from the cache and the restored state in onCreate, with
		// no new request.
		if (savedInstanceState == null)
			loadGroups();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		List<Group2> groups = null;
		List<Group2> searchGroups;

		// Arguments are read first because cacheKey depends on userId and type.
		userId = args.getLong("user_id");
		type = args.getString("type");

		forRepost = args.getBoolean("for_repost");
		ownerId = args.getLong("owner_id");
		postId = args.getLong("post_id");
		wallAds = args.getBoolean("isAds");
		forSelect = args.getBoolean("for_select");

		setHasOptionsMenu(true);

		isOwnGroups = userId == Session.getUserId();
		listAdapter = new GroupListAdapter();

		if (savedInstanceState != null)
			listAdapter.restoreState(savedInstanceState);

		if (!forRepost)
			groups = CacheManager.getFileCache().load(cacheKey(), Group2.class);

		// searching must be restored before the sections are built, because it decides their
		// number and content.
		if (savedInstanceState != null) {
			searching = savedInstanceState.getBoolean("searching");
			queryString = savedInstanceState.getString("queryString");
		}

		if (searching) {
			// Show filtered cached groups and cached search results
			listAdapter.addSection(getString(R.string.searching_in_groups), filterGroups(groups, queryString));

			searchGroups = CacheManager.getFileCache().load(cacheKey() + "search", Group2.class);
			listAdapter.addSection(getString(R.string.searching_global), searchGroups);
		} else {
			// Events need two sections (future, past); the plain list has one section without a
			// header.
			if ("events".equals(type)) {
				listAdapter.addSection(getString(R.string.events_future), null);
				listAdapter.addSection(getString(R.string.events_past), null);
			} else {
				listAdapter.addSection(null, null);
			}

			// Runs after the sections exist because it writes into them by index.
			distributeItems(groups);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;

		final FragmentActivity activity = getActivity();

		if (activity == null)
			return;

		MenuItem item;

		// Select all
		item = menu.add(Menu.NONE, 6, Menu.NONE, R.string.action_select_all);
		// Items are added hidden; updateMenu decides their visibility from the selection state.
		item.setIcon(DrawableCache.getTintedDrawable(R.drawable.ic_action_select_all, -1));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(false);

		// Delete
		item = menu.add(Menu.NONE, 2, Menu.NONE, R.string.action_delete);
		item.setIcon(DrawableCache.getTintedDrawable(R.drawable.ic_action_delete, -1));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(false);

		// Search is offered only on the "all" list; events and other types stop here with no
		// search item.
		if (!"all".equals(type))
			return;

		searchView = new SearchView(((AppCompatActivity) activity).getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.action_search));

		ThemeUtils.hideSearchCursor(searchView);

		// Search
		item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_search);
		item.setActionView(searchView);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Re-opens the search view with the restored query without submitting it or focusing it.
		if (searching) {
			searchView.setIconified(false);
			searchView.setQuery(queryString, false);
			searchView.clearFocus();
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				final Activity activity = getActivity();

				if (activity != null) {
					View currentFocused = activity.getCurrentFocus();

					if (currentFocused != null) { // Hide soft keyboard
						InputMethodManager im = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(currentFocused.getWindowToken(), 0);
						currentFocused.clearFocus();
					}
				}

				// Submitting only hides the keyboard and then does the same work as a text change;
				// returning false keeps SearchView's own handling.
				return onQueryTextChange(query);
			}

			@Override
			public boolean onQueryTextChange(String query) {
				applySearchQuery(query);
				return false;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the search view sends an empty, non-null query, which switches search
				// mode on without starting a request.
				applySearchQuery("");
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// A null query switches search mode off and restores the single unfiltered
				// section.
				applySearchQuery(null);
				return false;
			}
		});

		updateMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null)
			container.setPadding(0, 0, 0, 0);

		View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);

		recyclerView = (RecyclerView) v.findViewById(R.id.dataList);

		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(this);

		return v;
	}

	@Override
	public void onDestroyView() {
		// Detaching the listeners keeps the menu callbacks from reaching the fragment after its
		// view is gone.
		if (searchView != null) {
			searchView.setOnQueryTextListener(null);
			searchView.setOnSearchClickListener(null);
			searchView.setOnCloseListener(null);
			searchView = null;
		}

		super.onDestroyView();
	}

	public void applySearchQuery(String query) {
		queryString = query;
		// The cached list is reloaded on each call, so section 0 is always filtered from the
		// stored data rather than from what is on screen.
		List<Group2> groups = CacheManager.getFileCache().load(cacheKey(), Group2.class);
		boolean isSearchOn = query != null;

		// Sections are rebuilt only when the mode flips, so typing within search keeps section 1
		// results until the new ones arrive.
		if (searching != isSearchOn) {
			searching = isSearchOn;

			if (searching) { // Search is on
				listAdapter.clearSections();
				listAdapter.addSection(getString(R.string.searching_in_groups), null);
				listAdapter.addSection(getString(R.string.searching_global), null);
			} else { // Search is off
				// Show cached groups
				listAdapter.clearSections();
				listAdapter.addSection(null, groups);
			}
		}

		listAdapter.setSectionItems(0, filterGroups(groups, queryString));

		// Debounce: each change cancels the pending search and schedules a new one 750 ms later,
		// so typing "abc" quickly sends a single request 750 ms after the last key.
		if (searching) {
			recyclerView.removeCallbacks(searchRunnable);
			recyclerView.postDelayed(searchRunnable, 750);
		}
	}

	/**
	 * Reposts itself every 750 ms while a search request is in flight, then loads page one for the
	 * latest queryString.
	 */
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			// Wait until data loading complete before retrying
			if (loading) {
				recyclerView.removeCallbacks(this);
				recyclerView.postDelayed(this, 750);
			} else
				loadSearchResults(DataAge.NewData);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Ids match those given to menu.add in onCreateOptionsMenu.
			case 6: // Select all
				listAdapter.selectAll();
				updateMenu();
				return true;

			case 2: // Delete
				confirmDeleteGroups();
				return true;

			case android.R.id.home:
				listAdapter.clearSelection();
				updateMenu();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys match those read back in onCreate; the adapter stores its own state, restored there
		// before the sections are built.
		outState.putBoolean("searching", searching);
		outState.putString("queryString", queryString);
		listAdapter.saveState(outState);
	}

	@Override
	public void onScrolled(int dx, int dy, boolean fromUserGesture) {
		// Collapses or reveals the header and bottom bar in step with the scroll distance dy.
		RecyclerScrollHelper.translateHeader(toolbarView, tabsView, dy, fromUserGesture);
		RecyclerScrollHelper.translateView(bottomBarView, dy);
	}

}

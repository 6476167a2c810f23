/*
 * Shows one list of a user's people (all friends, online, mutual, suggestions, followers, or
 * incoming and outgoing requests), chosen by the "type" argument, and also acts as a picker for
 * creating a chat or inviting to a group or chat. onActivityCreated fills a FriendListAdapter from
 * the file cache under getCacheKey, then loadData picks the loader for the type. Each loader's
 * callback fills section 0 (sections 0 and 1 for requests), rewrites the cache, and clears the
 * shared loading flag and refresh spinner. For the "all" type, a SearchView in the options menu
 * drives setSearchQuery, which filters cached friends locally into section 0 and schedules a
 * global user search into section 1 that onLoadMore pages. An online-status broadcast updates or
 * removes rows and rewrites the cache.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import api.requests.GroupsRequests;
import api.requests.MessagesRequests;
import app.adapter.FriendListAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import com.qualadex.vkontakte.app.decoration.SpacingDecoration;
import app.resources.IntentSender;
import app.ui.DataAge;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.ui.DrawableCache;
import app.vk.model.ApiObject;
import app.vk.model.User;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends BaseFragment
		implements
			SwipeRefreshLayout.OnRefreshListener,
			RecyclerScrollHelper.OnItemClickListener,
			RecyclerScrollHelper.OnTouchInterceptor,
			RecyclerScrollHelper.OnScrollPositionListener,
			RecyclerScrollHelper.OnLoadMoreListener {

	/**
	 * Profile whose list is shown; it is compared with the session user for isOwnProfile and is
	 * part of the cache key. getLong without a default yields 0 when the argument is absent.
	 */
	private long userId;
	private boolean isOwnProfile;
	/**
	 * Picker modes; onItemClick tests multiSelect, then inviteToGroupMode, then inviteToChatMode,
	 * so when several are set the first one wins.
	 */
	private boolean multiSelect;
	private boolean inviteToGroupMode;
	private boolean inviteToChatMode;
	private long groupId;
	private long chatId;
	/**
	 * Chooses the loader in loadData, where null behaves like "all"; "requests" gives two sections
	 * and no cache key.
	 */
	private String type;

	/**
	 * Kept so onItemTouch can add or remove the create-chat item (id 2) after the menu has been
	 * built.
	 */
	private Menu optionsMenu;
	private FriendListAdapter adapter;
	private SwipeRefreshLayout refreshLayout;

	private RecyclerScrollHelper scrollHelper;
	private View toolbarView;
	private View tabsView;

	private SearchView searchView;

	/**
	 * True while the SearchView is open; it is saved in onSaveInstanceState and restored before
	 * sections are built in onActivityCreated.
	 */
	private boolean searching = false;
	/**
	 * Set to true only by loadSearchPage and cleared by every request callback; loadSearchPage and
	 * searchRunnable will not start a search while it is set.
	 */
	private boolean loading = false;
	/**
	 * Null means search is closed and "" means search is open with no text; every path that builds
	 * a search section filters with it.
	 */
	private String queryString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		userId = args.getLong("user_id");
		multiSelect = args.getBoolean("multi_select", false);
		inviteToGroupMode = args.getBoolean("invite_to_group", false);
		groupId = args.getLong("group_id", 0);
		inviteToChatMode = args.getBoolean("invite_to_chat", false);
		chatId = args.getLong("chat_id", 0);
		type = args.getString("type");

		if(multiSelect || inviteToGroupMode) {
			setHasOptionsMenu(true);
		}

		// Drives adapter section setup, the action bar subtitle, and whether an online broadcast
		// triggers a reload.
		isOwnProfile = userId == Session.getCurrentUserId();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		this.optionsMenu = menu;
		// Only the "all" list gets a search item, but the menu is still kept above so multi-select
		// can add its create-chat item.
		if(!"all".equals(type)) {
			return;
		}
		FragmentActivity activity = getActivity();
		if(activity == null) {
			return;
		}

		// Uses the support action bar's themed context so the SearchView matches the toolbar; this
		// requires the host to be an AppCompatActivity with a support action bar.
		searchView = new SearchView(((AppCompatActivity) activity).getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.action_search));
		ThemeUtils.hideSearchCursor(searchView);
		MenuItem searchItem = menu.add(0, 1, 0, R.string.action_search);
		searchItem.setActionView(searchView);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// After recreation during a search, this restores the expanded view and text. It runs
		// before the listener is attached, so setting the query does not call setSearchQuery
		// again, and clearFocus keeps the keyboard down.
		if (searching) {
			searchView.setIconified(false);
			searchView.setQuery(queryString, false);
			searchView.clearFocus();
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting hides the keyboard and then takes the same path as a text change, so
				// the local filter and the delayed global search behave identically.
				Activity activity = getActivity();
				if(activity != null) {
					View focus = activity.getCurrentFocus();
					if (focus != null) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
						focus.clearFocus();
					}
				}
				return onQueryTextChange(query);
			}

			@Override
			public boolean onQueryTextChange(String query) {
				setSearchQuery(query);
				return false;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opening search with "" enters search mode with an empty filter, so section 0
				// shows every cached friend, and loadSearchPage skips the global query because it
				// is empty.
				setSearchQuery("");
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Null leaves search mode and restores the single unlabelled section of cached
				// users.
				setSearchQuery(null);
				return false;
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(container != null) {
			container.setPadding(0, 0, 0, 0);
		}
		View root = inflater.inflate(R.layout.fragment_list_refresh, container, false);

		// Assigns the inherited recyclerView field, which the scroll helper, search debounce and
		// menu sync all post to.
		recyclerView = (RecyclerView) root.findViewById(R.id.dataList);
		refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(this);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Sections are filled from the file cache before any request, so the list shows the last
		// known data right away.
		adapter = new FriendListAdapter();
		adapter.setSection(type, isOwnProfile);
		adapter.setSelectionMode(multiSelect);

		List<User> cachedUsers = CacheManager.getFileCache().getList(getCacheKey(), User.class);
		// Search state is restored here rather than in onCreate because it decides which sections
		// are built just below.
		if(savedInstanceState != null) {
			searching = savedInstanceState.getBoolean("searching", false);
			queryString = savedInstanceState.getString("queryString");
		}
		if (searching) {
			// Rebuilds both search sections: section 0 holds cached friends filtered by the saved
			// query, and section 1 holds the last global results stored under the cache key plus
			// "search".
			adapter.addSection(getString(R.string.searching_in_friends), filterFriends(cachedUsers, queryString));
			adapter.addSection(getString(R.string.searching_global),
							   CacheManager.getFileCache().getList(getCacheKey() + "search", User.class));
		} else if("requests".equals(type)) {
			// Two labelled sections stay empty until loadRequests fills indices 0 and 1; requests
			// are never cached.
			adapter.addSection(getString(R.string.requests_in), null);
			adapter.addSection(getString(R.string.requests_out), null);
		} else {
			adapter.addSection(null, cachedUsers);
		}

		super.onActivityCreated(savedInstanceState);

		User currentUser = CacheManager.getUserCache2().getUser(userId);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if(activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				if(multiSelect) {
					actionBar.setTitle(R.string.title_create_chat);
				} else if(inviteToGroupMode) {
					actionBar.setTitle(R.string.title_invite_to_group);
				}
				actionBar.setSubtitle(isOwnProfile || currentUser == null ? null : currentUser.getFullName());
			}
			ThemeUtils.getActionBarDrawable(activity);
			toolbarView = activity.findViewById(R.id.toolbar);
			tabsView = activity.findViewById(R.id.tabs);

			// The adapter receives the toolbar, tabs and refresh layout from the activity;
			// toolbarView stays null if the activity was gone, which onScrolled checks.
			adapter.attachScrollSpacer(toolbarView, tabsView, refreshLayout);
			if (tabsView != null) {
				((SlidingTabLayout) tabsView).setViewTranslationYtoZeroIfScroll(tabsView, toolbarView);
			}
		}

		recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), 1));
		recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
		recyclerView.setAdapter(adapter);
		// The helper reports clicks, touches, scrolling and load-more events back to this fragment
		// through the implemented interfaces.
		scrollHelper = new RecyclerScrollHelper(recyclerView, this);

		// A fresh start loads from the network. After recreation the cached sections are enough,
		// except requests, which have no cache and must be fetched again.
		if(savedInstanceState == null) {
			loadData();
		}
		else if("requests".equals(type)) {
			loadRequests();
		}

		// Subscribes to online-status changes, which arrive through onIntentReceived.
		IntentFilter filter = new IntentFilter();
		filter.addAction("polyglot.vk.user.online");
		registerReceiver(filter);
	}

	@Override
	public void onDestroyView() {
		// The listeners are detached so the discarded SearchView cannot call setSearchQuery after
		// the view is gone; onCreateOptionsMenu builds a new one.
		if (searchView != null) {
			searchView.setOnQueryTextListener(null);
			searchView.setOnSearchClickListener(null);
			searchView.setOnCloseListener(null);
			searchView = null;
		}
		super.onDestroyView();
	}

	/**
	 * Sections are rebuilt only when the mode flips, and entering search discards earlier global
	 * results; every call re-filters section 0. For example, typing "a" then "ab" keeps the
	 * sections and only refilters. Each call cancels the pending searchRunnable and posts it
	 * again, so the global request fires only after 750 ms without changes. On close, filtering
	 * with null returns the full cached list.
	 */
	public void setSearchQuery(String query) {
		this.queryString = query;
		boolean searchString = query != null;
		List<User> cachedUsers = CacheManager.getFileCache().getList(getCacheKey(), User.class);
		if (searching != searchString) {
			this.searching = searchString;
			if (searching) {
				adapter.clearSections();
				adapter.addSection(getString(R.string.searching_in_friends), null);
				adapter.addSection(getString(R.string.searching_global), null);
			} else {
				adapter.clearSections();
				adapter.addSection(null, cachedUsers);
			}
		}
		adapter.setSectionItems(0, filterFriends(cachedUsers, queryString));
		if(searching) {
			recyclerView.removeCallbacks(searchRunnable);
			recyclerView.postDelayed(searchRunnable, 750);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 2:
				showCreateChatDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("searching", searching);
		outState.putString("queryString", queryString);
	}

	/**
	 * Returns null for a null list and the list itself for an empty query. Otherwise the query is
	 * lowercased and split on single spaces, and a user is kept only if every keyword appears in
	 * the first or last name. For example, with firstName "abc" and lastName "xyz", "ab xy" gives
	 * weight 2 of 2 and the user is kept, while "ab q" gives 1 of 2 and the user is dropped.
	 */
	private List<User> filterFriends(List<User> cachedUsers, String queryString) {
		if(cachedUsers == null) {
			return null;
		}
		if(TextUtils.isEmpty(queryString)) {
			return cachedUsers;
		}
		List<User> filteredList = new ArrayList<>();
		queryString = queryString.toLowerCase();
		String keywords[] = queryString.split(" ");
		for (User user : cachedUsers) {
			int weight = 0;
			for (String keyword : keywords) {
				if (user.firstName.toLowerCase().contains(keyword) || user.lastName.toLowerCase().contains(keyword)) {
					weight++;
				}
			}
			if (weight == keywords.length) {
				filteredList.add(user);
			}
		}
		return filteredList;
	}

	@Override
	public void onItemTouch(int item) {
		// Outside multi-select, a touch only resets the tab strip's translation.
		if(!multiSelect) {
			if (tabsView != null) {
				((SlidingTabLayout) tabsView).resetTranslation();
			}
			return;
		}
		// After 100 ms the menu is synced to the adapter's selection: the create-chat item is
		// removed when nothing is selected and added when something is, with findItem preventing a
		// duplicate.
		recyclerView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (adapter.getSelectedIds().isEmpty()) {
					optionsMenu.removeItem(2);
				} else if (optionsMenu.findItem(2) == null) {
					MenuItem item = optionsMenu.add(0, 2, 0, R.string.action_create_chat);
					item.setIcon(DrawableCache.getTintedDrawable(R.drawable.ic_action_message, Color.WHITE));
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		}, 100);
	}

	@Override
	public boolean shouldIntercept() {
		// Touches are always intercepted, so onItemTouch runs for every touch.
		return true;
	}

	@Override
	protected void onIntentReceived(Intent intent) {
		String action = intent.getAction();
		switch (action) {
			case "polyglot.vk.user.online":
				onUserOnlineChanged(intent);
				break;
		}
	}

	/**
	 * For the online list, a user coming online reloads the list only on one's own profile. A user
	 * going offline removes their row, and the cache is rewritten only if a row was actually
	 * removed. Other lists refresh the row from the user cache and rewrite the cache only when
	 * updateItem reports a match.
	 */
	private void onUserOnlineChanged(Intent intent) {
		long userId = intent.getLongExtra("user_id", 0);
		boolean online = intent.getBooleanExtra("online", false);
		if("online".equals(type)) {
			if (online) {
				if (isOwnProfile) {
					loadOnline();
				}
			} else if (adapter.removeById(userId)) {
				CacheManager.getFileCache().put(getCacheKey(), adapter.getSectionItems(0));
			}
		}
		else {
			User user = CacheManager.getUserCache2().getUser(userId);
			if(user != null && adapter.updateItem(user) && !searching) {
				CacheManager.getFileCache().put(getCacheKey(), adapter.getSectionItems(0));
			}
		}
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
		// The adapter's item id is the user id passed to every mode's action.
		long id = adapter.getItemId(position);
		if(multiSelect) {
			Navigator.openMessages(id, false, true);
		}
		else if(inviteToGroupMode) {
			inviteToGroup(id);
		}
		else if(inviteToChatMode) {
			inviteToChat(id);
		}
		else {
			Navigator.openUser(id, false);
		}
	}

	@Override
	public void onScrolled(int firstVisibleItem, int dy, boolean scrolledUp) {
		// Stays null when the activity was absent in onActivityCreated, so no header translation
		// is possible.
		if(toolbarView == null)
			return;
		RecyclerScrollHelper.translateHeader(toolbarView, tabsView, dy, scrolledUp);
	}

	@Override
	public void onLoadMore() {
		// Only global search results are paged; the other lists load in one request.
		if(searching) {
			loadSearchPage(DataAge.OldData);
		}
	}

	/**
	 * Builds "friends" + userId + type; for example, userId 5 and type "online" give
	 * "friends5online". A null or empty type gives "friends5all", the same key as an explicit
	 * "all". Requests have no key.
	 */
	private String getCacheKey() {
		if("requests".equals(type)) {
			return null;
		}
		String key = "friends" + userId;
		if(TextUtils.isEmpty(type)) {
			key += "all";
		}
		else {
			key += type;
		}
		return key;
	}

	@Override
	public void loadData() {
		// Null is treated as "all"; an unrecognised type loads nothing.
		if(type == null || type.equals("all")) {
			loadFriends();
		}
		else if(type.equals("online")) {
			loadOnline();
		}
		else if(type.equals("mutual")) {
			loadMutual();
		}
		else if(type.equals("suggested")) {
			loadSuggested();
		}
		else if(type.equals("followers")) {
			loadFollowers();
		}
		else if(type.equals("requests")) {
			loadRequests();
		}
	}

	private void loadFriends() {
		ApiRequest call = Session.friends.getFriends(userId, "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
		addRequest(call, new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONObject object = response.json.getJSONObject("response");
					// The full list is cached, while section 0 shows it filtered by the current
					// query, so a refresh during a search keeps the filter applied.
					List<User> data = ApiObject.parseList(object.optJSONArray("items"), User.class);
					adapter.setSectionItems(0, filterFriends(data, queryString));
					CacheManager.getFileCache().put(getCacheKey(), data);
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs on parse failure too, so the spinner and loading flag never stay stuck.
					loading = false;
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onError(ApiError error) {
				loading = false;
				refreshLayout.setRefreshing(false);
				super.onError(error);
			}
		});
	}

	private void loadOnline() {
		ApiRequest call;
		call = Session.friends.getOnlineFriends(userId);
		addRequest(call, new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					// Online and mutual responses are plain arrays under "response", unlike the
					// other lists, which wrap them in an object with "items".
					JSONArray array = response.json.optJSONArray("response");
					List<User> data = ApiObject.parseList(array, User.class);
					adapter.setSectionItems(0, data);
					// The cache receives what the adapter now holds for section 0.
					CacheManager.getFileCache().put(getCacheKey(), adapter.getSectionItems(0));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					loading = false;
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onError(ApiError error) {
				loading = false;
				refreshLayout.setRefreshing(false);
				super.onError(error);
			}
		});
	}

	private void loadMutual() {
		ApiRequest call;
		call = Session.friends.getMutualFriends(userId);
		addRequest(call, new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONArray array = response.json.optJSONArray("response");
					List<User> data = ApiObject.parseList(array, User.class);
					adapter.setSectionItems(0, data);
					CacheManager.getFileCache().put(getCacheKey(), adapter.getSectionItems(0));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					loading = false;
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onError(ApiError error) {
				loading = false;
				refreshLayout.setRefreshing(false);
				super.onError(error);
			}
		});
	}

	private void loadSuggested() {
		ApiRequest call;
		// Suggestions are requested for the session user, not for userId.
		call = Session.friends.getSuggestions("photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
		addRequest(call, new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONObject object = response.json.getJSONObject("response");
					List<User> data = ApiObject.parseList(object.optJSONArray("items"), User.class);
					adapter.setSectionItems(0, data);
					CacheManager.getFileCache().put(getCacheKey(), adapter.getSectionItems(0));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					loading = false;
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onError(ApiError error) {
				loading = false;
				refreshLayout.setRefreshing(false);
				super.onError(error);
			}
		});
	}

	private void loadFollowers() {
		ApiRequest call;
		call = Session.users.getFollowers(userId);
		addRequest(call, new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONObject object = response.json.getJSONObject("response");
					List<User> data = ApiObject.parseList(object.optJSONArray("items"), User.class);
					adapter.setSectionItems(0, data);
					CacheManager.getFileCache().put(getCacheKey(), adapter.getSectionItems(0));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					loading = false;
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onError(ApiError error) {
				loading = false;
				refreshLayout.setRefreshing(false);
				super.onError(error);
			}
		});
	}

	private void loadRequests() {
		ApiRequest call;
		call = Session.friends.getRequests();
		addRequest(call, new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONObject object = response.json.getJSONObject("response");
					// "in" fills section 0 and "out" fills section 1, matching the two labels
					// added in onActivityCreated.
					List<User> data = ApiObject.parseList(object.optJSONArray("in"), User.class);
					adapter.setSectionItems(0, data);
					data = ApiObject.parseList(object.optJSONArray("out"), User.class);
					adapter.setSectionItems(1, data);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					loading = false;
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onError(ApiError error) {
				loading = false;
				refreshLayout.setRefreshing(false);
				super.onError(error);
			}
		});
	}

	// Starts the global search, postponed while another request is running
	private Runnable searchRunnable = new Runnable() {
		// A search still blocked by loading is re-posted every 750 ms until the flag clears, so
		// the latest query is not lost.
		@Override
		public void run() {
			if (loading) {
				recyclerView.removeCallbacks(searchRunnable);
				recyclerView.postDelayed(searchRunnable, 750);
			} else {
				loadSearchPage(DataAge.NewData);
			}
		}
	};

	/**
	 * Does nothing while a search is loading or the query is empty, so load-more events during a
	 * fetch are ignored. NewData uses offset 0 and replaces section 1; OldData uses section 1's
	 * current size as the offset and appends, so with 20 rows shown the next page starts at 20.
	 */
	private void loadSearchPage(final DataAge dataAge) {
		if (loading || TextUtils.isEmpty(queryString))
			return;
		loading = true;
		int offset = dataAge == DataAge.NewData ? 0 : adapter.getSectionSize(1);
		ApiRequest call;
		call = Session.users.searchUsers(queryString, offset, null);
		addRequest(call, new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONObject object = response.json.getJSONObject("response");
					List<User> data = ApiObject.parseList(object.optJSONArray("items"), User.class);
					if (dataAge == DataAge.NewData) {
						adapter.setSectionItems(1, data);
					} else {
						adapter.appendToSection(1, data);
					}
					// This is the key onActivityCreated reads to restore global results after
					// recreation.
					CacheManager.getFileCache().put(getCacheKey() + "search", adapter.getSectionItems(1));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					loading = false;
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onError(ApiError error) {
				loading = false;
				refreshLayout.setRefreshing(false);
				super.onError(error);
			}
		});
	}

	/**
	 * The negative button only dismisses the dialog; the positive button passes the typed title,
	 * which may be empty, to createChat.
	 */
	private void showCreateChatDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_create_chat);
		builder.setNegativeButton(R.string.action_cancel, null);
		final AlertDialog dialog = builder.create();
		// The dialog's own inflater is used so the inflated layout takes the dialog's theme.
		LayoutInflater inflater = dialog.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_create_chat, null);
		final TextView titleView = (TextView) view.findViewById(R.id.title);
		dialog.setView(view);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_create), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				createChat(titleView.getText().toString());
			}
		});
		dialog.show();
	}

	private void createChat(String title) {
		// An empty title is replaced by the selected users' first names from the user cache,
		// joined with ", "; users missing from the cache contribute no name.
		List<Long> userIds = adapter.getSelectedIds();
		if(TextUtils.isEmpty(title)) {
			StringBuilder builder = new StringBuilder();
			for (long id : userIds) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				User user = CacheManager.getUserCache2().getUser(id);
				if (user != null) {
					builder.append(user.firstName);
				}
			}
			title = builder.toString();
		}
		// Only success is handled here, so failures fall to ApiCallback's default onError.
		MessagesRequests.createChat(userIds, title).execute(new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					// chats are opened by their chat id plus 2000000000
					long chatId = response.json.getLong("response") + 2000000000L;
					Navigator.openMessages(chatId, false, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void inviteToGroup(long userId) {
		// Success shows a confirmation and failure shows the API message; both close this screen
		// with goBack.
		GroupsRequests.inviteToGroup(groupId, userId).execute(new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					Program.showToastResource(R.string.friend_invited_to_group);
					goBack();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(ApiError error) {
				try {
					Program.showToast(error.getMessage());
					goBack();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void inviteToChat(long userId) {
		MessagesRequests.addChatUser(chatId, userId).execute(new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					// Broadcasts "polyglot.vk.chat.updated" with chat_id so listeners can refresh
					// that chat before this screen closes.
					IntentSender.send(new Intent("polyglot.vk.chat.updated").putExtra("chat_id", chatId));
					goBack();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(ApiError error) {
				try {
					Program.showToast(error.getMessage());
					goBack();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}

/*
 * Shows one user list for a profile (all friends, online, mutual, suggested, followers or friend
 * requests), chosen by the "type" argument, and lets the user open, message, invite or add the
 * tapped person depending on the mode flags passed in. Loaded lists go to the adapter and, except
 * for requests, to file storage under a key built from the user id and type, so the next launch
 * starts from cache before onRefresh replaces it. In search mode the adapter has two sections:
 * section 0 is the cached friends filtered locally by the query, and section 1 holds global search
 * results, fetched after a 750 ms pause and paged on scroll. The shared loading flag keeps global
 * search requests from overlapping. A user-online broadcast patches or reloads the shown list.
 */
package com.qualadex.vkontakte.fragments;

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
import com.qualadex.vkontakte.IntentBroadcaster;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.FriendAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends BaseRequestFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.ItemClickListener, RecyclerScrollController.TouchInterceptor, RecyclerScrollController.ScrollOffsetListener, RecyclerScrollController.LoadMoreListener {
    private FriendAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private SearchView searchView;
    private long userId;
    private boolean isOwnProfile;
    private Menu menu;
    private String queryString;
    private boolean searching = false;
    private String type;
    private boolean multiSelect;
    private boolean inviteToGroup;
    private long groupId;
    private boolean inviteToChat;
    private long chatId;
    private View toolbar;
    private View tabs;
    private boolean loading = false;

    /**
     * Debounced global search. If a search page is still loading, it reschedules itself 750 ms
     * later instead of firing a second request. Removing callbacks first keeps at most one copy
     * queued.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // wait for search results to be loaded
            if (loading) {
                recyclerView.removeCallbacks(searchRunnable);
                recyclerView.postDelayed(searchRunnable, 750);
            } else loadPage(DataFreshness.NewData);
        }
    };

    /**
     * The positive button is added after create() so its listener can read the title field from
     * the inflated layout. An empty title is filled in by createChat.
     */
    private void showCreateChatDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.title_create_chat);
        b.setNegativeButton(R.string.action_cancel, null);
        final AlertDialog dialog = b.create();
        View v = dialog.getLayoutInflater().inflate(R.layout.dialog_create_chat, null);
        final TextView titleView = (TextView) v.findViewById(R.id.title);
        dialog.setView(v);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_create), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                createChat(titleView.getText().toString());
            }
        });
        dialog.show();
    }

    /**
     * Starts a chat with every id the adapter has selected. An empty title is built from cached
     * first names joined with ", ", e.g. selected Anna and Boris gives "Anna, Boris". Users not in
     * the user cache add no name.
     */
    private void createChat(String title) {
        List<Long> users = adapter.getSelectedIds();

        if (TextUtils.isEmpty(title)) {
            StringBuilder titleBuilder = new StringBuilder();
            for (long userId : users) {
                if (titleBuilder.length() > 0) titleBuilder.append(", ");
                User user = CacheManager.getUserCache().getUser(userId);
                if (user != null) titleBuilder.append(user.firstName);
            }
            title = titleBuilder.toString();
        }

        Session.messageRequests.createChat(users, title).execute(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    // peer ids of chats start at 2000000000
                    long chat = response.json.getLong("response") + 2000000000;
                    Navigator.openMessagesSkippingStack(chat, false, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns null for a null list and the same list for an empty query. Otherwise the query is
     * lower-cased and split on single spaces, and a user is kept only if every term occurs in the
     * first or last name. For example "ann iv" keeps Anna Ivanova, because "ann" is in the first
     * name and "iv" in the last, giving 2 matches for 2 terms. Both names must be non-null.
     */
    private List<User> filterFriends(List<User> friends, String query) {
        if (friends == null) return null;
        if (TextUtils.isEmpty(query)) return friends;

        List<User> result = new ArrayList<>();
        String[] queries = query.toLowerCase().split(" ");

        for (User u : friends) {
            int match = 0;
            for (String q : queries) {
                if (u.firstName.toLowerCase().contains(q) || u.lastName.toLowerCase().contains(q))
                    ++match;
            }

            if (match == queries.length) result.add(u);
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        // The SearchView is kept by the options menu, so its listeners are detached here so they
        // can no longer reach setSearchQuery once the list views are gone.
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
            searchView.setOnSearchClickListener(null);
            searchView.setOnCloseListener(null);
            searchView = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean isTouchEnabled() {
        return true;
    }

    /**
     * Requests are never cached, so null is returned for them. Otherwise the key is "friends" +
     * user id + type, e.g. user 42 with type "online" gives "friends42online". A null type and
     * "all" share "friends42all". Search results use this key plus "search".
     */
    private String getCacheKey() {
        if ("requests".equals(type)) return null;

        String key = "friends" + userId;
        return TextUtils.isEmpty(type) ? key + "all" : key + type;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Id 2 is the create-chat action that onChildTouched adds while users are selected in
            // multi-select mode.
            case 2: {
                showCreateChatDialog();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated to rebuild the two search sections after recreation.
        outState.putBoolean("searching", searching);
        outState.putString("queryString", queryString);
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();

        // Only the user-online action is registered, in onActivityCreated.
        switch (action) {
            case "polyglot.vk.user.online": {
                onUserOnline(intent);
                break;
            }
        }
    }

    /**
     * Success and error both leave the screen. Success first broadcasts chat-updated with the chat
     * id so listeners can refresh. The try blocks stop an exception from the toast or goBack
     * escaping the callback.
     */
    private void addUserToChat(long userId) {
        Session.messageRequests.addChatUser(chatId, userId).execute(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    Intent intent = new Intent("polyglot.vk.chat.updated").putExtra("chat_id", chatId);
                    IntentBroadcaster.sendBroadcast(intent);
                    goBack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ApiError error) {
                try {
                    Program.showToast(error.getErrorMessage());
                    goBack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as addUserToChat: a toast on success or the API error text on failure, then goBack
     * either way.
     */
    private void inviteUserToGroup(long userId) {
        Session.groups.inviteToGroup(groupId, userId).execute(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    Program.toast(R.string.friend_invited_to_group);
                    goBack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ApiError error) {
                try {
                    Program.showToast(error.getErrorMessage());
                    goBack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On the online list, a user going offline is removed and the shortened section 0 is
     * re-cached. A user coming online triggers a full reload, but only on the user's own profile.
     * On any other list the entry is refreshed from the user cache, and section 0 is re-cached
     * only when the adapter reports a change and no search result is shown in it.
     */
    private void onUserOnline(Intent intent) {
        long userId = intent.getLongExtra("user_id", 0);
        boolean online = intent.getBooleanExtra("online", false);

        if ("online".equals(type)) {
            if (online) {
                if (isOwnProfile) loadOnline();
            } else {
                if (adapter.removeItemById(userId))
                    CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getSectionItems(0));
            }
        } else {
            User user = CacheManager.getUserCache().getUser(userId);
            if (user != null && adapter.updateItem(user) && !searching)
                CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getSectionItems(0));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments must be present; every mode flag and id comes only from them.
        Bundle arguments = getArguments();
        userId = arguments.getLong("user_id");
        multiSelect = arguments.getBoolean("multi_select");
        inviteToGroup = arguments.getBoolean("invite_to_group");
        groupId = arguments.getLong("group_id");
        inviteToChat = arguments.getBoolean("invite_to_chat");
        chatId = arguments.getLong("chat_id");
        type = arguments.getString("type");
        if (multiSelect || inviteToGroup) setHasOptionsMenu(true);

        // Computed after userId is read; it drives the adapter's section mode and the
        // online-reload rule.
        isOwnProfile = userId == Session.getUserId();
    }

    /**
     * A null query leaves search mode and an empty string enters it. Only a change of mode
     * rebuilds the sections, so typing more letters just refilters section 0 from the unfiltered
     * cached list. Leaving search shows the cached list unfiltered, because filterFriends returns
     * it as is for a null query.
     */
    public void setSearchQuery(String query) {
        queryString = query;
        boolean searchMode = (query != null);
        List<User> friends = CacheManager.getFileStorage().readList(getCacheKey(), User.class);

        if (searching != searchMode) {
            searching = searchMode;

            if (searchMode) {
                adapter.clearSections();
                adapter.addSection(getString(R.string.searching_in_friends), null);
                adapter.addSection(getString(R.string.searching_global), null);
            } else {
                adapter.clearSections();
                adapter.addSection(null, friends);
            }
        }

        adapter.setSectionItems(0, filterFriends(friends, queryString));

        // Each keystroke cancels the pending global search and restarts the 750 ms wait, so typing
        // "a", "an", "ann" quickly sends one request for "ann".
        if (searching) {
            recyclerView.removeCallbacks(searchRunnable);
            recyclerView.postDelayed(searchRunnable, 750);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Kept so onChildTouched can add or remove the create-chat item later.
        this.menu = menu;
        // The search item is added only for type exactly "all"; a null type, which onRefresh also
        // treats as all friends, gets none.
        if (!"all".equals(type)) return;
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        searchView = new SearchView(((AppCompatActivity) activity).getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.action_search));
        ThemeHelper.removeSearchCursor(searchView);

        MenuItem item = menu.add(0, 1, 0, R.string.action_search);
        item.setActionView(searchView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Restores an expanded search after recreation. The query listener is attached only
        // afterwards, so setQuery here does not re-run the search. clearFocus keeps the keyboard
        // closed.
        if (searching) {
            searchView.setIconified(false);
            searchView.setQuery(queryString, false);
            searchView.clearFocus();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                setSearchQuery(s);
                // Returning false leaves the SearchView's own default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Hides the keyboard and drops focus, then handles the submitted text like any
                // other change.
                Activity activity = getActivity();
                if (activity != null) {
                    android.view.View view = activity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        view.clearFocus();
                    }
                }
                return onQueryTextChange(s);
            }
        });

        searchView.setOnSearchClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Opening the search box enters search mode with an empty query, which splits the
                // list into the two sections before anything is typed.
                setSearchQuery("");
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the box leaves search mode and restores the full cached list.
                setSearchQuery(null);
                return false;
            }
        });
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any padding the host container has so the list fills it.
        if (container != null) container.setPadding(0, 0, 0, 0);
        android.view.View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return v;
    }

    /**
     * Builds the adapter from cache before any network request, so the list shows stored data
     * first. Saved search state is read here, so sections match what was showing before
     * recreation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        adapter = new FriendAdapter();
        adapter.setSectionMode(type, isOwnProfile);
        adapter.setSelectionMode(multiSelect);
        List<User> friends = CacheManager.getFileStorage().readList(getCacheKey(), User.class);

        if (savedInstanceState != null) {
            searching = savedInstanceState.getBoolean("searching");
            queryString = savedInstanceState.getString("queryString");
        }

        if (searching) {
            adapter.addSection(getString(R.string.searching_in_friends), filterFriends(friends, queryString));
            // Global search results come from their own cache key, so they reappear without a new
            // request.
            adapter.addSection(getString(R.string.searching_global), CacheManager.getFileStorage().readList(getCacheKey() + "search", User.class));
        } else {
            // Requests always get two sections, incoming then outgoing, filled by loadRequests.
            if ("requests".equals(type)) {
                adapter.addSection(getString(R.string.requests_in), null);
                adapter.addSection(getString(R.string.requests_out), null);
            } else adapter.addSection(null, friends);
        }

        super.onActivityCreated(savedInstanceState);

        User user = CacheManager.getUserCache().getUser(userId);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                if (multiSelect) ab.setTitle(R.string.title_create_chat);
                else if (inviteToGroup) ab.setTitle(R.string.title_invite_to_group);

                // The subtitle names the profile owner only when viewing someone else and the user
                // is in the cache.
                ab.setSubtitle((isOwnProfile) ? null : (user != null) ? user.getFullName() : null);
            }
            ThemeHelper.applyActionBarBackground(activity);
            toolbar = activity.findViewById(R.id.toolbar);
            tabs = activity.findViewById(R.id.tabs);
            // The adapter gets the toolbar, tabs and refresh layout so they can move with
            // scrolling.
            adapter.bindHeightToViews(toolbar, tabs, refreshLayout);

            if (tabs != null)
                ((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
        }

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        new RecyclerScrollController(recyclerView, this);

        // A fresh start loads from the network. After recreation only requests are reloaded, since
        // they are the one list that is never cached.
        if (savedInstanceState == null) onRefresh();
        else if ("requests".equals(type)) loadRequests();

        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.user.online");
        registerBroadcast(filter);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position) {
        // Mode flags are checked in this order, so multi-select wins over invite modes; with no
        // flag the tap opens the user's profile.
        long user = adapter.getItemId(position);

        if (multiSelect) Navigator.openMessagesSkippingStack(user, false, true);
        else if (inviteToGroup) inviteUserToGroup(user);
        else if (inviteToChat) addUserToChat(user);
        else Navigator.openUser(user, false);
    }

    @Override
    public void onChildTouched(int position) {
        // After 100 ms the create-chat action is added when at least one user is selected and
        // removed when none are. findItem keeps it from being added twice.
        if (multiSelect) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter.getSelectedIds().isEmpty()) menu.removeItem(2);
                    else if (menu.findItem(2) == null) {
                        MenuItem item = menu.add(0, 2, 0, R.string.action_create_chat);
                        item.setIcon(StatusIcons.getTintedIcon(R.drawable.done, Color.WHITE));
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }
            }, 100);
        } else if (tabs != null) {
            ((SlidingTabLayout) tabs).resetTabTranslations();
        }
    }

    @Override
    public void onScrollOffset(int mScrollOffset, int delta, boolean fling) {
        // Without a toolbar from the activity there is no header to slide.
        if (toolbar == null) return;
        RecyclerScrollController.slideHeader(toolbar, tabs, delta, fling);
    }

    @Override
    public void onLoadMore() {
        // Only global search results page; the other lists arrive in a single response.
        if (searching) loadPage(DataFreshness.OldData);
    }

    @Override
    public void onRefresh() {
        // Picks the loader by type. A null type counts as all friends, and an unknown type loads
        // nothing.
        if (type == null || type.equals("all")) loadFriends();
        else if (type.equals("online")) loadOnline();
        else if (type.equals("mutual")) loadMutual();
        else if (type.equals("suggested")) loadSuggested();
        else if (type.equals("followers")) loadFollowers();
        else if (type.equals("requests")) loadRequests();
    }

    private void loadFriends() {
        sendRequest(Session.friends.getFriends(userId, "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend"), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject result = response.json.getJSONObject("response");
                    JSONArray items = result.optJSONArray("items");
                    List<User> users = ApiObject.parseList(items, User.class);
                    // Section 0 shows the filtered list, but the unfiltered list is cached, so
                    // later query changes can refilter it without a request.
                    adapter.setSectionItems(0, filterFriends(users, queryString));
                    CacheManager.getFileStorage().writeList(getCacheKey(), users);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Clearing loading and the spinner in finally covers a parse failure as well
                    // as success.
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
        sendRequest(Session.friends.getMutualFriends(userId), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    // Mutual friends arrive as a bare array under "response", not under "items".
                    JSONArray items = response.json.optJSONArray("response");
                    adapter.setSectionItems(0, ApiObject.parseList(items, User.class));
                    CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getSectionItems(0));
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

    private void loadOnline() {
        sendRequest(Session.friends.getOnlineFriends(userId), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    // Online friends also arrive as a bare array. What gets cached is the
                    // adapter's section 0, so the cache matches what is shown.
                    JSONArray items = response.json.optJSONArray("response");
                    adapter.setSectionItems(0, ApiObject.parseList(items, User.class));
                    CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getSectionItems(0));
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
        // Suggestions are fetched for the signed-in account only, without userId, yet still cached
        // under this profile's key.
        sendRequest(Session.friends.getSuggestions("photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend"), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject result = response.json.getJSONObject("response");
                    JSONArray items = result.optJSONArray("items");
                    adapter.setSectionItems(0, ApiObject.parseList(items, User.class));
                    CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getSectionItems(0));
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
        sendRequest(Session.users.getFollowers(userId), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject result = response.json.getJSONObject("response");
                    JSONArray items = result.optJSONArray("items");
                    adapter.setSectionItems(0, ApiObject.parseList(items, User.class));
                    CacheManager.getFileStorage().writeList(getCacheKey(), adapter.getSectionItems(0));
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
     * Incoming requests fill section 0 and outgoing fill section 1. Nothing is cached because
     * getCacheKey returns null for this type.
     */
    private void loadRequests() {
        sendRequest(Session.friends.getFriendRequests(), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject result = response.json.getJSONObject("response");
                    JSONArray inc = result.optJSONArray("in");
                    JSONArray out = result.optJSONArray("out");
                    adapter.setSectionItems(0, ApiObject.parseList(inc, User.class));
                    adapter.setSectionItems(1, ApiObject.parseList(out, User.class));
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
     * Does nothing while a page is loading or the query is empty. It is the only method that sets
     * loading, and every loader's callbacks clear it.
     */
    private void loadPage(final DataFreshness freshness) {
        if (loading) return;
        if (TextUtils.isEmpty(queryString)) return;

        loading = true;
        // New data restarts at offset 0. Old data continues after what section 1 already holds,
        // e.g. 20 results shown gives offset 20 and the results are appended.
        int offset = (freshness == DataFreshness.NewData) ? 0 : adapter.getSectionSize(1);

        sendRequest(Session.users.searchUsers(queryString, offset, null), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject result = response.json.getJSONObject("response");
                    JSONArray items = result.optJSONArray("items");
                    List<User> users = ApiObject.parseList(items, User.class);
                    if (freshness == DataFreshness.NewData) adapter.setSectionItems(1, users);
                    else adapter.addItems(1, users);

                    // The whole section 1 is cached after each page, so a restore shows every page
                    // loaded so far.
                    CacheManager.getFileStorage().writeList(getCacheKey() + "search", adapter.getSectionItems(1));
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
}

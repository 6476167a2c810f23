/*
 * Shows the news feed posted by one friend, given by the user_id argument, in a refreshable list.
 * The list pages 20 items at a time using the server's next_from cursor. Items are cached in a
 * file keyed by both the signed-in user and the friend, and that file is read back when the
 * activity is created so the list fills before any request. loadNews is the only load path;
 * refresh and reaching the list end both use it, with loading and allLoaded preventing overlapping
 * or extra requests. Scrolling slides the toolbar and bottom bar and shows a go-up menu item once
 * the list leaves the top.
 */
package com.qualadex.vkontakte.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.adapter.NewsFeedAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.methods.NewsfeedRequests;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendNewsFragment extends BaseRequestFragment implements
		SwipeRefreshLayout.OnRefreshListener,
		RecyclerScrollController.LoadMoreListener,
		RecyclerScrollController.ScrollOffsetListener {
	/**
	 * The friend whose feed is shown; it is set in onActivityCreated before newsKey is first used.
	 */
	private long userId;
	private NewsFeedAdapter adapter;
	private boolean allLoaded, loading;
	/**
	 * Server paging cursor; null or empty means the next request starts from the newest items.
	 */
	private String nextFrom;
	private View toolbarView;
	private View bottomBarView;
	private MenuItem goUpItem;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerScrollController listController;

	/**
	 * The adapter is made in the constructor so onActivityCreated can fill it from the cache
	 * before the views are configured.
	 */
	public FriendNewsFragment() {
		adapter = new NewsFeedAdapter();
	}

	/**
	 * Requests 20 items after nextFrom. NewData clears the cursor first and replaces the adapter
	 * items, while OldData appends. The new cursor is stored even if the view is gone.
	 */
	private void loadNews(final DataFreshness freshness) {
		loading = true;
		refreshLayout.setRefreshing(true);
		if (freshness == DataFreshness.NewData) {
			nextFrom = null;
		}

		sendRequest(NewsfeedRequests.getFromFriend(userId, 20, nextFrom),
				new ApiRequest.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						try {
							JSONObject jsonResponse = response.json.getJSONObject("response");
							// optString gives an empty string when next_from is absent, and that
							// marks the feed as complete.
							nextFrom = jsonResponse.optString("next_from");
							if (TextUtils.isEmpty(nextFrom)) {
								allLoaded = true;
							}

							JSONArray jsonNews = jsonResponse.getJSONArray("items");

							List<FeedItem> newsList = new ArrayList<FeedItem>();
							for (int i = 0; i < jsonNews.length(); i++) {
								FeedItem news = new FeedItem(jsonNews.getJSONObject(i));
								newsList.add(news);
							}

							CacheManager.cacheResponse(jsonResponse);

							// When the view is gone, the parsed page is dropped after the response
							// is cached; finally still resets the flags.
							if (recyclerView == null) {
								return;
							}

							if (freshness == DataFreshness.NewData) {
								// A fresh load recomputes allLoaded, so an earlier end-of-feed
								// state does not survive a refresh.
								allLoaded = TextUtils.isEmpty(nextFrom);
								adapter.setItems(newsList);
							} else {
								adapter.appendItems(newsList);
							}
							// Persists the whole adapter list, so the cached file grows with each
							// appended page.
							CacheManager.getFileStorage().writeList(newsKey(), adapter.getItems());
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
				}
		);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.goUp) {
			// Jumps to row 2 first, so the smooth scroll to the top covers only two rows however
			// far down the list is.
			recyclerView.scrollToPosition(2);
			recyclerView.smoothScrollToPosition(0);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("nothingToLoad", allLoaded);
		// The cursor is saved with the flag so that, after recreation, paging continues where it
		// stopped.
		outState.putString("next_from", nextFrom);
	}

	/**
	 * The key combines the signed-in user and the friend; for example, user 10 viewing friend 42
	 * gives news_from_friend10_42.
	 */
	protected String newsKey() {
		return "news_from_friend" + Session.getUserId() + "_" + userId;
	}

	@Override
	public void onLoadMore() {
		// When no cursor is held, as after showing only cached items, the first page is fetched
		// fresh instead of being appended.
		if (!loading && !allLoaded) {
			loadNews(TextUtils.isEmpty(nextFrom) ? DataFreshness.NewData : DataFreshness.OldData);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// userId and the saved paging state are read before the cache lookup because newsKey
		// depends on userId; the cached items are placed in the adapter before super runs.
		Bundle args = getArguments();
		userId = args.getLong("user_id");
		if (savedInstanceState != null) {
			allLoaded = savedInstanceState.getBoolean("nothingToLoad");
			nextFrom = savedInstanceState.getString("next_from");
		}

		adapter.setItems(CacheManager.getFileStorage().readList(newsKey(), FeedItem.class));
		super.onActivityCreated(savedInstanceState);

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null) {
			toolbarView = activity.findViewById(R.id.toolbar);
			bottomBarView = activity.findViewById(R.id.bottom_bar);

			if (Settings2.isBottomBar()) {
				ViewAnimator2.show(bottomBarView, false);
			}

			ThemeHelper.applyActionBarBackground(activity);
			activity.getSupportActionBar().setTitle(R.string.title_news);
			User user = CacheManager.getUserCache().getUser(userId);
			// The subtitle is the friend's name when it is already in the user cache and is
			// cleared otherwise.
			if (user != null)
				activity.getSupportActionBar().setSubtitle(user.getFullName());
			else
				activity.getSupportActionBar().setSubtitle(null);

			adapter.attachHeightSync(toolbarView, null, refreshLayout);
			if (bottomBarView != null) {
				adapter.addFooter();
			}
		}
		recyclerView.setBackgroundColor(ThemeColors.resolveColor(R.attr.theme_color_100));
		recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()) {
			@Override
			protected int getExtraLayoutSpace(RecyclerView.State state) {
				return 600;
			}
		});
		recyclerView.setAdapter(adapter);
		listController = new RecyclerScrollController(recyclerView, this);

		// On a fresh start, the first page is fetched when auto-update is enabled or the cache was
		// empty; after recreation, the restored items and cursor are used as they are.
		if (savedInstanceState == null) {
			if (Settings2.isUpdateNewsEnabled() || adapter.countItems() == 0) {
				loadNews(DataFreshness.NewData);
			}
		}
	}

	@Override
	public void onScrollOffset(int dx, int dy, boolean allowAnimation) {
		RecyclerScrollController.slideHeader(toolbarView, null, dy, allowAnimation);
		RecyclerScrollController.slideView(bottomBarView, dy);
		listController.setVisibleIfScrolledPast(goUpItem, 1);
	}

	@Override
	public void onRefresh() {
		loadNews(DataFreshness.NewData);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);

		goUpItem = menu.add(Menu.NONE, R.id.goUp, Menu.NONE, R.string.action_go_up);
		goUpItem.setIcon(StatusIcons.getTintedIcon(R.drawable.up, Color.WHITE));
		goUpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Sets the item's initial visibility from the current scroll position.
		listController.setVisibleIfScrolledPast(goUpItem, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			container.setPadding(0, 0, 0, 0);
		}
		View root = inflater.inflate(R.layout.fragment_list_refresh, container, false);

		recyclerView = root.findViewById(R.id.dataList);
		refreshLayout = root.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(this);

		return root;
	}
}

/*
 * Shows one news-feed variant, chosen by the "type" argument, fetched 20 items at a time using the
 * server's next_from cursor, with swipe-to-refresh and a file-cached copy of the list. onCreate
 * reads the type, onCreateView wires the refresh layout, and onActivityCreated builds the adapter
 * from the cache and may start a load. Scroll callbacks slide the toolbar, tabs and bottom bar,
 * and also store the list position in a static map so it survives the fragment being rebuilt. A
 * sequence counter makes sure that only the newest request's response or error changes state.
 */
package com.qualadex.vkontakte.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.attachment.AdsManager;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.attachment.RecyclerScrollController.LoadMoreListener;
import com.qualadex.vkontakte.attachment.RecyclerScrollController.ScrollOffsetListener;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment2 extends BaseRequestFragment implements
		SwipeRefreshLayout.OnRefreshListener, LoadMoreListener, ScrollOffsetListener {

	/**
	 * Static, so it is shared by all instances while the process lives; keyed by getStateKey, so
	 * each user and feed type keeps its own position.
	 */
	private static HashMap<String, Parcelable> scrollPositions = new HashMap<>();

	private RecyclerScrollController scrollHelper;
	private String type;

	private SwipeRefreshLayout swipeRefresh;
	private View toolbar, tabs, bottomBar;
	private MenuItem goUpItem;
	private boolean loading;
	private boolean endReached;
	private NewsFeedAdapter adapter;

	/**
	 * Null asks for the first page; an empty value from the server means there are no more pages.
	 */
	private String nextFrom;
	/**
	 * Each load increments this and captures the new value. For example, a refresh (seq 3) started
	 * while a load-more (seq 2) is still pending makes the seq 2 reply fail 2 != 3, so it is
	 * dropped.
	 */
	private int requestSeq;

	/**
	 * NewData clears the cursor before any request is built, so the request reads null and asks
	 * for the first page.
	 */
	private ApiRequest createRequest(final DataFreshness freshness) {
		if (freshness == DataFreshness.NewData) {
			nextFrom = null;
		}
		ApiRequest request;
		// "recommended" uses its own endpoint; the other named types set filters and sources on
		// the newsfeed call; any other type, including null, falls through to the ad-bearing
		// default.
		if ("recommended".equals(type)) {
			request = Session.newsfeedRequests.getRecommended(20, nextFrom);
		} else if ("friends".equals(type)) {
			request = Session.newsfeedRequests.getNewsfeed("post,photo,friend", "friends,following", 20, nextFrom, null);
		} else if ("groups".equals(type)) {
			request = Session.newsfeedRequests.getNewsfeed("post,photo,friend", "groups,pages", 20, nextFrom, null);
		} else if ("photos".equals(type)) {
			request = Session.newsfeedRequests.getNewsfeed("photo,wall_photo", "friends,following", 20, nextFrom, null);
		} else { // default feed, ads included
			// Ad state is prepared before buildAdsInfo() is read, so the parameters match this
			// request.
			AdsManager.refreshAdIds();
			request = Session.newsfeedRequests.getNewsfeed("post,photo,friend" + ",ads_post", null, 20, nextFrom, AdsManager.buildAdsInfo());
		}
		return request;
	}

	private void loadData(final DataFreshness freshness) {
		loading = true;
		swipeRefresh.setRefreshing(true);
		final int seq = ++requestSeq;
		ApiRequest request = createRequest(freshness);
		sendRequest(request, new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				if (seq != requestSeq) return;
				try {
					JSONObject responseJSON = response.json.getJSONObject("response");
					// optString yields an empty string when the key is absent, which endReached
					// below treats as the end.
					String newNextFrom = responseJSON.optString("next_from");
					// The raw response is handed to the cache before the items are parsed.
					CacheManager.cacheResponse(responseJSON);
					JSONArray itemsJSON = responseJSON.getJSONArray("items");
					List<FeedItem> items = new ArrayList<>();
					for (int i = 0; i < itemsJSON.length(); i++) {
						FeedItem item = new FeedItem(itemsJSON.getJSONObject(i));
						items.add(item);
						if (item.isAd()) {
							AdsManager.CacheHelper.logLoad(item);
						}
					}

					// The view may have been destroyed while the request ran; the finally block
					// still runs.
					if (recyclerView == null) {
						return;
					}
					// The cursor advances only after every item has parsed, so a failed parse
					// leaves it in place for a retry.
					nextFrom = newNextFrom;
					endReached = TextUtils.isEmpty(nextFrom);
					if (freshness == DataFreshness.NewData) {
						adapter.setItems(items);
					} else {
						adapter.appendItems(items);
					}
					CacheManager.getFileStorage().writeList(getStateKey(), adapter.getItems());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					loading = false;
					swipeRefresh.setRefreshing(false);
					// When the invisible setting is on, an offline call follows every success
					// callback that passes the sequence check, even one whose parsing failed.
					if (Settings2.isInvisible()) Session.accountMethods.setOffline().execute();
				}
			}

			@Override
			public void onError(ApiError error) {
				// Stale errors are ignored too, so they cannot stop the spinner of a newer
				// request.
				if (seq != requestSeq) return;
				loading = false;
				swipeRefresh.setRefreshing(false);
				super.onError(error);
			}
		});
	}

	/**
	 * Any exception while applying the stored state is only printed, leaving the list at its
	 * current position.
	 */
	private void restoreScrollPosition() {
		try {
			Parcelable state = scrollPositions.get(getStateKey());
			if (state != null) {
				recyclerView.getLayoutManager().onRestoreInstanceState(state);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.goUp) {
			// Jumping to position 2 first keeps the smooth scroll to the top short, however deep
			// the list is.
			recyclerView.scrollToPosition(2);
			recyclerView.smoothScrollToPosition(0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cursor is saved with the end flag, so load-more continues from the same page after
		// recreation.
		outState.putBoolean("nothingToLoad", endReached);
		outState.putString("next_from", nextFrom);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		restoreScrollPosition();
	}

	protected String getStateKey() {
		// For example, user 5 with type "friends" gives "news5friends"; a null type gives
		// "news5null".
		return "news" + Session.getUserId() + type;
	}

	@Override
	public void onLoadMore() {
		if (!loading && !endReached) loadData(DataFreshness.OldData);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Restored before the adapter is built, so any load started below uses the saved cursor.
		if (savedInstanceState != null) {
			endReached = savedInstanceState.getBoolean("nothingToLoad");
			nextFrom = savedInstanceState.getString("next_from");
		}
		// The adapter is built from the cache only once per fragment instance and kept when the
		// view is recreated.
		if (adapter == null) {
			adapter = new NewsFeedAdapter();
			List<FeedItem> items = CacheManager.getFileStorage().readList(getStateKey(),
					FeedItem.class);
			adapter.setItems(items);
			// This applies only on a fresh creation, and it loads when auto-update is enabled or
			// the cache was empty.
			if (savedInstanceState == null)
			if (Settings2.isUpdateNewsEnabled() || adapter.countItems() ==
					0) {
				loadData(DataFreshness.NewData);
			}
		}
		super.onActivityCreated(savedInstanceState);

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null) {
			toolbar = activity.findViewById(R.id.toolbar);
			tabs = activity.findViewById(R.id.tabs);
			bottomBar = activity.findViewById(R.id.bottom_bar);
			if (Settings2.isBottomBar()) ViewAnimator2.show(bottomBar, false);
			ThemeHelper.applyActionBarBackground(activity);
			adapter.attachHeightSync(toolbar, tabs, swipeRefresh);
			if (bottomBar != null) adapter.addFooter();
			((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
		}
		recyclerView.setBackgroundColor(ThemeColors.getThemeColor100());
		// 600 px of extra layout space is laid out beyond the visible area.
		LinearLayoutManager layoutManager = new LinearLayoutManager(Program.getAppContext()) {
			@Override
			protected int getExtraLayoutSpace(RecyclerView.State state) {
				return 600;
			}
		};
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		scrollHelper = new RecyclerScrollController(recyclerView, this);
		// Must follow setLayoutManager, because the saved state is applied to the layout manager.
		restoreScrollPosition();
	}

	@Override
	public void onScrollOffset(int dx, int dy, boolean byUser) {
		RecyclerScrollController.slideHeader(toolbar, tabs, dy, byUser);
		RecyclerScrollController.slideView(bottomBar, dy);
		scrollHelper.setVisibleIfScrolledPast(goUpItem, 1);
		// The position is stored on every scroll event, so it always reflects the latest offset.
		scrollPositions.put(getStateKey(), recyclerView.getLayoutManager().onSaveInstanceState());
	}

	@Override
	public void onRefresh() {
		loadData(DataFreshness.NewData);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The type is read before super.onCreate, and the fragment requires arguments.
		type = getArguments().getString("type");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		goUpItem = menu.add(Menu.NONE, R.id.goUp, Menu.NONE, R.string.action_go_up);
		goUpItem.setIcon(StatusIcons.getTintedIcon(R.drawable.up, Color.WHITE));
		goUpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Sets the item's initial visibility from the current scroll position, using the
		// controller created in onActivityCreated.
		scrollHelper.setVisibleIfScrolledPast(goUpItem, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) container.setPadding(0, 0, 0, 0);
		View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		swipeRefresh.setOnRefreshListener(this);
		return view;
	}
}

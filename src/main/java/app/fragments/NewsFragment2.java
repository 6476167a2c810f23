/*
 * Shows one news feed tab as a pull-to-refresh list, and the "type" argument picks both the
 * request filters and the cache key. During B0 the adapter is filled from the file cache. A
 * network load starts when there is no saved state and either the update setting is on or the
 * cache was empty. Refresh and load-more both go through loadItems, which pages with the server's
 * next_from cursor, replaces or appends posts, and writes the whole list back to the cache. Scroll
 * positions live in a static map per cache key, and every scroll callback also slides the toolbar,
 * tabs and bottom bar.
 */
package app.fragments;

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

import app.adapter.NewsFeedAdapter;
import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import app.cache.CacheManager;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import app.vk.model.Post;
import api.requests.AccountRequests;
import api.requests.NewsfeedRequests;
import app.resources.Settings2;
import app.ui.DataAge;
import app.ui.DrawableCache;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.ui.ViewVisibility;
import app.attachments.AdsTracker;
import app.attachments.RecyclerScrollHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnScrollPositionListener {
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Paging cursor from the last response; null asks for the newest page, and createRequest
	 * resets it for every NewData load.
	 */
	private String nextFrom;
	private String type;
	/**
	 * Set by loadItems and cleared by both callbacks, so onLoadMore never starts a second page
	 * while one is in flight.
	 */
	private boolean loading;
	/**
	 * Set when a response carries no next_from; it is saved under the key "nothingToLoad".
	 */
	private boolean endOfList;

	private View toolbar;
	private View tabs;
	private View bottomBar;

	private NewsFeedAdapter adapter;

	private MenuItem goUpItem;
	private RecyclerScrollHelper scrollHelper;

	/**
	 * Static, so it outlives this fragment instance and its views; each user and feed type gets
	 * its own entry, and nothing here ever removes one.
	 */
	private static HashMap<String, Parcelable> scrollStates = new HashMap<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			container.setPadding(0, 0, 0, 0);
		}
		View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);
		mRecyclerView = v.findViewById(R.id.dataList);
		refreshLayout = v.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(this);
		return v;
	}

	@Override
	public void H0(Bundle savedInstanceState) {
		// Read before anything else because getCacheKey and createRequest both depend on it; a
		// missing argument leaves it null, which makes the key end in "null" and selects the
		// default feed.
		type = G().getString("type");

		super.H0(savedInstanceState);

		R1(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		goUpItem = menu.add(0, R.id.goUp, 0, R.string.action_go_up);
		goUpItem.setIcon(DrawableCache.getTintedDrawable(2131231863, Color.WHITE));
		goUpItem.setShowAsAction(2);
		// Relies on scrollHelper having already been created in B0.
		scrollHelper.updateMenuItemForTop(goUpItem, 1);
	}

	@Override
	public boolean V0(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goUp:
				mRecyclerView.k1(2);
				mRecyclerView.s1(0);
				return true;
		}

		return super.V0(item);
	}

	@Override
	public void B0(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			endOfList = savedInstanceState.getBoolean("nothingToLoad");
			nextFrom = savedInstanceState.getString("next_from");
		}
		// The adapter is kept across view re-creation in the same instance, so the cache is read
		// and the first load started at most once per instance.
		if (adapter == null) {
			adapter = new NewsFeedAdapter();
			adapter.setItems(CacheManager.getFileCache().load(getCacheKey(), Post.class));
			// Example: with the update setting off and 30 cached posts, no request is sent; with
			// an empty cache, a NewData load starts even when the setting is off.
			if (savedInstanceState == null && (Settings2.isUpdateNewsEnabled() || adapter.itemCount() == 0)) {
				loadItems(DataAge.NewData);
			}
		}

		super.B0(savedInstanceState);

		AppCompatActivity a = (AppCompatActivity) B();
		if (a != null) {
			toolbar = a.findViewById(R.id.toolbar);
			tabs = a.findViewById(R.id.tabs);
			bottomBar = a.findViewById(R.id.bottom_bar);
			if (Settings2.isBottomBarEnabled()) {
				ViewVisibility.setVisibleWithAnimation(bottomBar, false);
			}
			ThemeUtils.getActionBarDrawable(a);
			adapter.adjustListPadding(toolbar, tabs, refreshLayout);
			if (bottomBar != null) {
				adapter.addBottomSpacer();
			}
			((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
		}

		mRecyclerView.setBackgroundColor(ThemeColors.themeColor100());
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(Program.getAppContext()) {
			@Override
			protected int k2(RecyclerView.b0_2 state) {
				return 600;
			}
		};
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setAdapter(adapter);
		scrollHelper = new RecyclerScrollHelper(mRecyclerView, this);
		// Runs after the layout manager and adapter are attached, because the saved state is
		// applied to that layout manager.
		restoreScrollPosition();
	}

	protected String getCacheKey() {
		// For user 42 with type "friends" this gives "news42friends"; the same key names both the
		// file cache entry and the scrollStates entry.
		return "news" + Session.getUserId() + type;
	}

	private void restoreScrollPosition() {
		// Any failure here is printed and ignored, and the list stays at its default position.
		try {
			Parcelable position = scrollStates.get(getCacheKey());

			if (position != null) {
				mRecyclerView.getLayoutManager().onRestoreInstanceState(position);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void h1(Bundle savedInstanceState) {
		super.h1(savedInstanceState);
		restoreScrollPosition();
	}

	@Override
	public void d1(Bundle outState) {
		super.d1(outState);
		// These keys must match the ones read back in B0.
		outState.putBoolean("nothingToLoad", endOfList);
		outState.putString("next_from", nextFrom);
	}

	@Override
	public void onRefresh() {
		loadItems(DataAge.NewData);
	}

	@Override
	public void onLoadMore() {
		// Scroll callbacks near the end can fire many times, and these guards let at most one page
		// request run.
		if (loading) {
			return;
		}
		if (endOfList) {
			return;
		}
		loadItems(DataAge.OldData);
	}

	@Override
	public void onScrolled(int topPosition, int yOffset, boolean imagesOnly) {
		RecyclerScrollHelper.translateHeader(toolbar, tabs, yOffset, imagesOnly);
		RecyclerScrollHelper.translateView(bottomBar, yOffset);
		scrollHelper.updateMenuItemForTop(goUpItem, 1);
		// Saved on every scroll callback, so the map always holds the latest position for this
		// key.
		scrollStates.put(getCacheKey(), mRecyclerView.getLayoutManager().d1());
	}

	private ApiRequest createRequest(DataAge age) {
		if (age == DataAge.NewData) {
			// A fresh load drops the cursor so the server starts from the top; OldData keeps it
			// and continues after the last page.
			nextFrom = null;
		}

		if ("recommended".equals(type)) {
			return NewsfeedRequests.getRecommended(20, nextFrom);
		} else if ("friends".equals(type)) {
			return NewsfeedRequests.getNewsfeed("post,photo,friend", "friends,following", 20, nextFrom, null);
		} else if ("groups".equals(type)) {
			return NewsfeedRequests.getNewsfeed("post,photo,friend", "groups,pages", 20, nextFrom, null);
		} else if ("photos".equals(type)) {
			return NewsfeedRequests.getNewsfeed("photo,wall_photo", "friends,following", 20, nextFrom, null);
		} else {
			String filters = "post,photo,friend";
			AdsTracker.refresh();
			return NewsfeedRequests.getNewsfeed(filters + ",ads_post", null, 20, nextFrom, AdsTracker.buildInfoJson());
		}
	}

	private void loadItems(final DataAge age) {
		// Both flags are set before the request is queued, and each callback path clears them
		// again.
		loading = true;
		refreshLayout.setRefreshing(true);
		addRequest(createRequest(age), new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse apiResponse) {
				try {
					JSONObject object = apiResponse.json;

					JSONObject response = object.getJSONObject("response");
					// optString yields an empty string when the key is absent, so a response
					// without a cursor marks the end of the list.
					nextFrom = response.optString("next_from");
					if (TextUtils.isEmpty(nextFrom)) {
						endOfList = true;
					}

					CacheManager.loadProfilesAndGroups(response);
					JSONArray items = response.getJSONArray("items");

					List<Post> data = new ArrayList<>();
					for (int i = 0; i < items.length(); i++) {
						Post post = new Post(items.getJSONObject(i));
						data.add(post);
						if (post.isAd()) {
							AdsTracker.ImpressionTracker.trackLoad(post);
						}
					}

					// When there is no list view, the parsed posts are dropped and the cache is
					// not written, but the finally block still clears the loading state.
					if (mRecyclerView != null) {
						// NewData replaces the list and OldData appends to it; either way the full
						// adapter list is then written to the cache.
						if (age == DataAge.NewData) {
							endOfList = TextUtils.isEmpty(nextFrom);
							adapter.setItems(data);
						} else {
							adapter.addItems(data);
						}

						CacheManager.getFileCache().save(getCacheKey(), adapter.getItems());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					loading = false;
					refreshLayout.setRefreshing(false);

					// Runs after every successful response, even one that failed to parse,
					// whenever the invisible setting is on.
					if (Settings2.isInvisibleEnabled()) {
						AccountRequests.setOffline().execute();
					}
				}
			}

			@Override
			public void onError(ApiError error) {
				// Loading state is cleared before the base error handling runs.
				loading = false;
				refreshLayout.setRefreshing(false);

				super.onError(error);
			}
		});
	}
}

/*
 * Base for searchable lists of API objects, where subclasses supply the request, the cache key and
 * the item class. Typing goes through search(), which waits 750 ms before queryRunnable calls
 * requestData, so quick keystrokes send one request. requestData loads page one or appends the
 * next page. It tracks loading and endReached so paging via onLoadMore never overlaps or runs past
 * the server's count. Each result is saved to the file cache so a recreated fragment can restore
 * its list without a new request. A subclass must assign adapter before calling super.H0.
 */
package search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import app.adapter.DataAdapter;
import app.cache.CacheManager;
import app.fragments.BaseFragment;
import app.attachments.RecyclerScrollHelper;
import app.ui.DataAge;
import app.ui.DrawableCache;
import app.ui.ThemeUtils;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;

import app.vk.model.ApiObject;

import decoration.SpacingDecoration;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSearchFragment<T extends ApiObject> extends BaseFragment
		implements RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnScrollPositionListener, RecyclerScrollHelper.OnLoadMoreListener,
		LocationSearchDialog.FilterCallback {

	/**
	 * Set by subclasses. When null, the options menu item does nothing.
	 */
	protected LocationSearchDialog optionsFragment;

	protected DataAdapter<T> adapter;
	private RecyclerScrollHelper scrollHelper;
	private boolean loading = false;
	private boolean endReached = false;

	private SearchView searchView;
	private String queryString;
	private View toolbar;
	private View tabs;
	/**
	 * Current filter set, replaced by the options dialog through onFiltersChanged and passed to
	 * every createRequest call.
	 */
	private JSONObject options = new JSONObject();

	// runs the search once no request is in progress
	private final Runnable queryRunnable = new Runnable() {
		@Override
		public void run() {

			// While a request is in flight, the search is postponed by another 750 ms rather than
			// dropped, so the latest query still runs once loading clears.
			if (loading) {
				recyclerView.removeCallbacks(queryRunnable);
				recyclerView.postDelayed(queryRunnable, 750);
			}
			else {
				requestData(DataAge.NewData);
			}
		}
	};

	private void requestData(final DataAge dataAge) {

		loading = true;
		// A fresh search resets paging. Old data continues at the current item count, e.g. with 40
		// items loaded the next request uses offset 40.
		if (dataAge == DataAge.NewData) endReached = false;

		int offset;
		if (dataAge == DataAge.NewData) offset = 0;
		else offset = adapter.itemCount();

		ApiRequest request = createRequest(queryString, offset, options);
		addRequest(request, new ApiRequest.ApiCallback() {
			@Override
			public void onResponse(ApiResponse response) {

				try {
					JSONObject responseObject = response.json.getJSONObject("response");
					// Lets subclasses read extra fields of the response object before its items
					// are parsed.
					onResponseReceived(responseObject);
					JSONArray items = responseObject.getJSONArray("items");
					List<T> itemList = ApiObject.parseList(items, getItemClass());

					if (dataAge == DataAge.NewData)
						adapter.setItems(itemList);
					else
						adapter.addItems(itemList);

					// Paging stops once the server's total is covered, e.g. a count of 45 is
					// reached after pages of 20, 20 and 5. A missing count reads as 0 and stops
					// paging at once.
					if (responseObject.optInt("count") <= adapter.itemCount()) {
						endReached = true;
					}
					// The whole list is saved after every page, so a restore shows everything that
					// was loaded, not just the last page.
					CacheManager.getFileCache().save(getCacheKey(), adapter.getItems());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finally {
					// Cleared in finally and in onError, so a parse failure or an API error cannot
					// leave paging blocked.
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

	protected abstract ApiRequest createRequest(String query, int offset, JSONObject filters);
	protected void onResponseReceived(JSONObject response) {}
	protected abstract String getCacheKey();
	protected abstract Class<T> getItemClass();

	@Override
	public void B0(Bundle savedInstanceState) {
		super.B0(savedInstanceState);

		AppCompatActivity activity = (AppCompatActivity) B();
		if (activity != null) {
			toolbar = activity.findViewById(R.id.toolbar);
			tabs = activity.findViewById(R.id.tabs);
			// Pads the list below the activity's toolbar and tabs. This assumes the tabs view is a
			// SlidingTabLayout.
			adapter.adjustListPadding(toolbar, tabs, null);
			((SlidingTabLayout) tabs).setViewTranslationYtoZeroIfScroll(tabs, toolbar);
		}

		recyclerView.h(new SpacingDecoration(B(), 1));
		recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
		recyclerView.setAdapter(adapter);
		// The scroll helper reports clicks, scroll offsets and load-more requests back to this
		// fragment through the three listener interfaces.
		scrollHelper = new RecyclerScrollHelper(recyclerView, this);
	}

	protected final void search(String query) {
		this.queryString = query;
		// Any search still pending is cancelled, so only the last query within 750 ms is sent.
		recyclerView.removeCallbacks(queryRunnable);
		recyclerView.postDelayed(queryRunnable, 750);
	}

	@Override
	public void H0(Bundle savedInstanceState) {
		super.H0(savedInstanceState);

		R1(true);
		// On recreation, the saved query and the cached list are restored without a network call.
		// A first start loads results for an empty query.
		if (savedInstanceState != null) {
			queryString = savedInstanceState.getString("queryString");
			adapter.setItems(CacheManager.getFileCache().load(getCacheKey(), getItemClass()));
		}
		else {
			requestData(DataAge.NewData);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		Activity activity = B();
		if (activity == null) return;

		searchView = new SearchView(((AppCompatActivity) activity).I().k());
		searchView.setQueryHint(i0(R.string.action_search));
		ThemeUtils.hideSearchCursor(searchView);
		// Item id 1 holds the search box. Item id 7 opens the filter dialog and is handled in V0.
		MenuItem searchItem = menu.add(0, 1, 1, R.string.action_search);
		searchItem.setActionView(searchView);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem optionsItem = menu.add(1, 7, 0, R.string.title_search_options);
		Drawable drawable = DrawableCache.getTintedDrawable(R.drawable.filter, Color.WHITE);
		optionsItem.setIcon(drawable);
		optionsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


		// A restored query is shown in an expanded search box, but without focus, so the keyboard
		// does not pop up.
		if (!TextUtils.isEmpty(queryString)) {

			searchView.setIconified(false);
			searchView.setQuery(queryString, false);
			searchView.clearFocus();
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean b(String query) {

				Activity activity = B();
				if (activity != null) {

					View focusedView = activity.getCurrentFocus();
					if (focusedView != null) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
						focusedView.clearFocus();
					}
				}
				return a(query);
			}

			@Override
			public boolean a(String query) {
				search(query);
				return false;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Expanding the box searches for the empty string, and closing it searches for
				// null. Both still trigger a reload after the delay.
				search("");
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				search(null);
				return false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container != null) container.setPadding(0, 0, 0, 0);

		View view = inflater.inflate(R.layout.fragment_list, container, false);
		recyclerView = view.findViewById(R.id.dataList);
		return view;
	}

	@Override
	public void M0() {

		if (searchView != null) {
			// Detaches the listeners and drops the SearchView so they no longer point at this
			// fragment.
			searchView.setOnQueryTextListener(null);
			searchView.setOnSearchClickListener(null);
			searchView.setOnCloseListener(null);
			searchView = null;
		}
		super.M0();
	}

	@Override
	public boolean V0(MenuItem item) {

		switch (item.getItemId()) {
			case 7:
				if (optionsFragment != null) {
					// The dialog gets the current filters and this fragment as callback, so its
					// changes come back through onFiltersChanged.
					optionsFragment.setFilterParams(options, this);
					optionsFragment.s2(Q(), optionsFragment.k0());
				}
				break;
			case android.R.id.home:
				// Up navigation empties the list.
				adapter.clearItems();
				break;
			default:
				return super.V0(item);
		}

		return true;
	}

	@Override
	public void d1(Bundle savedInstanceState) {

		super.d1(savedInstanceState);

		savedInstanceState.putString("queryString", queryString);
		adapter.saveState(savedInstanceState);
	}

	@Override
	public void onFiltersChanged(JSONObject options) {
		this.options = options;
		// Applies new filters at once as a fresh search, skipping the 750 ms delay unless a
		// request is in flight, in which case the search is postponed like a typed query.
		queryRunnable.run();
	}

	@Override
	public void onLoadMore() {

		// Further pages are only fetched for a non-empty query, so results for an empty query
		// never page.
		if (!loading && !endReached && !TextUtils.isEmpty(queryString))
			requestData(DataAge.OldData);
	}

	@Override
	public void onScrolled(int dx, int dy, boolean onScreenChange) {
		RecyclerScrollHelper.translateHeader(toolbar, tabs, dy, onScreenChange);
	}
}

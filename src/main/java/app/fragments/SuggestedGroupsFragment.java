/*
 * Shows suggested communities for one user, first from a file cache and then from a fresh API
 * reply. B0 builds the adapter from the cached list, hooks the activity's toolbar, tabs and bottom
 * bar into scroll handling, and calls loadSuggestedGroups only on first creation, not on restore.
 * The reply callback refills the groups list, puts it into adapter section 0 and saves it back
 * under cacheKey(). That key depends on userId, which only H0 sets. Clicks either return the
 * chosen item to the caller or open the group.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import app.adapter.GroupListAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.decoration.SpacingDecoration;
import app.resources.Settings2;
import app.ui.Navigator;
import app.ui.ViewVisibility;
import app.vk.model.Group2;

public class SuggestedGroupsFragment extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnScrollPositionListener {
	/**
	 * Read from the "user_id" argument in H0 and used only to build the cache key; it is 0 until
	 * then.
	 */
	private long userId;
	/**
	 * From the "for_select" argument; when true, a click returns the item through
	 * Program.vkStorage instead of opening the group.
	 */
	private boolean forSelect;
	/**
	 * These three views belong to the host activity and are looked up in B0; they stay null if the
	 * activity is null there, and onScrolled passes them on as they are.
	 */
	private View toolbarView;
	private View tabsView;
	private View bottomBarView;
	private RecyclerScrollHelper scrollHelper;
	/**
	 * Replaced in B0 by whatever the file cache returns, then cleared and refilled by each API
	 * reply.
	 */
	private List<Group2> groups = new ArrayList<>();
	private boolean loading = false;
	private GroupListAdapter adapter;

	/**
	 * Requests suggestions based on a fixed list of three group ids and replaces the first adapter
	 * section with the filtered result.
	 */
	private void loadSuggestedGroups() {
		List<Long> ids = new ArrayList<>();
		ids.add(75778350L);
		ids.add(116204093L);
		ids.add(139085104L);
		addRequest(Session.groupsRequests.getSuggestedGroups(ids), new ApiRequest.ApiCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				try {
					// A reply without a "response" object or "items" array makes these calls
					// throw, which ends in the catch below and leaves the shown list and the cache
					// unchanged.
					JSONObject responseObject = response.json.getJSONObject("response");
					JSONArray items = responseObject.getJSONArray("items");
					if (items == null) {
						return;
					}
					// Guards against a null list before clear(); afterwards the list holds only
					// entries that pass the filter below.
					if (groups == null) {
						groups = new ArrayList<>();
					}
					groups.clear();
					for (int i = 0; i < items.length(); ++i) {
						// Entries that are not JSON objects are skipped, so one bad entry does not
						// fail the whole reply.
						JSONObject o = items.optJSONObject(i);
						if (o == null) {
							continue;
						}

						// Only types "group" and "page" are kept; any other or missing type is
						// dropped.
						String type = o.optString("type");
						if ("group".equals(type) || "page".equals(type)) {
							// Уже вступили - не показывать
							Group2 g = new Group2(o);
							if (!g.isMember) {
								groups.add(g);
							}
						}
					}

					// Section 0 is the one added with a null title in B0; the same filtered list
					// is then saved, so the next start shows it at once.
					adapter.setSectionItems(0, groups);

					CacheManager.getFileCache().save(cacheKey(),groups);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void B0(Bundle savedInstanceState) {
		adapter = new GroupListAdapter();
		// The cached list is shown before any network reply arrives; for userId 42 this reads key
		// "suggested_groups42".
		groups = CacheManager.getFileCache().load(cacheKey(), Group2.class);
		adapter.addSection(null, groups);
		super.B0(savedInstanceState);

		AppCompatActivity actionBarActivity = (AppCompatActivity) B();
		if (actionBarActivity != null) {
			toolbarView = actionBarActivity.findViewById(R.id.toolbar);
			tabsView = actionBarActivity.findViewById(R.id.tabs);
			bottomBarView = actionBarActivity.findViewById(R.id.bottom_bar);

			// With the bottom bar setting on, setVisibleWithAnimation is called with false for
			// that bar on this screen.
			if (Settings2.isBottomBarEnabled()) {
				ViewVisibility.setVisibleWithAnimation(bottomBarView, false);
			}

			// Spacing is tied to the toolbar and tabs, and footer space is added only when the
			// activity has a bottom bar view.
			adapter.attachScrollSpacer(toolbarView, tabsView, null);

			if (bottomBarView != null) {
				adapter.addFooterSpace();
			}

			((SlidingTabLayout)tabsView).setViewTranslationYtoZeroIfScroll(tabsView, toolbarView);
		}

		recyclerView.h(new SpacingDecoration(B(), 1));
		recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
		recyclerView.setAdapter(adapter);
		// The helper reports clicks to onItemClick and scroll deltas to onScrolled, because this
		// fragment implements both listeners.
		scrollHelper = new RecyclerScrollHelper(recyclerView, this);

		// On restore, only the cached list is shown; a network load starts only when there is no
		// saved state.
		if (savedInstanceState == null) {
			loadSuggestedGroups();
		}
	}

	@Override
	public void H0(Bundle savedInstanceState) {
		super.H0(savedInstanceState);
		// Missing keys give 0 for user_id and false for for_select.
		Bundle args = G();
		userId = args.getLong("user_id");
		forSelect = args.getBoolean("for_select");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			container.setPadding(0, 0, 0, 0);
		}
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		// Stores the list in the inherited recyclerView field, which B0 then sets up.
		recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
		return v;
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		// The id is read up front but used only when opening the group.
		long groupId = adapter.getItemId(position);
		if (forSelect) {
			// In select mode the chosen item is placed in Program.vkStorage and this screen is
			// closed.
			Program.vkStorage = adapter.getItem(position);
			goBack();
		} else {
			Navigator.openGroup(groupId);
		}
	}

	@Override
	public void onScrolled(int firstVisibleItem, int scrollDiff, boolean isAnimating) {
		// Toolbar and tabs shift together by the scroll delta, and the bottom bar shifts by the
		// same delta on its own.
		RecyclerScrollHelper.translateHeader(toolbarView, tabsView, scrollDiff, isAnimating);
		RecyclerScrollHelper.translateView(bottomBarView, scrollDiff);
	}

	/**
	 * One cache entry per user: userId 42 gives "suggested_groups42".
	 */
	private String cacheKey() {
		return "suggested_groups" + userId;
	}
}

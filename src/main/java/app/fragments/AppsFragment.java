/*
 * Shows the current user's app list in a RecyclerView. onActivityCreated fills the adapter from
 * the file cache keyed by user id and wires up the list. It fetches fresh data only on a first
 * start, when there is no saved state. loadApps replaces the adapter's items with the response
 * items and writes them back to the cache, so the next start shows them at once. Item clicks open
 * the item's group by platformId, and scrolling moves the toolbar.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.core.ApiRequest;
import api.core.ApiResponse;
import api.core.Session;
import app.adapter.AppListAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.decoration.SpacingDecoration;
import app.ui.GroupOpener;
import app.ui.ThemeUtils;
import app.vk.model.App;

public class AppsFragment extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnScrollPositionListener {
	private RecyclerScrollHelper listLoader;
	private AppListAdapter adapter;
	private View toolbarView;

	private void loadApps() {
		addRequest(Session.apps.getApps(), new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) throws JSONException {
				JSONObject json = response.json.getJSONObject("response");
				JSONArray games = json.getJSONArray("items");
				if (games == null) return;
				// Each array element becomes an App; optJSONObject gives null for an element that
				// is not an object, and that null is passed to the App constructor as is.
				List<App> list = new ArrayList<>(games.length());
				for (int i = 0; i < games.length(); i++)
					list.add(new App(games.optJSONObject(i)));
				adapter.setItems(list);
				// The cache is written only after a successful response, replacing this user's
				// previous list.
				CacheManager.getFileCache().save(cacheKey(), adapter.getItems());
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		Bundle args = getArguments();

		adapter = new AppListAdapter();

		// The cached items are shown first; the network reply replaces them later.
		adapter.setItems(CacheManager.<App>getFileCache().load(cacheKey(), App.class));

		super.onActivityCreated(savedState);

		AppCompatActivity activity = (AppCompatActivity) getActivity();

		// getActivity() can be null when the fragment is detached; then the title, toolbar and
		// padding setup are skipped, and toolbarView stays null when onScrolled passes it on.
		if (activity != null) {
			activity.getSupportActionBar().setTitle(R.string.title_games);
			activity.getSupportActionBar().setSubtitle(null);
			ThemeUtils.getActionBarDrawable(activity);

			toolbarView = activity.findViewById(R.id.toolbar);
			adapter.adjustListPadding(toolbarView, null, null);
		}

		recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), RecyclerView.VERTICAL).withSpacingRes(R.dimen.m_size_96));
		recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
		recyclerView.setAdapter(adapter);
		listLoader = new RecyclerScrollHelper(recyclerView, this);

		// A restored fragment skips the request and shows only the cached items.
		if (savedState == null) loadApps();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) container.setPadding(0, 0, 0, 0);
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		recyclerView = v.findViewById(R.id.dataList);
		return v;
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		App item = adapter.getItem(position);
		GroupOpener.openGroup(getActivity(), item.platformId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onScrolled(int dx, int dy, boolean skipRecycled) {
		RecyclerScrollHelper.translateHeader(toolbarView, null, dy, skipRecycled);
	}

	/**
	 * Keyed by user id, so accounts never share a cached list; for example, user 42 uses apps42.
	 */
	private String cacheKey() {
		return "apps" + Session.getUserId();
	}
}

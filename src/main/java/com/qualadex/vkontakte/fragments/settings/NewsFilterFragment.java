/*
 * A settings screen that lists the users and groups the news-feed filter is hiding, in two adapter
 * sections: people (index 0) and groups (index 1). onActivityCreated fills both sections from the
 * file cache, so the list shows at once, then triggers onRefresh. onRefresh calls loadFilterItems,
 * which asks the API for the banned lists, replaces each section that came back and writes it to
 * the cache. The loading flag keeps a second request from starting while one is in flight, and the
 * swipe spinner follows that flag.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.SettingsActivity;
import com.qualadex.vkontakte.adapter.FilterAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.Navigator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFilterFragment extends PreferenceFragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollController.ItemClickListener, RecyclerScrollController.TouchInterceptor {
	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	private FilterAdapter adapter;
	/**
	 * True from the start of a request until its success or error callback finishes; onRefresh
	 * checks it so overlapping pulls start no second request.
	 */
	private boolean loading;

	/**
	 * Cache key prefix scoped to the signed-in account, so each account keeps its own lists; for
	 * user id 42 the user list is stored under "news_filter42user".
	 */
	private String buildFilterKey() {
		return "news_filter" + Session.getUserId();
	}

	private void loadFilterItems() {
		loading = true;
		refreshLayout.setRefreshing(true);

		Session.newsfeedRequests
				.getBanned()
				.execute(new ApiRequest.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						// Any parse failure, including a missing "response" object, lands in the
						// catch, and the finally block still clears the loading state.
						try {
							JSONObject jResponse = response.json.optJSONObject("response");
							JSONArray jUsers = jResponse.optJSONArray("profiles");
							// A section is replaced only when its array is present, so a missing
							// array leaves the cached entries shown.
							if (jUsers != null) {
								ArrayList<ApiObject> items = new ArrayList<>(jUsers.length());
								for (int i = 0; i < jUsers.length(); i++) {
									items.add(new User(jUsers.getJSONObject(i)));
								}
								// Section 0 is the people section only because onActivityCreated
								// adds it first.
								adapter.setSectionItems(0, items);
								// Writes back what the adapter now holds, so the next screen open
								// starts from this result.
								CacheManager.getFileStorage().writeList(buildFilterKey() + "user", adapter.getSectionItems(0));
							}
							JSONArray jGroups = jResponse.optJSONArray("groups");
							if (jGroups != null) {
								ArrayList<ApiObject> items = new ArrayList<>(jGroups.length());
								for (int i = 0; i < jGroups.length(); i++) {
									items.add(new Group(jGroups.getJSONObject(i)));
								}
								adapter.setSectionItems(1, items);
								CacheManager.getFileStorage().writeList(buildFilterKey() + "group", adapter.getSectionItems(1));
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							loading = false;
							refreshLayout.setRefreshing(false);
						}
					}

					@Override
					public void onError(ApiError error) {
						// Flags are cleared before delegating so the spinner stops even if the
						// default error handling shows a message.
						loading = false;
						refreshLayout.setRefreshing(false);
						super.onError(error);
					}
				});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter and its two cached sections are set up before the list is bound below; the
		// order of addSection calls fixes the section indices used by loadFilterItems.
		adapter = new FilterAdapter();
		adapter.setListType("news_filter");
		ArrayList<ApiObject> users = new ArrayList<>(CacheManager.getFileStorage().readList(buildFilterKey() + "user", User.class));
		adapter.addSection(getString(R.string.title_people), users);
		ArrayList<ApiObject> groups = new ArrayList<>(CacheManager.getFileStorage().readList(buildFilterKey() + "group", Group.class));
		adapter.addSection(getString(R.string.title_groups), groups);
		super.onActivityCreated(savedInstanceState);

		SettingsActivity sA = (SettingsActivity) getActivity();
		if (sA != null) {
			sA.getSupportActionBar().setTitle(R.string.pref_news_filter_title);
		}

		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
		recyclerView.setAdapter(adapter);
		// Connects item clicks and touch handling on the list to this fragment through the
		// ItemClickListener and TouchInterceptor methods below.
		new RecyclerScrollController(recyclerView, this);

		// A fresh creation loads from the network; on recreation only the cached lists are shown
		// until the user pulls to refresh.
		if (savedInstanceState == null) {
			onRefresh();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			// Clears the padding of the settings container so the list reaches its edges.
			container.setPadding(0, 0, 0, 0);
		}
		View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(this);
		return view;
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter so the RecyclerView no longer holds it after the fragment is gone.
		recyclerView.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public boolean isTouchEnabled() {
		return true;
	}

	@Override
	public void onChildTouched(int position) {

	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		// Passes the adapter's item id at the clicked position to Navigator.openUser for both
		// sections.
		Navigator.openUser(adapter.getItemId(position), false);
	}

	@Override
	public void onRefresh() {
		if (!loading) {
			loadFilterItems();
		}
	}
}

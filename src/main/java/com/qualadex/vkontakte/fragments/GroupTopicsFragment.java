/*
 * Shows a group's discussion topics in a grid and pages them from the board API, 20 at a time,
 * while copying the loaded list into file storage. onCreateView finds the list and empty views.
 * onActivityCreated then reads the group id, fills the adapter from the file cache, sets up the
 * action bar, grid and scroll controller, and requests the first page unless saved state exists.
 * Reaching the list end calls onLoadMore, which fetches more items starting at the adapter's
 * current count. The loading and nothingToLoad flags stop overlapping requests and requests past
 * the server's total.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.TopicAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Topic;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

public class GroupTopicsFragment extends BaseRequestFragment
		implements RecyclerScrollController.LoadMoreListener,
		RecyclerScrollController.ScrollOffsetListener
		, RecyclerScrollController.ItemClickListener{

	private long groupId;
	/**
	 * Set once the adapter holds at least the server's total count, and saved in
	 * onSaveInstanceState so a recreated fragment keeps the value.
	 */
	protected boolean nothingToLoad;
	private TopicAdapter adapter;
	/**
	 * True while a request is in flight; both callbacks clear it so later loads can run.
	 */
	private boolean loading;
	private View emptyView, toolbar;
	private RecyclerScrollController scrollController;

	/**
	 * Gives one storage key per group; for example, group 42 gives "topics_42".
	 */
	private String cacheKey() {
		return "topics_" + groupId;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("nothingToLoad", nothingToLoad);
	}

	/**
	 * Initiate loading of items into the adapter
	 * @param freshness - if {@link DataFreshness#NewData}, previous items in adapter will be removed and
	 *                  replaced by fetched items
	 */
	private void loadTopics(final DataFreshness freshness) {
		if (loading) return;
		if (nothingToLoad)return;
		loading = true;
		// New data starts at offset 0, and older data continues from what is shown. For example,
		// with 40 topics loaded the request asks for 20 items from offset 40.
		final int offset = freshness == DataFreshness.NewData ? 0 : adapter.countItems();
		sendRequest(Session.boardMethods.getTopics(groupId, offset, 20), new ApiRequest.ApiCallback() {
			@Override public void onSuccess(ApiResponse response) {
				try {
					final JSONObject jsonObject = response.json.getJSONObject("response");
					CacheManager.cacheResponse(jsonObject);
					final List<Topic> videoList = ApiObject.parseList(jsonObject.optJSONArray("items"), Topic.class);
					// Once the view is gone the parsed page is dropped, although cacheResponse has
					// already run.
					if (recyclerView == null) return;
					if (freshness == DataFreshness.NewData) {
						adapter.setItems(videoList);
						nothingToLoad = false;
					} else {
						adapter.appendItems(videoList);
					}
					// With a server count of 45, the third page brings the adapter to 45 items, so
					// the flag is set and later onLoadMore calls return at once.
					if (jsonObject.optInt("count") <= adapter.countItems()) {
						nothingToLoad = true;
					}
					// Rewrites the whole accumulated list, so the next opening shows every page
					// loaded so far.
					CacheManager.getFileStorage().writeList(cacheKey(), adapter.getItems());
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs on JSON errors and on the early return too, so a failed parse cannot
					// block later loads.
					loading = false;
				}
			}
			@Override public void onFailure(ApiError error) {
				loading = false;
				super.onFailure(error);
			}
		});
	}

	@Override public void onLoadMore() {
		loadTopics(DataFreshness.OldData);
	}


	@Override public void onActivityCreated(Bundle savedInstanceState) {
		groupId = getArguments().getLong("group_id");

		adapter = new TopicAdapter();
		// Cached topics show at once, before any network reply arrives.
		adapter.setItems(CacheManager.getFileStorage().readList(cacheKey(), Topic.class));


		super.onActivityCreated(savedInstanceState);

		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity!= null) {
			activity.getSupportActionBar().setTitle(R.string.title_topics);
			// The subtitle uses the short group cache first, then the full cache, and is cleared
			// when neither has the group.
			Group group = CacheManager.getGroupCache().getGroup(groupId);
			if (group == null) {
				group = CacheManager.getGroupFullCache().getGroupFull(groupId);
			}
			if (group == null) {
				activity.getSupportActionBar().setSubtitle(null);
			} else {
				activity.getSupportActionBar().setSubtitle(group.name);
			}
			ThemeHelper.applyActionBarBackground(activity);

			toolbar = activity.findViewById(R.id.toolbar);
			adapter.attachHeightSync(toolbar, null, null);
		}
		recyclerView.setAdapter(adapter);
		final int columns = getResources().getInteger(R.integer.topics_num_columns);
		final GridLayoutManager layoutManager = new GridLayoutManager(activity, columns);
		// Type 0 rows take one column; type -1 spans the whole row, so with 3 columns it takes all
		// 3.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override public int getSpanSize(int position) {
				int type = adapter.getItemViewType(position);
				switch (type) {
					case 0:
						return 1;
					case -1:
						return columns;
				}
				return -1;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setBackgroundColor(ThemeColors.resolveColor(R.attr.theme_color_100));

		scrollController = new RecyclerScrollController(recyclerView, this);
		scrollController.setEmptyView(emptyView);

		// On restore, only the end flag comes back and no request is sent, so the list shows what
		// the file cache held.
		if (savedInstanceState != null) {
			nothingToLoad = savedInstanceState.getBoolean("nothingToLoad", false);
		} else {
			loadTopics(DataFreshness.NewData);
		}
	}

	@Override public void onItemClick(RecyclerView parent, View view, int position) {
		final Object tag = view.getTag();
		if (tag == null) return;
		// Only views tagged with a Topic open its comments.
		if (!(tag instanceof Topic)) return;

		final Topic topic = (Topic) tag;
		Navigator.openCommentsWithoutObject("topic", groupId, topic.id, true, null);
	}

	@Override public void onScrollOffset(int itemCount, int otherOffset, boolean isInTouchMode) {
		// Moves the toolbar by the scroll offset so it slides with the list.
		RecyclerScrollController.slideHeader(toolbar, null, otherOffset, isInTouchMode);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			// Clears the container's padding before the list layout is inflated.
			container.setPadding(0, 0, 0, 0);
		}
		final View root = inflater.inflate(R.layout.fragment_list, container, false);
		recyclerView = (RecyclerView) root.findViewById(R.id.dataList);
		emptyView = root.findViewById(R.id.emptyView);
		return root;
	}
}

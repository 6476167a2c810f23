/*
 * Shows a group's discussion topics in a grid, loaded 20 at a time. onActivityCreated reads
 * group_id, shows the file-cached topics for that group, sets up the grid, and then either
 * restores the allLoaded flag or loads the first page. loadTopics is guarded by loading and
 * allLoaded, so only one request runs at a time and nothing is fetched past the end. onLoadMore
 * asks for the next page, and each success rewrites the cache with the full list.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import api.core.ApiError;
import api.core.ApiRequest;
import api.core.ApiResponse;
import api.core.Session;
import app.adapter.TopicCardAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.ui.DataAge;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.vk.model.ApiObject;
import app.vk.model.Group;
import app.vk.model.Topic;

public class TopicsFragment extends BaseFragment implements RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnScrollPositionListener, RecyclerScrollHelper.OnItemClickListener {
	private RecyclerScrollHelper listLoader;
	private TopicCardAdapter adapter;
	private long groupId;
	private View toolbarView, emptyView;
	/**
	 * Set once the server's count is reached; saved across recreation as nothingToLoad.
	 */
	protected boolean allLoaded;
	/**
	 * True while a request is in flight; cleared on success, on a parse failure and on error, so
	 * loading can resume.
	 */
	private boolean loading;

	private void loadTopics(DataAge age) {
		if (!loading && !allLoaded) {
			loading = true;
			// New data starts again at offset 0; older data continues after what is shown, so 40
			// items held gives offset 40.
			int offset = age == DataAge.NewData ? 0 : adapter.itemCount();
			addRequest(Session.board.getTopics(groupId, offset, 20), new ApiRequest.ApiCallback() {
				@Override
				public void onSuccess(ApiResponse response) {
					try {
						JSONObject json = response.json.getJSONObject("response");
						CacheManager.loadProfilesAndGroups(json);
						List<Topic> newItems = ApiObject.parseList(json.optJSONArray("items"), Topic.class);
						// If the view was destroyed before the reply, the result is dropped,
						// though the profiles and groups above are already cached; finally still
						// clears loading.
						if (recyclerView == null) return;
						if (age == DataAge.NewData) {
							adapter.setItems(newItems);
							allLoaded = false;
						}
						else {
							adapter.addItems(newItems);
						}
						// Example: with a count of 45 and 40 items held there is more to load;
						// once the next page brings the total to 45, allLoaded is set.
						if (json.optInt("count") <= adapter.itemCount()) allLoaded = true;
						// The whole adapter list is cached, not just this page, so a later start
						// restores every loaded page.
						CacheManager.getFileCache().save(cacheKey(), adapter.getItems());
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					finally {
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
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		Bundle args = getArguments();
		groupId = args.getLong("group_id");
		adapter = new TopicCardAdapter();

		adapter.setItems(CacheManager.<Topic>getFileCache().load(cacheKey(), Topic.class));

		super.onActivityCreated(savedState);

		AppCompatActivity activity = (AppCompatActivity) getActivity();

		if (activity != null) {
			activity.getSupportActionBar().setTitle(R.string.title_topics);
			Group group = CacheManager.getGroupCache().getById(groupId);
			// The subtitle falls back to the full group cache and is cleared if neither cache
			// knows the group.
			if (group == null) group = CacheManager.getGroupFullCache().getById(groupId);
			if (group == null) activity.getSupportActionBar().setSubtitle(null);
			else activity.getSupportActionBar().setSubtitle(group.name);

			ThemeUtils.getActionBarDrawable(activity);

			toolbarView = activity.findViewById(R.id.toolbar);
			adapter.adjustListPadding(toolbarView, null, null);
		}

		recyclerView.setAdapter(adapter);

		final int columns_number = getResources().getInteger(R.integer.topics_num_columns);
		GridLayoutManager layoutManager = new GridLayoutManager(activity, columns_number);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Span type 0 fills one column; -1 spans the whole row of columns_number columns.
				switch (adapter.getSpanType(position)) {
				case 0:
					return 1;
				case -1:
					return columns_number;
				default:
					return -1;
				}
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setBackgroundColor(ThemeColors.resolveColor(R.attr.theme_color_100));
		listLoader = new RecyclerScrollHelper(recyclerView, this);
		listLoader.setEmptyView(emptyView);

		// A restore sends no request: the cached items and the saved allLoaded flag stay, so
		// paging continues or stays stopped as before.
		if (savedState != null) allLoaded = savedState.getBoolean("nothingToLoad", false);
		else loadTopics(DataAge.NewData);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) container.setPadding(0, 0, 0, 0);
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		recyclerView = v.findViewById(R.id.dataList);
		emptyView = v.findViewById(R.id.emptyView);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("nothingToLoad", allLoaded);
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		// The topic is found from the clicked view's tag, not from the position.
		Object tag = view.getTag();
		if (tag != null && tag instanceof Topic) {
			Topic topic = (Topic) tag;
			Navigator.openCommentsForObject("topic", groupId, topic.id, true, null);
		}
	}

	@Override
	public void onLoadMore() {
		loadTopics(DataAge.OldData);
	}

	@Override
	public void onScrolled(int dx, int dy, boolean skipRecycled) {
		RecyclerScrollHelper.translateHeader(toolbarView, null, dy, skipRecycled);
	}

	private String cacheKey() {
		// One cache entry per group; for example, group 7 uses topics_7.
		return "topics_" + groupId;
	}
}

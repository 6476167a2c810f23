/*
 * Searches groups for the search screen. createRequest turns the query, paging offset and filter
 * JSON into an API request. The nested adapter renders each returned Group with a rounded avatar,
 * its name and a status line. onCreate installs that adapter and a SearchFilterSheet, whose
 * applied JSON becomes the params argument, and tapping a row opens the group by the id the
 * adapter reports for that position.
 */
package com.qualadex.vkontakte.fragments.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.BaseDataAdapter;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.Navigator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class GroupSearchFragment extends SearchListFragment<Group> {

	@Override
	protected Class<Group> getItemClass() {
		return Group.class;
	}

	@Override
	protected ApiRequest createRequest(String query, int offset, JSONObject params) {
		// Empty query and no filters: request a fixed group instead of searching
		if (TextUtils.isEmpty(query) && params.names() == null) {
			List<Long> ids = new ArrayList<>();
			ids.add(75778350L);
			return Session.groups.getSuggestedGroups(ids);
		}
		// params.names() is null only when the JSON has no keys, so a single filter key of any
		// value sends the request down this search path even when the query is empty.
		return Session.groups.searchGroups(query, offset, params);
	}

	@Override
	protected String getCacheKey() {
		// Kept distinct from the user search's key, so the two searches never share a key.
		return "search_groups";
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
		Navigator.openGroup(adapter.getItemId(position));
	}

	private static class GroupAdapter extends BaseDataAdapter<Group> {

		private static class GroupViewHolder extends RecyclerView.ViewHolder {

			final TextView nameView;
			final ImageView avatar;
			final TextView statusView;

			public GroupViewHolder(View v) {
				super(v);
				avatar = v.findViewById(R.id.photo);
				nameView = v.findViewById(R.id.name);
				statusView = v.findViewById(R.id.status);
			}
		}

		@Override
		public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
			return new GroupViewHolder(view);
		}

		@Override
		public void bindItem(RecyclerView.ViewHolder holder, Group item) {
			GroupViewHolder h = (GroupViewHolder) holder;

			DrawableTypeRequest r = Glide.with(Program.getAppContext()).load(item.photo100);
			// SOURCE keeps the downloaded original on disk, and the corner radius is the m_size_4
			// dimension converted to pixels.
			r.diskCacheStrategy(DiskCacheStrategy.SOURCE);
			r.bitmapTransform(new ImageTransforms.RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.m_size_4)));
			r.into(h.avatar);

			h.nameView.setText(item.name);

			// Events show their formatted start date in the status line instead of the group's
			// status text.
			if (item.type == Group.GroupType.event) {
				h.statusView.setText(TimeUtils.formatDateTime(item.startDate));
			} else {
				h.statusView.setText(item.status);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter is assigned before the base onCreate runs, so it is already set during that
		// call; the filter sheet is created only afterwards.
		adapter = new GroupAdapter();
		super.onCreate(savedInstanceState);
		filterSheet = new SearchFilterSheet();
	}
}

/*
 * Searches users for the search screen. An empty query with no filter keys asks for friend
 * suggestions, and anything else runs a user search with the query, paging offset and filter JSON.
 * The nested adapter renders each User with a round photo, an online badge and a formatted status.
 * onCreate pairs the adapter with a SearchPropertiesSheet whose applied JSON becomes the params,
 * and tapping a row opens that user by the adapter's id.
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
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.text.TextFormatter;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;

import org.json.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class UserSearchFragment extends SearchListFragment<User> {

	@Override
	protected Class<User> getItemClass() {
		return User.class;
	}

	@Override
	protected ApiRequest createRequest(String query, int offset, JSONObject params) {
		// Empty query and no filters: show friend suggestions instead of searching
		if (TextUtils.isEmpty(query) && params.names() == null) {
			// The comma list names the profile fields requested with each suggestion. The
			// properties sheet writes gender on every Find, so after any Find there, params has a
			// key and this branch is skipped.
			return Session.friends.getSuggestions("photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
		} else {
			return Session.users.searchUsers(query, offset, params);
		}
	}

	@Override
	protected String getCacheKey() {
		return "search_users";
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
		Navigator.openUser(adapter.getItemId(position), false);
	}

	private static class UserAdapter extends BaseDataAdapter<User> {

		private static class UserViewHolder extends RecyclerView.ViewHolder {

			final ImageView photo;
			final ImageView onlineBadge;
			final TextView nameView;
			final TextView statusView;

			public UserViewHolder(View v) {
				super(v);
				photo = v.findViewById(R.id.photo);
				onlineBadge = v.findViewById(R.id.online);
				nameView = v.findViewById(R.id.name);
				statusView = v.findViewById(R.id.status);
			}
		}

		@Override
		public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_search, parent, false);
			return new UserViewHolder(view);
		}

		@Override
		public void bindItem(RecyclerView.ViewHolder holder, User item) {
			UserViewHolder h = (UserViewHolder) holder;

			DrawableTypeRequest r = Glide.with(Program.getAppContext()).load(item.photo100);
			r.diskCacheStrategy(DiskCacheStrategy.SOURCE);
			r.bitmapTransform(new ImageTransforms.CircleTransform());
			r.into(h.photo);

			// INVISIBLE keeps the badge's space in the layout, while GONE on the status below
			// removes an empty status line from it.
			if (item.isOnline) {
				// The badge icon is built by StatusIcons from the user and the theme's primary
				// color.
				h.onlineBadge.setImageDrawable(StatusIcons.getUserStatusIcon(item, ThemeColors.getPrimaryColor()));
				h.onlineBadge.setVisibility(View.VISIBLE);
			} else {
				h.onlineBadge.setVisibility(View.INVISIBLE);
			}

			h.nameView.setText(item.getFullName());

			if (TextUtils.isEmpty(item.status)) {
				h.statusView.setVisibility(View.GONE);
			} else {
				h.statusView.setVisibility(View.VISIBLE);
				// The status text goes through TextFormatter with the m_text_size_14 dimension in
				// pixels.
				h.statusView.setText(TextFormatter.format(item.status, Program.getDimensionPixelSize(R.dimen.m_text_size_14)));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before the base onCreate, as in the group search, so the adapter exists during that
		// call.
		adapter = new UserAdapter();
		super.onCreate(savedInstanceState);
		filterSheet = new SearchPropertiesSheet();
	}
}

/*
 * Shows a sectioned list of users and groups with a delete button on each row. onBindItem picks
 * the photo, name and image shape by the item's runtime type and tags the button with the item id.
 * The shared deleteListener reads that id back, chooses an API request by listType and, once a
 * response arrives, passes the id to removeItemById. Deletes do anything only after setListType
 * has been given "blacklist" or "news_filter".
 */
package com.qualadex.vkontakte.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.util.ImageTransforms.CircleTransform;
import com.qualadex.vkontakte.util.ImageTransforms.RoundedCornersTransform;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class FilterAdapter extends SectionedAdapter<ApiObject> {
	/**
	 * Picks which API request a delete sends; any other value, including null, makes the delete
	 * button do nothing.
	 */
	private String listType;
	
	
	@Override
	public void onBindItem(RecyclerView.ViewHolder holder, ApiObject item) {
		FilterItemHolder h = (FilterItemHolder) holder;
		final long id = item.id;
		String photoUrl = null, name = null;
		Transformation<Bitmap> transform = null;
		
		// Users get a circular photo and their full name; groups get corners rounded by the
		// m_size_4 dimension and the group name.
		if (item instanceof User) {
			User user = (User) item;
			photoUrl = user.photo100;
			name = user.getFullName();
			transform = new CircleTransform();
		} else if (item instanceof Group) {
			Group group = (Group) item;
			photoUrl = group.photo100;
			name = group.name;
			transform = new RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.m_size_4));
		}
		
		DrawableTypeRequest req = Glide.with(Program.getAppContext()).load(photoUrl);
		// SOURCE keeps the downloaded original on disk, so the transform can be applied again
		// without a new download.
		req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
		req.bitmapTransform(transform);
		req.into(h.photo);
		
		h.name.setText(name);
		// The long id is boxed to a Long in the tag, which is why the listener casts the tag back
		// to Long.
		h.deleteButton.setTag(id);
		h.deleteButton.setOnClickListener(deleteListener);
	}
	
	/**
	 * One listener instance serves every row; rows are told apart only by the id in the clicked
	 * view's tag.
	 */
	private View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Long id = (Long) v.getTag();
			ApiRequest request = null;
			if ("blacklist".equals(listType)) {
				request = Session.accountMethods.unbanUser(id);
			} else if ("news_filter".equals(listType)) {
				request = Session.newsfeedRequests.deleteBan(id);
			} else
				return;
			
			request.execute(new ApiRequest.ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					// The id is removed in onResponse, so the row stays in the list until a
					// response comes back.
					removeItemById(id);
				}
			});
		}
	};
	
	@Override
	public void onBindSection(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, SectionedAdapter<ApiObject>.Section sectionItem) {
		FilterSectionHolder h = (FilterSectionHolder) holder;
		h.title.setText(sectionItem.getTitle());
	}
	
	@Override
	public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.item_filter, parent, false);
		return new FilterItemHolder(v);
	}
	
	/**
	 * Builds the section header holder from section_friend; the item rows come from
	 * onCreateItemViewHolder with item_filter.
	 */
	@Override
	public androidx.recyclerview.widget.RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.section_friend, parent, false);
		return new FilterSectionHolder(v);
	}
	
	private static class FilterItemHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
		final ImageView photo;
		final TextView name;
		final View deleteButton;
		
		public FilterItemHolder(View itemView) {
			super(itemView);
			photo = (ImageView) itemView.findViewById(R.id.photo);
			name = (TextView) itemView.findViewById(R.id.name);
			deleteButton = itemView.findViewById(R.id.delete);
		}
	}
	
	private static class FilterSectionHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
		TextView title;
		
		public FilterSectionHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title);
		}
	}
	
	public void setListType(String listType) {
		this.listType = listType;
	}
}

/*
 * Shows groups in sections: headers come from section_group through createItemViewHolder and
 * onBindSection, item rows from item_group through onCreateItemViewHolder and onBindItem. Each row
 * shows either an accent-tinted select mark or the group photo with rounded corners, then the name
 * and a second line that depends on the group type.
 */
package com.qualadex.vkontakte.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ImageTransforms.RoundedCornersTransform;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class GroupAdapter extends SectionedAdapter<Group> {
	
	@Override
	public void onBindSection(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, SectionedAdapter<Group>.Section sectionItem) {
		GroupSectionHolder h = (GroupSectionHolder) holder;
		h.title.setText(sectionItem.getTitle());
	}
	
	@Override
	public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.item_group, parent, false);
		return new GroupHolder(v);
	}
	
	/**
	 * Returns the section header holder; the item rows come from onCreateItemViewHolder.
	 */
	@Override
	public androidx.recyclerview.widget.RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.section_group, parent, false);
		return new GroupSectionHolder(v);
	}
	
	@Override
	public void onBindItem(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, Group item) {
		GroupHolder h = (GroupHolder) holder;
		
		// Selected groups use the accent colour, where the friend lists use the primary colour.
		if (isSelected(item.id)) {
			Drawable d = StatusIcons.getTintedIcon(R.drawable.circle_select, ThemeColors.getAccentColor());
			h.photo.setImageDrawable(d);
		} else {
			DrawableTypeRequest req = Glide.with(Program.getAppContext()).load(item.photo100);
			req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
			// The corner radius comes from the m_size_4 dimension.
			req.bitmapTransform(new RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.m_size_4)));
			req.into(h.photo);
		}
		
		h.name.setText(item.name);
		
		// Events show their start date through TimeUtils.formatDateTime; every other type shows
		// getTypeName.
		if (item.type == Group.GroupType.event)
			h.status.setText(TimeUtils.formatDateTime(item.startDate));
		else
			h.status.setText(item.getTypeName());
	}
	
	private static class GroupHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
		final ImageView photo;
		final TextView name;
		final TextView status;
		
		public GroupHolder(View itemView) {
			super(itemView);
			photo = (ImageView) itemView.findViewById(R.id.photo);
			name = (TextView) itemView.findViewById(R.id.name);
			status = (TextView) itemView.findViewById(R.id.status);
		}
	}
	
	/**
	 * This holder is an inner class, not static like GroupHolder, so each instance keeps a
	 * reference to its adapter.
	 */
	class GroupSectionHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
		TextView title;
		
		public GroupSectionHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title);
		}
	}
}

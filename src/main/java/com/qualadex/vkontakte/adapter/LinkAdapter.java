/*
 * Shows link attachments under an optional header, with the list held in this class. setItems and
 * setSelectedKeys replace state and redraw everything, addItems appends and announces only the new
 * range, and bindItem marks a row as selected when its linkId is in selectedKeys.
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
import com.qualadex.vkontakte.api.model.LinkAttachment;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ImageTransforms.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.List;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class LinkAdapter extends HeaderAdapter {
	/**
	 * Null until setItems is called; countItems reports 0 in that case.
	 */
	private List<LinkAttachment> items;
	/**
	 * Holds linkId values; setSelectedKeys may replace it with null, which bindItem treats as
	 * nothing selected.
	 */
	private List<String> selectedKeys = new ArrayList<>();
	
	
	@Override
	public int countItems() {
		return items == null ? 0 : items.size();
	}
	
	@Override
	public void bindItem(RecyclerView.ViewHolder holder, int position) {
		LinkHolder h = (LinkHolder) holder;
		// The position is used directly as an index into items.
		LinkAttachment item = items.get(position);
		
		if (selectedKeys != null && selectedKeys.contains(item.linkId)) {
			Drawable d = StatusIcons.getTintedIcon(R.drawable.circle_select, ThemeColors.getAccentColor());
			h.photo.setImageDrawable(d);
		} else {
			DrawableTypeRequest req = Glide.with(Program.getAppContext()).load(item.getPhotoUrl());
			req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
			req.bitmapTransform(new RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.m_size_4)));
			req.into(h.photo);
		}
		
		h.name.setText(item.title);
		h.link.setText(item.url);
		h.description.setText(item.description);
	}
	
	@Override
	public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.item_link, parent, false);
		return new LinkHolder(v);
	}
	
	private static class LinkHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
		final ImageView photo;
		final TextView name;
		final TextView link;
		final TextView description;
		
		public LinkHolder(View itemView) {
			super(itemView);
			photo = (ImageView) itemView.findViewById(R.id.photo);
			name = (TextView) itemView.findViewById(R.id.name);
			link = (TextView) itemView.findViewById(R.id.link);
			description = (TextView) itemView.findViewById(R.id.desc);
		}
	}
	
	public void addItems(List<LinkAttachment> items) {
		// A null or empty batch returns before anything changes, so no empty range is announced.
		if (items == null || items.isEmpty())
			return;
		
		int old_size = this.items.size();
		// The batch is appended to the list given to setItems, so the caller's list object grows
		// too.
		this.items.addAll(items);
		// Only the new range is announced, past the header row if set. Example: a header, 10 old
		// items plus 5 new gives an insert at 11 with a count of 5.
		notifyItemRangeInserted(hasHeader() ? old_size + 1 : old_size, items.size());
	}
	
	public List<LinkAttachment> getItems() {
		return items;
	}
	
	/**
	 * Throws for a position outside the list, as List.get does.
	 */
	public LinkAttachment getItem(int position) {
		return items.get(position);
	}
	
	public void setItems(List<LinkAttachment> items) {
		// The list is kept by reference, not copied.
		this.items = items;
		notifyDataSetChanged();
	}
	
	public void setSelectedKeys(List<String> selectedKeys) {
		this.selectedKeys = selectedKeys;
		notifyDataSetChanged();
	}
}

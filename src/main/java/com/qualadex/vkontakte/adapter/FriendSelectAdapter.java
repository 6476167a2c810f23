/*
 * Shows users for picking on the item_friend row: bindItem draws the photo or a selection mark,
 * the online indicator, the name and an optional status. Selection state comes from isSelected, so
 * each row reflects the selection at bind time. The checkbox and action buttons of the layout are
 * not touched.
 */
package com.qualadex.vkontakte.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.text.TextFormatter;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ImageTransforms.CircleTransform;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class FriendSelectAdapter extends BaseDataAdapter<User> {
	
	@Override
	public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.item_friend, parent, false);
		return new FriendSelectHolder(v);
	}
	
	@Override
	public void bindItem(RecyclerView.ViewHolder holder, User item) {
		FriendSelectHolder h = (FriendSelectHolder) holder;
		// There is no selection mode here, so any selected user shows the primary-tinted select
		// circle in place of the photo.
		if (isSelected(item.id)) {
			Drawable d = StatusIcons.getTintedIcon(R.drawable.circle_select, ThemeColors.getPrimaryColor());
			h.photo.setImageDrawable(d);
		} else {
			DrawableTypeRequest req = Glide.with(Program.getAppContext()).load(item.photo100);
			req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
			req.bitmapTransform(new CircleTransform());
			req.into(h.photo);
		}
		if (item.isOnline) {
			Drawable d = StatusIcons.getUserStatusIcon(item, ThemeColors.getPrimaryColor());
			h.onlineIndicator.setImageDrawable(d);
			h.onlineIndicator.setVisibility(View.VISIBLE);
		} else
			h.onlineIndicator.setVisibility(View.INVISIBLE);
		h.name.setText(item.getFullName());
		String status = item.status;
		// An empty or null status hides the view with GONE, and the else branch makes it visible
		// again for a reused row.
		if (TextUtils.isEmpty(status)) {
			h.status.setVisibility(View.GONE);
		} else {
			h.status.setVisibility(View.VISIBLE);
			h.status.setText(TextFormatter.format(status, Program.getDimensionPixelSize(R.dimen.m_text_size_14)));
		}
	}
	
	private static class FriendSelectHolder extends RecyclerView.ViewHolder {
		final ImageView photo;
		final ImageView onlineIndicator;
		final TextView name;
		final TextView status;
		
		/**
		 * Only four views of item_friend are looked up; the checkbox and buttons keep whatever
		 * state the layout gives them.
		 */
		public FriendSelectHolder(View itemView) {
			super(itemView);
			photo = (ImageView) itemView.findViewById(R.id.photo);
			onlineIndicator = (ImageView) itemView.findViewById(R.id.online);
			name = (TextView) itemView.findViewById(R.id.name);
			status = (TextView) itemView.findViewById(R.id.status);
		}
	}
}

/*
 * Shows friends in sections, with rows that can carry add and delete buttons, a mutual-friends
 * line and a selection checkbox. setSectionMode and setSelectionMode set the flags onBindItem
 * reads on each bind, so they affect rows bound after the call. Add and delete taps go through
 * shared listeners that read the user id from the button's tag, send the friends request and pass
 * the id to removeItemById in the callback.
 */
package com.qualadex.vkontakte.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.text.TextFormatter;
import com.qualadex.vkontakte.util.OrderHistory;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ImageTransforms.CircleTransform;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class FriendAdapter extends SectionedAdapter<User> {
	/**
	 * Compared against "suggested", "followers" and "requests" during binding; any other value
	 * shows no action buttons.
	 */
	private String section;
	private boolean showActions;
	private boolean selectionMode;
	
	@Override
	public void onBindSection(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, SectionedAdapter<User>.Section sectionItem) {
		FriendSectionHolder h = (FriendSectionHolder) holder;
		h.title.setText(sectionItem.getTitle());
	}
	
	@Override
	public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.item_friend, parent, false);
		return new FriendItemHolder(v);
	}
	
	@Override
	public androidx.recyclerview.widget.RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.section_friend, parent, false);
		return new FriendSectionHolder(v);
	}
	
	@Override
	public void onBindItem(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, User item) {
		FriendItemHolder h = (FriendItemHolder) holder;
		
		// фотография
		if (!selectionMode && isSelected(item.id)) {
			Drawable d = StatusIcons.getTintedIcon(R.drawable.circle_select, ThemeColors.getPrimaryColor());
			h.photo.setImageDrawable(d);
		} else {
			DrawableTypeRequest req = Glide.with(Program.getAppContext()).load(item.photo100);
			req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
			req.bitmapTransform(new CircleTransform());
			req.into(h.photo);
		}
		
		// индикатор онлайн
		if (item.isOnline) {
			// Offline users get INVISIBLE rather than GONE, which keeps the indicator's space in
			// the layout.
			Drawable d = StatusIcons.getUserStatusIcon(item, ThemeColors.getPrimaryColor());
			h.onlineIndicator.setImageDrawable(d);
			h.onlineIndicator.setVisibility(View.VISIBLE);
		} else
			h.onlineIndicator.setVisibility(View.INVISIBLE);
		
		// имя
		h.name.setText(item.getFullName());
		
		// статус
		String status = item.status;
		// In the suggested section the user's own status is replaced by a mutual-friends count; a
		// count of 0 clears the status so it is hidden below. For a count of 3, getPluralString
		// gets 3 both to pick the plural form and as the format argument.
		if ("suggested".equals(section)) {
			int count = item.commonCount;
			if (count == 0) status = null;
			else status = Program.getPluralString(R.plurals.mutual_friends, count, count);
		}
		if (TextUtils.isEmpty(status)) {
			h.status.setVisibility(View.GONE);
		} else {
			h.status.setVisibility(View.VISIBLE);
			// The formatted text is sized with m_text_size_14.
			h.status.setText(TextFormatter.format(status, Program.getDimensionPixelSize(R.dimen.m_text_size_14)));
		}
		
		// кнопки действий
		h.addButton.setVisibility(View.GONE);
		// Both buttons are reset to GONE first because holders are reused; without it a recycled
		// row could keep a button from the previous user.
		h.deleteButton.setVisibility(View.GONE);
		if (showActions) {
			if ("suggested".equals(section) || "followers".equals(section)) {
				h.addButton.setVisibility(View.VISIBLE);
			} else if ("requests".equals(section)) {
				// In requests, add shows only when the user's id is in section 0, while delete
				// shows on every row of that section.
				if (containsIdInSection(0, item.id)) {
					h.addButton.setVisibility(View.VISIBLE);
				}
				h.deleteButton.setVisibility(View.VISIBLE);
			}
			// Tags and listeners are set even on hidden buttons; the listeners read only the tag.
			h.addButton.setTag(item.id);
			h.addButton.setOnClickListener(addClickListener);
			h.deleteButton.setTag(item.id);
			h.deleteButton.setOnClickListener(removeClickListener);
		}
		
		// чекбокс выделения
		if (selectionMode) {
			h.selectBox.setVisibility(View.VISIBLE);
			h.selectBox.setTag(item.id);
			h.selectBox.setChecked(isSelected(item.id));
			// A new listener is attached on every bind and reads the id from the checkbox tag, so
			// a reused checkbox toggles the user it was last bound to.
			h.selectBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Long id = (Long) v.getTag();
					toggleSelection(id);
				}
			});
		} else {
			h.selectBox.setVisibility(View.GONE);
		}
	}
	
	private static class FriendSectionHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
		TextView title;
		
		public FriendSectionHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title);
		}
	}
	
	private static class FriendItemHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
		final ImageView photo;
		final ImageView onlineIndicator;
		final TextView name;
		final TextView status;
		final CheckBox selectBox;
		final View addButton;
		final View deleteButton;
		
		public FriendItemHolder(View itemView) {
			super(itemView);
			photo = (ImageView) itemView.findViewById(R.id.photo);
			onlineIndicator = (ImageView) itemView.findViewById(R.id.online);
			name = (TextView) itemView.findViewById(R.id.name);
			status = (TextView) itemView.findViewById(R.id.status);
			selectBox = (CheckBox) itemView.findViewById(R.id.select);
			addButton = itemView.findViewById(R.id.add);
			deleteButton = itemView.findViewById(R.id.delete);
		}
	}
	
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Long id = (Long) v.getTag();
			Session.friends.addFriend(id, null).execute(new ApiRequest.ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					removeItemById(id);
				}
			});
		}
	};
	
	private View.OnClickListener removeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Long id = (Long) v.getTag();
			// If the user's id appears in the friends order history, only a toast is shown and no
			// delete request is sent.
			if (OrderHistory.containsOrder("friends", Long.toString(id))) {
				Program.toast(R.string.blocked_by_likes_exchange);
				return;
			}
			Session.friends.deleteFriend(id).execute(new ApiRequest.ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					removeItemById(id);
				}
			});
		}
	};
	
	/**
	 * Sets the flag without notifying the adapter, so visible rows change only when they are
	 * rebound.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}
	
	/**
	 * Like setSelectionMode, this issues no change notification.
	 */
	public void setSectionMode(String section, boolean showActions) {
		this.section = section;
		this.showActions = showActions;
	}
}

/*
 * Shows users with their photo, online indicator, name and a status line taken from
 * getOnlineStatus, on the item_friend layout. No selection or action state is read, so each bind
 * depends only on the User passed in.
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
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ImageTransforms.CircleTransform;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class FriendStatusAdapter extends BaseDataAdapter<User> {

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_friend, parent, false);
        return new FriendStatusHolder(v);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, User item) {
        FriendStatusHolder h = (FriendStatusHolder) holder;
        // The photo is loaded on every bind, with a circle crop and the downloaded source cached
        // on disk.
        DrawableTypeRequest req = Glide.with(Program.getAppContext()).load(item.photo100);
        req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        req.bitmapTransform(new CircleTransform());
        req.into(h.photo);
        // The indicator is set VISIBLE or INVISIBLE on each bind, so a reused row never keeps the
        // previous user's state; INVISIBLE keeps its space reserved.
        if (item.isOnline) {
            Drawable d = StatusIcons.getUserStatusIcon(item, ThemeColors.getPrimaryColor());
            h.onlineIndicator.setImageDrawable(d);
            h.onlineIndicator.setVisibility(View.VISIBLE);
        } else
            h.onlineIndicator.setVisibility(View.INVISIBLE);
        // Name and status are both overwritten on each bind; the status view's visibility is never
        // changed here, unlike in FriendSelectAdapter.
        h.name.setText(item.getFullName());
        // The status comes from getOnlineStatus.
        h.status.setText(item.getOnlineStatus());
    }

    private static class FriendStatusHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final ImageView onlineIndicator;
        final TextView name;
        final TextView status;

        public FriendStatusHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            onlineIndicator = (ImageView) itemView.findViewById(R.id.online);
            name = (TextView) itemView.findViewById(R.id.name);
            status = (TextView) itemView.findViewById(R.id.status);
        }
    }
}

/*
 * Binds each friend into a small card with avatar, first name and last name, and opens that user's
 * profile when the card is tapped. createItemViewHolder inflates the item layout and caches its
 * child views in a holder; bindItem then fills those views from the user, loading the photo
 * through Glide.
 */
package com.qualadex.vkontakte.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.util.Navigator;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class FriendsAdapter extends BaseDataAdapter<User> {

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_friend, parent, false);
        return new FriendViewHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, final User friend) {
        FriendViewHolder friendHolder = (FriendViewHolder) holder;

        // The row view carries the bound user as its tag, replacing whatever user an earlier bind
        // left there when the holder is recycled.
        friendHolder.itemView.setTag(friend);

        DrawableTypeRequest request = Glide.with(Program.getAppContext()).load(friend.getPhoto());
        // SOURCE keeps the downloaded original image on disk, so binding the same friend again can
        // reuse it instead of fetching it over the network.
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        request.into(friendHolder.photo);
        friendHolder.firstName.setText(friend.firstName);
        friendHolder.lastName.setText(friend.lastName);

        // A new listener is set on every bind, so a recycled row always opens the user it
        // currently shows, never the one it showed before.
        friendHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openUser(friend.id, false);
            }
        });
    }

    /**
     * Looks up the three child views once at creation, so binding does not search the view
     * hierarchy each time.
     */
    private static class FriendViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView firstName;
        final TextView lastName;

        public FriendViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            firstName = (TextView) itemView.findViewById(R.id.first_name);
            lastName = (TextView) itemView.findViewById(R.id.last_name);
        }
    }
}

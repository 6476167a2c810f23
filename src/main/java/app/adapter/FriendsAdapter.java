/*
 * Shows users as small cards with an avatar and first and last name. The news feed uses them for
 * its horizontal strip of newly added friends. Each card is tagged with its User and opens that
 * user's profile on click.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import app.ui.Navigator;
import app.vk.model.User;
import media.cache.DiskCacheStrategy;
import media.loader.ImageLoader;

public class FriendsAdapter extends SimpleAdapter<User> {

	@Override public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.item_news_friend, parent, false);
		return new FriendViewHolder(view);
	}

	/**
	 * The tag, image request and click listener are replaced on every bind, so a recycled card
	 * always points at the user it now shows.
	 */
	@Override public void bindContent(RecyclerView.ViewHolder holder0, User user) {
		FriendViewHolder holder = (FriendViewHolder) holder0;

		holder.itemView.setTag(user);
		// The avatar comes from getAvatarUrl and is cached on disk as source data with no
		// transform, unlike the transformed avatars in the feed header.
		ImageLoader.with(Program.getAppContext())
				.load(user.getAvatarUrl())
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(holder.photoView);
		holder.firstNameText.setText(user.firstName);
		holder.lastNameText.setText(user.lastName);

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Navigator.openUser(user.id, false);
			}
		});
	}

	/**
	 * Looks up the avatar and name views once per inflated item.
	 */
	private static class FriendViewHolder extends RecyclerView.ViewHolder {
		final ImageView photoView;
		final TextView firstNameText;
		final TextView lastNameText;

		public FriendViewHolder(View view) {
			super(view);
			photoView = (ImageView) view.findViewById(R.id.photo);
			firstNameText = (TextView) view.findViewById(R.id.first_name);
			lastNameText = (TextView) view.findViewById(R.id.last_name);
		}

	}
}

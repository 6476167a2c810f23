/*
 * Binds User rows in a flat list, each with a circular photo, an online badge, the full name and
 * an online text line. Unlike the compact and sectioned friend adapters, it checks no selection
 * state, so every row always loads the photo. Each holder caches its four views, so every bind
 * only sets values.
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

import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.ThemeColors;
import app.vk.model.User;

public class FriendAdapter extends DataAdapter<User> {

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.item_friend, parent, false);
        return new FriendItemViewHolder(root);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder holder, User item) {
        FriendItemViewHolder h = (FriendItemViewHolder) holder;

        q0.i_2.w(Program.getAppContext())
                .z(item.photo100)
                .l(w0.b_2.SOURCE)
                .y(new ImageHelper.CircleTransform())
                .o(h.photo);

        // INVISIBLE rather than GONE keeps the badge's space in offline rows, so the names line up
        // across the list.
        if (item.online) {
            h.onlineBadge.setImageDrawable(DrawableCache.getIconDrawable(item, ThemeColors.primaryColor()));
            h.onlineBadge.setVisibility(View.VISIBLE);
        } else {
            h.onlineBadge.setVisibility(View.INVISIBLE);
        }

        h.name.setText(item.getFullName());
        // The second line always comes from getOnlineText, never from the user's status, and is
        // never hidden, unlike in the compact adapter.
        h.status.setText(item.getOnlineText());
    }

    private static class FriendItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final ImageView onlineBadge;
        final TextView name;
        final TextView status;

        public FriendItemViewHolder(View rootView) {
            super(rootView);

            photo = rootView.findViewById(R.id.photo);
            onlineBadge = rootView.findViewById(R.id.online);
            name = rootView.findViewById(R.id.name);
            status = rootView.findViewById(R.id.status);
        }
    }
}

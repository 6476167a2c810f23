/*
 * Binds User rows in a flat list using the item_friend layout, without action buttons or a
 * checkbox. Each row shows a circular photo, or a primary-tinted icon when the user is selected,
 * then an online badge, the full name, and the user's own status when it is not empty. Selection
 * comes from isSelected in the base adapter and changes only the photo.
 */
package app.adapter;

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

import app.text.TextFormatter;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.ThemeColors;
import app.vk.model.User;

public class FriendCompactAdapter extends DataAdapter<User> {

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.item_friend, parent, false);
        return new FriendCompactViewHolder(root);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, User item) {
        FriendCompactViewHolder h = (FriendCompactViewHolder) holder;
        // A selected user always gets the icon in place of the photo. No selection mode keeps the
        // photo here, as one does in FriendListAdapter.
        if (!isSelected(item.id)) {
            q0.i_2.w(Program.getAppContext())
                    .z(item.photo100)
                    .l(w0.b_2.SOURCE)
                    .y(new ImageHelper.CircleTransform())
                    .o(h.photo);
        } else {
            Drawable icon = DrawableCache.getTintedDrawable(2131230838, ThemeColors.primaryColor());
            h.photo.setImageDrawable(icon);
        }

        // INVISIBLE keeps the badge's space for offline users, so the name stays in the same place
        // on every row.
        if (item.online) {
            h.onlineBadge.setImageDrawable(DrawableCache.getIconDrawable(item, ThemeColors.primaryColor()));
            h.onlineBadge.setVisibility(View.VISIBLE);
        } else {
            h.onlineBadge.setVisibility(View.INVISIBLE);
        }

        h.name.setText(item.getFullName());

        String status = item.status;
        // A null or empty status hides the line with GONE, so no empty gap is left under the name.
        // Otherwise the text is formatted with the m_text_size_14 pixel size.
        if (TextUtils.isEmpty(status)) {
            h.status.setVisibility(View.GONE);
        } else {
            h.status.setVisibility(View.VISIBLE);
            h.status.setText(TextFormatter.format(status, Program.getPixelDimen(R.dimen.m_text_size_14)));
        }
    }

    private static class FriendCompactViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final ImageView onlineBadge;
        final TextView name;
        final TextView status;

        public FriendCompactViewHolder(View rootView) {
            super(rootView);

            photo = rootView.findViewById(R.id.photo);
            onlineBadge = rootView.findViewById(R.id.online);
            name = rootView.findViewById(R.id.name);
            status = rootView.findViewById(R.id.status);
        }
    }
}

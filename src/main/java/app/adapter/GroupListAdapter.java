/*
 * Binds Group2 rows and section headers for a sectioned list. Each row shows a rounded-corner
 * photo, or an accent-tinted icon when the group is selected, then the name. The second line is
 * the formatted start date for events and the type label for every other group type. Section
 * headers carry only a title, and each holder caches its views so every bind only sets values.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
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
import app.vk.DateFormatter;
import app.vk.model.Group2;

public class GroupListAdapter extends SectionedAdapter<Group2> {

    @Override
    public RecyclerView.ViewHolder createSectionHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.section_group, parent, false);
        return new GroupSectionHolder(root);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.item_group, parent, false);
        return new GroupViewHolder(root);
    }

    @Override
    public void bindSectionHeader(RecyclerView.ViewHolder holder, SectionedAdapter<Group2>.Section item) {
        GroupSectionHolder h = (GroupSectionHolder) holder;
        h.title.setText(item.getTitle());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Group2 item) {
        GroupViewHolder h = (GroupViewHolder) holder;
        // This adapter has no selection mode, unlike FriendListAdapter, so a selected group always
        // shows the tinted icon in the accent color.
        if (!isSelected(item.id)) {
            q0.i_2.w(Program.getAppContext())
                    .z(item.photo100)
                    .l(w0.b_2.SOURCE)
                    .y(new ImageHelper.RoundedCornersTransform(Program.getPixelDimen(R.dimen.m_size_4)))
                    .o(h.photo);
        } else {
            Drawable icon = DrawableCache.getTintedDrawable(2131230838, ThemeColors.accentColor());
            h.photo.setImageDrawable(icon);
        }

        h.name.setText(item.name);

        // Only the event type uses startDate through DateFormatter. Every other type, including a
        // null type, falls through to getTypeLabel.
        if (item.type == Group2.GroupType.event) {
            h.status.setText(DateFormatter.format(item.startDate));
        } else {
            String typeText = item.getTypeLabel();
            h.status.setText(typeText);
        }
    }

    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView status;

        public GroupViewHolder(View itemView) {
            super(itemView);

            this.photo = itemView.findViewById(R.id.photo);
            this.name = itemView.findViewById(R.id.name);
            this.status = itemView.findViewById(R.id.status);
        }
    }

    /**
     * This holder is an inner, non-static class, so each instance keeps a reference to the
     * adapter. GroupViewHolder is static and does not.
     */
    class GroupSectionHolder extends RecyclerView.ViewHolder {
        TextView title;

        public GroupSectionHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.title);
        }
    }
}

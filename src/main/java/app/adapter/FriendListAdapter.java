/*
 * Binds User rows and section headers for a sectioned friend list, with add, delete and selection
 * controls on each row whose visibility depends on a section string and two mode flags. setSection
 * and setSelectionMode only store state, and bindItem reads it each time a row is bound, so these
 * must be set before the rows are bound, or the rows rebound, for a change to show. The add and
 * delete buttons and the checkbox carry the user id in their view tag. The shared listeners read
 * the id back, call Session.friends or toggleSelection, and on response remove the row by that id.
 */
package app.adapter;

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

import app.text.TextFormatter;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.ThemeColors;
import app.vk.ApiRequest;
import app.vk.ApiResponse;
import app.vk.Session;
import app.vk.model.User;

public class FriendListAdapter extends SectionedAdapter<User> {
    /**
     * Compared with "suggested", "followers" and "requests" in bindItem. Any other value,
     * including null, shows neither action button.
     */
    private String section;
    /**
     * When false, bindItem skips the whole action block, so both buttons stay GONE and no tag or
     * listener is set on them.
     */
    private boolean actionsEnabled;
    /**
     * Drives the checkbox and also makes the photo load even for selected users.
     */
    private boolean selectionMode;

    /**
     * Shared by every row, so the row comes only from the Long tag that bindItem sets. The row is
     * removed inside the response callback, so it stays visible until the request answers. The
     * callback never reads the response contents.
     */
    private View.OnClickListener onAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long id = (Long)v.getTag();
            Session.friends.addFriend(id, null).execute(new ApiRequest.ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    removeById(id);
                }
            });
        }
    };

    /**
     * Same pattern as the add listener: the id is removed on any response, whatever the response
     * holds.
     */
    private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long id = (Long)v.getTag();
            Session.friends.deleteFriend(id).execute(new ApiRequest.ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    removeById(id);
                }
            });
        }
    };

    @Override
    public RecyclerView.ViewHolder createSectionHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.section_friend, parent, false);
        return new SectionHolder(root);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.item_friend, parent, false);
        return new FriendViewHolder(root);
    }

    @Override
    public void bindSectionHeader(RecyclerView.ViewHolder holder, SectionedAdapter<User>.Section item) {
        SectionHolder h = (SectionHolder) holder;
        h.title.setText(item.getTitle());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, User item) {
        FriendViewHolder h = (FriendViewHolder) holder;
        // The photo loads when selection mode is on or the user is not selected. Example:
        // selectionMode false and isSelected true takes the else branch. With selectionMode true
        // the photo always loads, and selection shows through the checkbox instead.
        if (selectionMode || !isSelected(item.id)) {
            q0.i_2.w(Program.getAppContext())
                    .z(item.photo100)
                    .l(w0.b_2.SOURCE)
                    .y(new ImageHelper.CircleTransform())
                    .o(h.photo);
        } else {
            // selected items show a tinted icon instead of the photo
            Drawable icon = DrawableCache.getTintedDrawable(2131230838, ThemeColors.primaryColor());
            h.photo.setImageDrawable(icon);
        }

        // INVISIBLE rather than GONE keeps the badge's space, so online and offline rows keep the
        // same layout.
        if (item.online) {
            h.online.setImageDrawable(DrawableCache.getIconDrawable(item, ThemeColors.primaryColor()));
            h.online.setVisibility(View.VISIBLE);
        } else {
            h.online.setVisibility(View.INVISIBLE);
        }

        h.name.setText(item.getFullName());

        // In the suggested section the user's own status is replaced by a mutual-friend count, and
        // a count of 0 clears it so the line is hidden below. Example: commonCount 3 gives the
        // mutual_friends plural formatted with 3.
        String status = item.status;
        if ("suggested".equals(section)) {
            if (item.commonCount == 0)
                status = null;
            else
                status =  Program.formatPlural(R.plurals.mutual_friends,
                            item.commonCount, item.commonCount);
        }

        // A null or empty status collapses the line with GONE. Otherwise the text is formatted
        // with the m_text_size_14 pixel size.
        if (TextUtils.isEmpty(status)) {
            h.status.setVisibility(View.GONE);
        } else {
            h.status.setVisibility(View.VISIBLE);
            h.status.setText(TextFormatter.format(status, Program.getPixelDimen(R.dimen.m_text_size_14)));
        }

        // Both buttons are reset on every bind because holders are recycled. Without this, a row
        // could keep a button made visible for an earlier user.
        h.addButton.setVisibility(View.GONE);
        h.deleteButton.setVisibility(View.GONE);

        if (actionsEnabled) {
            if ("suggested".equals(section) || "followers".equals(section)) {
                h.addButton.setVisibility(View.VISIBLE);
            } else if ("requests".equals(section)) {
                // In requests, add shows only when the id is also found in section 0, while delete
                // always shows.
                if (containsIdInSection(0, item.id)) {
                    h.addButton.setVisibility(View.VISIBLE);
                }
                h.deleteButton.setVisibility(View.VISIBLE);
            }

            // Tags and listeners are set even on hidden buttons. Rebinding keeps each tag equal to
            // the current row's id, which the shared listeners depend on.
            h.addButton.setTag(item.id);
            h.addButton.setOnClickListener(onAddClickListener);

            h.deleteButton.setTag(item.id);
            h.deleteButton.setOnClickListener(onDeleteClickListener);
        }

        if (selectionMode) {
            h.selectBox.setVisibility(View.VISIBLE);
            h.selectBox.setTag(item.id);
            h.selectBox.setChecked(isSelected(item.id));
            // A new listener is made on each bind. It reads the id from the tag rather than
            // capturing item.
            h.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long id = (Long)v.getTag();
                    toggleSelection(id);
                }
            });
        } else {
            // The checkbox is hidden, but any tag and listener from an earlier bind stay on it.
            h.selectBox.setVisibility(View.GONE);
        }
    }

    /**
     * Only stores the values and notifies nothing, so rows already bound keep their old buttons
     * until they are rebound.
     */
    public void setSection(String section, boolean actionsEnabled) {
        this.section = section;
        this.actionsEnabled = actionsEnabled;
    }

    /**
     * Also only stores the flag; visible rows change only when they are bound again.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    private static class SectionHolder extends RecyclerView.ViewHolder {
        TextView title;

        public SectionHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.title);
        }
    }

    private static class FriendViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final ImageView online;
        final TextView name;
        final TextView status;
        final CheckBox selectBox;
        final View addButton;
        final View deleteButton;

        public FriendViewHolder(View itemView) {
            super(itemView);

            this.photo = itemView.findViewById(R.id.photo);
            this.online = itemView.findViewById(R.id.online);
            this.name = itemView.findViewById(R.id.name);
            this.status = itemView.findViewById(R.id.status);
            this.selectBox = itemView.findViewById(R.id.select);
            this.addButton = itemView.findViewById(R.id.add);
            this.deleteButton = itemView.findViewById(R.id.delete);
        }
    }
}

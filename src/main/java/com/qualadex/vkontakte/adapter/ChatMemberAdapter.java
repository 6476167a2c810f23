/*
 * Lists the members of one group chat: setChat stores the chat and loads its users as rows, and
 * each row shows the member's photo, an online badge, the name and a status line. The status line
 * shows either the admin label or who invited the member. The chat must be set before rows are
 * bound, because bindItem reads chat.adminId. Rows carry a delete button for members the current
 * user may remove; a tap sends a remove request, and the row is dropped only once that request
 * succeeds.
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
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.model.Chat;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.bumptech.glide.Glide;

public class ChatMemberAdapter extends BaseDataAdapter<User> {

    private Chat chat;

    /**
     * One listener is shared by every row's delete button, so the member to remove is read from
     * the view tag set in bindItem.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Long userId = (Long) v.getTag();

            // peer id беседы
            Session.messageRequests.removeChatUser(chat.id + 2000000000L, userId)
                    .execute(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            // The list only changes inside onSuccess, so the row stays until the
                            // server confirms the removal.
                            removeItemById(userId);
                        }
                    });
        }
    };

    /**
     * Returns null when the chat or its user list is missing, and an empty string when the inviter
     * is not among the chat's users. Otherwise it returns the female or male "invited by" text,
     * picked by the inviter's sex, followed by the inviter's full name.
     */
    private String getInvitedByText(long invitedById) {
        if (chat != null && chat.users != null) {
            User invitedBy = Utils.findById(chat.users, invitedById);
            if (invitedBy != null) {
                return Program.getAppContext().getString(invitedBy.sex == User.Sex.Female ?
                        R.string.chat_invited_by_f : R.string.chat_invited_by_m) + " " + invitedBy.getFullName();
            } else {
                return "";
            }
        } else {
            return null;
        }
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_member, parent, false);

        return new ChatMemberHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, User item) {
        final ChatMemberHolder h = (ChatMemberHolder) holder;
        final User user = item;

        Glide.with(Program.getAppContext()).load(user.photo100).into(h.photo);

        if (user.isOnline) {
            h.onlineBadge.setImageDrawable(StatusIcons.getUserStatusIcon(user, ThemeColors.getPrimaryColor()));
            h.onlineBadge.setVisibility(View.VISIBLE);
        } else {
            h.onlineBadge.setVisibility(View.INVISIBLE);
        }

        h.name.setText(user.getFullName());

        // The admin's row shows the admin label instead of an inviter.
        if (user.id == chat.adminId) {
            h.status.setText(R.string.chat_admin);
        } else {
            h.status.setText(getInvitedByText(user.invitedBy));
        }

        // The button appears when the current user is the chat admin or invited this member; the
        // tag holds the member id, which deleteClickListener casts back to Long.
        if (chat.adminId == Session.getUserId() || user.invitedBy == Session.getUserId()) {
            h.deleteButton.setTag(user.id);
            h.deleteButton.setOnClickListener(deleteClickListener);
            h.deleteButton.setVisibility(View.VISIBLE);
        } else {
            h.deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setChat(Chat chat) {
        this.chat = chat;

        if (chat != null) {
            setItems(chat.users);
        }
    }

    private static class ChatMemberHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final ImageView onlineBadge;
        final TextView  name;
        final TextView  status;
        final View      deleteButton;

        public ChatMemberHolder(View itemView) {
            super(itemView);

            photo = (ImageView) itemView.findViewById(R.id.photo);
            onlineBadge = (ImageView) itemView.findViewById(R.id.online);
            name = (TextView) itemView.findViewById(R.id.name);
            status = (TextView) itemView.findViewById(R.id.status);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }
}

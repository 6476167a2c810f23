/*
 * Lists a chat's members with their role and who invited them, and lets the current user remove
 * the members they are allowed to remove. setChat must run before binding, because bindItem reads
 * the stored chat. Removal goes through the messages API and drops the row once the response
 * arrives.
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
import app.ui.ThemeColors;
import app.vk.model.Chat;
import app.vk.model.User;
import core.ApiRequest;
import core.ApiResponse;
import core.CounterFormatter;
import core.Session;

public class ChatMemberAdapter extends SimpleAdapter<User> {

    private static class MemberHolder extends RecyclerView.ViewHolder {
        final ImageView photo, online;
        final TextView name, status;
        final View delete;

        public MemberHolder(View view) {
            super(view);
            photo = (ImageView) view.findViewById(R.id.photo);
            online = (ImageView) view.findViewById(R.id.online);
            name = (TextView) view.findViewById(R.id.name);
            status = (TextView) view.findViewById(R.id.status);
            delete = view.findViewById(R.id.delete);
        }
    }

    private Chat chat;

    /**
     * A null chat is stored but leaves the current items as they are.
     */
    public void setChat(Chat chat) {
        this.chat = chat;
        if (chat != null) {
            setItems(chat.users);
        }
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_member, parent, false);
        return new MemberHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, User item) {
        MemberHolder mHolder = (MemberHolder) holder;

        q0.i_2.w(Program.getAppContext()).z(item.photo100).o(mHolder.photo);
        if (item.online) {
            mHolder.online.setImageDrawable(DrawableCache.getIconDrawable(item, ThemeColors.primaryColor()));
            mHolder.online.setVisibility(View.VISIBLE);
        } else {
            mHolder.online.setVisibility(View.INVISIBLE);
        }

        mHolder.name.setText(item.getFullName());
        // The admin gets the admin label, and anyone else gets the inviter text.
        if (chat != null && item.id == chat.adminId) {
            mHolder.status.setText(R.string.chat_admin);
        } else {
            mHolder.status.setText(getInvitedByText(item.invitedBy));
        }

        // Delete is shown only when the current user is the chat admin or invited this member. Its
        // tag carries the member id that removeClickListener reads.
        if (chat == null || (chat.adminId != Session.getUserId() && item.invitedBy != Session.getUserId())) {
            mHolder.delete.setVisibility(View.INVISIBLE);
        } else {
            mHolder.delete.setTag(item.id);
            mHolder.delete.setOnClickListener(removeClickListener);
            mHolder.delete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the gendered invited-by label followed by the inviter's full name. It gives an empty
     * string when the inviter is not among chat.users, and null when there is no chat or no user
     * list.
     */
    private String getInvitedByText(long invited_by) {
        if (chat != null && chat.users != null) {
            User user = CounterFormatter.findById(chat.users, invited_by);
            if (user != null) {
                return Program.getAppContext().getString(user.sex == User.Sex.Female ? R.string.chat_invited_by_f : R.string.chat_invited_by_m) + " " + user.getFullName();
            }
            return "";
        }

        return null;
    }

    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set in bindItem to the member's id. The first argument is chat.id plus a
            // fixed constant, and on response the row with the same id is removed locally.
            final Long userId = (Long) v.getTag();
            Session.messages.removeChatUser(2000000000L + chat.id, userId).execute(new ApiRequest.ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    removeItem(userId);
                }
            });
        }
    };
}

package com.qualadex.vkontakte.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Dialog;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Message;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.text.TextFormatter;
import com.qualadex.vkontakte.ui.TypeTextView;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.MessageReadStore;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.HashSet;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

/**
 * Lists dialogs. The row shows chat info for chats, and cached user or group info otherwise, and a
 * typing indicator replaces the body text.
 */
public class DialogAdapter extends BaseDataAdapter<Dialog> {

    private HashSet<Long> typingUserIds = new HashSet<>();

    /**
     * Builds a placeholder for a message with no text. Forwarded messages take priority, and after
     * them only the first attachment's type decides the label. Any other case, including no
     * attachments at all, gives the "unknown" label.
     */
    public static String getLastMessageText(Message lastMessage) {
        if (lastMessage.forwarded != null && !lastMessage.forwarded.isEmpty()) {
            return Program.getAppContext().getString(R.string.message_fwd_message);
        } else if (lastMessage.attachments != null && lastMessage.attachments.size() > 0) {
            final Attachment lastAttachment = lastMessage.attachments.get(0);

            if ("photo".equals(lastAttachment.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_photo);
            } else if ("video".equals(lastAttachment.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_video);
            } else if ("audio".equals(lastAttachment.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_audio);
            } else if ("audio_message".equals(lastAttachment.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_voice);
            } else if ("doc".equals(lastAttachment.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_doc);
            } else if ("wall".equals(lastAttachment.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_wall);
            } else if ("wall_reply".equals(lastAttachment.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_wall_reply);
            } else if ("sticker".equals(lastAttachment.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_sticker);
            }
        }

        return Program.getAppContext().getString(R.string.message_attachment_unknown);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog, parent, false);

        return new DialogHolder(view);
    }

    @Override
    public long getItemKey(Dialog item) {
        // Stable item ids are peer ids, so findItemById in setTyping looks rows up by peer id.
        return item.peer.id;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Dialog item) {
        final DialogHolder h = (DialogHolder) holder;
        final Dialog dialog = item;
        String photo = null;
        String title = "";
        boolean online = false;
        int onlineStatus = 0;

        // Each branch sets the visibility of every view, because recycled holders keep what the
        // previous row left.
        if ("chat".equals(dialog.peer.type)) {
            h.photo.setVisibility(View.VISIBLE);
            h.name.setVisibility(View.VISIBLE);
            h.date.setVisibility(View.VISIBLE);
            h.onlineBadge.setVisibility(View.INVISIBLE);

            if (isSelected(dialog.peer.id)) {
                // выбран
                h.photo.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.circle_select, ThemeColors.getPrimaryColor()));
            } else {
                // фото беседы
                if (TextUtils.isEmpty(dialog.chatSettings.photo100)) {
                    h.photo.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.chat, ThemeColors.resolveColor(android.R.attr.textColorSecondary)));
                } else {
                    DrawableTypeRequest imageRequest = Glide.with(Program.getAppContext()).load(dialog.chatSettings.photo100);
                    imageRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                    imageRequest.bitmapTransform(new ImageTransforms.CircleTransform());
                    imageRequest.into(h.photo);
                }
            }

            h.name.setText(dialog.chatSettings.title);
            h.date.setText(TimeUtils.formatDateCompact(dialog.lastMessage.date));
        } else {
            // Positive peer ids are users and others are groups. Only users carry online status.
            if (dialog.peer.id > 0) {
                final User user = CacheManager.getUserCache().getUser(dialog.peer.id);
                if (user != null) {
                    photo = user.photo100;
                    title = user.getFullName();
                    online = user.isOnline;
                    onlineStatus = user.getOnlinePlatform();
                }
            } else {
                final Group group = CacheManager.getGroupCache().getGroup(dialog.peer.id);
                if (group != null) {
                    photo = group.photo100;
                    title = group.name;
                }
            }

            // When the peer is not in the cache, the header views are hidden rather than showing
            // stale data from a recycled row.
            if (photo != null) {
                h.photo.setVisibility(View.VISIBLE);
                h.name.setVisibility(View.VISIBLE);
                h.date.setVisibility(View.VISIBLE);
                h.onlineBadge.setVisibility(View.VISIBLE);

                if (isSelected(dialog.peer.id)) {
                    // выбран
                    h.photo.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.circle_select, ThemeColors.getPrimaryColor()));
                    // A selected row shows the selection mark in place of the avatar, so the
                    // online badge is hidden.
                    h.onlineBadge.setVisibility(View.INVISIBLE);
                } else {
                    // фото
                    DrawableTypeRequest imageRequest = Glide.with(Program.getAppContext()).load(photo);
                    imageRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                    imageRequest.bitmapTransform(new ImageTransforms.CircleTransform());
                    imageRequest.into(h.photo);

                    // бейдж onLine
                    if (online) {
                        h.onlineBadge.setImageDrawable(StatusIcons.getStatusIcon(onlineStatus, ThemeColors.getPrimaryColor()));
                    } else {
                        h.onlineBadge.setVisibility(View.INVISIBLE);
                    }
                }

                h.name.setText(title);
                h.date.setText(TimeUtils.formatDateCompact(dialog.lastMessage.date));
            } else {
                h.photo.setVisibility(View.INVISIBLE);
                h.name.setVisibility(View.INVISIBLE);
                h.date.setVisibility(View.INVISIBLE);
                h.onlineBadge.setVisibility(View.INVISIBLE);
            }
        }

        // Typing is tracked by peer id, so for chats this only matches when the chat's peer id was
        // passed to setTyping.
        if (typingUserIds.contains(dialog.peer.id)) {
            h.lastSenderPhoto.setVisibility(View.GONE);
            h.body.animateText("Набирает сообщение...", true);
            h.body.setTextColor(ThemeColors.getAccentColor());
        } else {
            if (dialog.lastMessage.out) {
                // Outgoing messages show the current user's photo only if it is cached. Otherwise
                // the visibility from the last bind of this holder stays.
                User from = CacheManager.getUserCache().getUser(Session.getUserId());
                if (from != null) {
                    DrawableTypeRequest imageRequest = Glide.with(Program.getAppContext()).load(from.photo100);
                    imageRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                    imageRequest.bitmapTransform(new ImageTransforms.CircleTransform());
                    imageRequest.into(h.lastSenderPhoto);

                    h.lastSenderPhoto.setVisibility(View.VISIBLE);
                }
            } else {
                h.lastSenderPhoto.setVisibility(View.GONE);
            }

            // Service actions such as joins take precedence over text. Textless messages fall back
            // to the attachment label, shown in the accent color.
            if (dialog.lastMessage.action == null) {
                if (!TextUtils.isEmpty(dialog.lastMessage.text)) {
                    h.body.animateText(TextFormatter.formatText(dialog.lastMessage.text, Program.getDimensionPixelSize(R.dimen.m_size_18)), false);
                    h.body.setTextColor(ThemeColors.resolveColor(R.attr.theme_color_content));
                } else {
                    h.body.animateText(getLastMessageText(dialog.lastMessage), false);
                    h.body.setTextColor(ThemeColors.getAccentColor());
                }
            } else {
                h.body.animateText(dialog.lastMessage.getActionText(), false);
                h.body.setTextColor(ThemeColors.resolveColor(R.attr.theme_color_content));
            }

            // An outgoing message whose id is above the stored read id for this peer has not been
            // read yet, so it gets highlighted and the read-state mark is shown.
            if (dialog.lastMessage.out && dialog.lastMessage.id > MessageReadStore.getOut(dialog.peer.id)) {
                h.body.setBackgroundColor(ThemeColors.resolveColor(R.attr.theme_color_100));
                final int padding = Program.getDimensionPixelSize(R.dimen.m_size_4);
                h.body.setPadding(padding, padding, padding, padding);

                h.readState.setVisibility(View.VISIBLE);
            } else {
                h.body.setBackgroundResource(android.R.color.transparent);
                h.body.setPadding(0, 0, 0, 0);

                h.readState.setVisibility(View.GONE);
            }
        }

        // The badge is hidden when the count is zero or negative.
        if (dialog.unreadCount > 0) {
            h.unread.setBackgroundDrawable(StatusIcons.getTintedIcon(R.drawable.badge_fill,
                    ThemeColors.getAccentColor()));
            h.unread.setText(Integer.toString(dialog.unreadCount));
            h.unread.setTextColor(ThemeHelper.getThemeBackgroundColor());
            h.unread.setVisibility(View.VISIBLE);
        } else {
            h.unread.setVisibility(View.GONE);
        }
    }

    /**
     * Adding or removing an id is idempotent. The row is rebound only if a dialog with that peer
     * id is currently in the list.
     */
    public void setTyping(long userId, boolean isTyping) {
        if (isTyping) {
            typingUserIds.add(userId);
        } else {
            typingUserIds.remove(userId);
        }

        final Dialog dialog = findItemById(userId);
        if (dialog != null) {
            updateItem(dialog);
        }
    }

    private static class DialogHolder extends RecyclerView.ViewHolder {
        final ImageView     photo;
        final ImageView     onlineBadge;
        final TextView      name;
        final TextView      date;
        final ImageView     lastSenderPhoto;
        final TypeTextView  body;
        final TextView unread;
        final View          readState;

        public DialogHolder(View itemView) {
            super(itemView);

            photo = (ImageView) itemView.findViewById(R.id.photo);
            onlineBadge = (ImageView) itemView.findViewById(R.id.online);
            name = (TextView) itemView.findViewById(R.id.name);
            date = (TextView) itemView.findViewById(R.id.date);
            lastSenderPhoto = (ImageView) itemView.findViewById(R.id.lastSenderPhoto);
            body = (TypeTextView) itemView.findViewById(R.id.body);
            unread = (TextView) itemView.findViewById(R.id.unread);
            readState = itemView.findViewById(R.id.read_state);
        }
    }
}

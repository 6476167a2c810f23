/*
 * Renders the conversation list. Each Conversation row gets an avatar, title, date, last-message
 * preview, read-state marker and unread badge. Chats take their title and photo from chatSettings.
 * Other peers come from the user cache when the id is positive and from the group cache otherwise,
 * and a peer with no cached photo gets a blanked header. Peer ids marked through setSending show a
 * fixed typing text instead of the preview until the mark is cleared. Rows are keyed by peer id,
 * which lets setSending find and refresh the right row.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.CacheManager;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.ReadStateStore;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.vk.model.Attachment;
import app.vk.model.Conversation;
import app.vk.model.Group2;
import app.vk.model.Message;
import app.vk.model.User;
import api.DateFormatter;
import api.Session;
import text.TextFormatter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.TypeTextView;

import java.util.HashSet;

public class DialogAdapter extends DataAdapter<Conversation> {
    /**
     * Peer ids marked as sending. bindContent checks this set before the last message, so a mark
     * overrides the preview.
     */
    private final HashSet<Long> sending = new HashSet<>();

    /**
     * Gives a label for a message shown without its text. Forwarded messages win over attachments,
     * and only the first attachment's type picks the label. Example: a message with a forward and
     * a photo gets the forwarded-message label.
     */
    public static String messagePreview(Message message) {
        if (message.fwdMessages != null && !message.fwdMessages.isEmpty()) {
            return Program.getAppContext().getString(R.string.message_fwd_message);
        }
        if (message.attachments != null && message.attachments.size() > 0) {
            Attachment a = message.attachments.get(0);
            if ("photo".equals(a.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_photo);
            } else if ("video".equals(a.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_video);
            } else if ("audio".equals(a.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_audio);
            } else if ("audio_message".equals(a.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_voice);
            } else if ("doc".equals(a.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_doc);
            } else if ("wall".equals(a.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_wall);
            } else if ("wall_reply".equals(a.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_wall_reply);
            } else if ("sticker".equals(a.type)) {
                return Program.getAppContext().getString(R.string.message_attachment_sticker);
            }
        }
        // Reached for an unlisted first attachment type and for a message with neither forwards
        // nor attachments.
        return Program.getAppContext().getString(R.string.message_attachment_unknown);
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog, parent, false);
        return new DialogHolder(view);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder item, Conversation conversation) {
        DialogHolder holder = (DialogHolder)item;
        // Defaults used when no cache entry is found. If photo stays null, the header views are
        // hidden further down.
        String photo = null;
        String name = "";
        boolean online = false;
        int platform = 0;

        // Group chats show the photo, name and date, but never the online icon.
        if ("chat".equals(conversation.peer.type)) {
            holder.photo.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.VISIBLE);
            holder.online.setVisibility(View.INVISIBLE);
            // A selected row shows a fixed drawable tinted with the primary color instead of its
            // photo.
            if (isSelected(conversation.peer.id)) {
                holder.photo.setImageDrawable(
                        DrawableCache.getTintedDrawable(
                                2131230838,
                                ThemeColors.primaryColor()));
            } else {
                // With no chat photo, a fixed drawable tinted with the secondary text color is
                // used.
                if (!TextUtils.isEmpty(conversation.chatSettings.photo)) {
                    Glide.with(Program.getAppContext())
                            .load(conversation.chatSettings.photo)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .bitmapTransform(new ImageHelper.CircleTransform())
                            .into(holder.photo);
                } else {
                    holder.photo.setImageDrawable(
                            DrawableCache.getTintedDrawable(
                                    2131230836,
                                    ThemeColors.resolveColor(android.R.attr.textColorSecondary)));
                }
            }
            holder.name.setText(conversation.chatSettings.title);
            if (conversation.lastMessage != null) {
                holder.date.setText(DateFormatter.formatTimestamp(conversation.lastMessage.date));
            }
        } else {
            // Positive peer ids are looked up as users; zero and negative ids are looked up in the
            // group cache under the same id.
            if (conversation.peer.id > 0) {
                User user = CacheManager.getUserCache2().get(conversation.peer.id);
                if (user != null) {
                    photo = user.photo100;
                    name = user.getFullName();
                    // platform picks the online drawable and matters only when online is true;
                    // groups keep online false.
                    platform = user.getOnlineStatus();
                    online = user.online;
                }
            } else {
                Group2 group = CacheManager.getGroupCache().get(conversation.peer.id);
                if (group != null) {
                    photo = group.photo100;
                    name = group.name;
                }
            }

            // A peer missing from both caches, or cached without photo100, leaves photo null and
            // hides all four header views.
            if (photo != null) {
                holder.photo.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                holder.date.setVisibility(View.VISIBLE);
                holder.online.setVisibility(View.VISIBLE);
                // Selection hides the online icon as well as replacing the photo.
                if (isSelected(conversation.peer.id)) {
                    holder.photo.setImageDrawable(
                            DrawableCache.getTintedDrawable(
                                    2131230838,
                                    ThemeColors.primaryColor()));
                    holder.online.setVisibility(View.INVISIBLE);
                } else {
                    // Circle-cropped and disk-cached as source data, the same as the chat photo.
                    Glide.with(Program.getAppContext())
                            .load(photo)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .bitmapTransform(new ImageHelper.CircleTransform())
                            .into(holder.photo);
                    // online was made VISIBLE above on every bind, so the offline case must hide
                    // it again for recycled rows.
                    if (online) {
                        holder.online.setImageDrawable(
                                DrawableCache.getTypeDrawable(platform,
                                        ThemeColors.primaryColor()));
                    } else {
                        holder.online.setVisibility(View.INVISIBLE);
                    }
                }
                holder.name.setText(name);
                if (conversation.lastMessage != null) {
                    holder.date.setText(DateFormatter.formatTimestamp(conversation.lastMessage.date));
                } else {
                    holder.date.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.photo.setVisibility(View.INVISIBLE);
                holder.name.setVisibility(View.INVISIBLE);
                holder.date.setVisibility(View.INVISIBLE);
                holder.online.setVisibility(View.INVISIBLE);
            }
        }
        // Hidden on every bind. It is shown only for an outgoing last message whose sender, the
        // current user, is found in the user cache.
        holder.lastSenderPhoto.setVisibility(View.GONE);
        if (sending.contains(conversation.peer.id)) {
            // Typed with animation and drawn in the accent color, to set it apart from real
            // message text.
            holder.body.typeText("Набирает сообщение...", true);
            holder.body.setTextColor(ThemeColors.accentColor());
        } else {
            if (conversation.lastMessage != null) {
                if (conversation.lastMessage.outgoing) {
                    User user = CacheManager.getUserCache2().get(Session.getUserId());
                    if (user != null) {
                        Glide.with(Program.getAppContext())
                                .load(user.photo100)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .bitmapTransform(new ImageHelper.CircleTransform())
                                .into(holder.lastSenderPhoto);
                        holder.lastSenderPhoto.setVisibility(View.VISIBLE);
                    }
                }
                // A message with an action shows getActionText. Otherwise non-empty text goes
                // through TextFormatter with the m_size_18 dimension. Empty text falls back to
                // messagePreview in the accent color.
                if (conversation.lastMessage.action == null) {
                    if (!TextUtils.isEmpty(conversation.lastMessage.text)) {
                        holder.body.typeText(
                                TextFormatter.format(
                                        conversation.lastMessage.text,
                                        Program.getPixelDimen(R.dimen.m_size_18)),
                                false);
                        holder.body.setTextColor(
                                ThemeColors.resolveColor(R.attr.theme_color_content));
                    } else {
                        holder.body.typeText(messagePreview(conversation.lastMessage), false);
                        holder.body.setTextColor(ThemeColors.accentColor());
                    }
                } else {
                    holder.body.typeText(conversation.lastMessage.getActionText(), false);
                    holder.body.setTextColor(ThemeColors.resolveColor(R.attr.theme_color_content));
                }
                // An outgoing message is treated as unread by the peer while its id exceeds
                // ReadStateStore's out count for that peer. Example: last outgoing id 120 with a
                // stored count of 118 gives the tinted, padded body and the visible marker. A
                // stored count of 120 or more gives the plain style.
                if (conversation.lastMessage.outgoing &&
                        conversation.lastMessage.id > ReadStateStore.getOutCount(conversation.peer.id)) {
                    holder.body.setBackgroundColor(
                            ThemeColors.resolveColor(R.attr.theme_color_100));
                    int pad = Program.getPixelDimen(R.dimen.m_size_4);
                    holder.body.setPadding(pad, pad, pad, pad);
                    holder.readState.setVisibility(View.VISIBLE);
                } else {
                    // Both branches set background, padding and marker, so a recycled row never
                    // keeps the other style.
                    holder.body.setBackgroundResource(android.R.color.transparent);
                    holder.body.setPadding(0, 0, 0, 0);
                    holder.readState.setVisibility(View.GONE);
                }
            }
        }
        // Unread count
        if (conversation.unreadCount > 0) {
            // Badge tinted with the accent color, with the count as text: an unreadCount of 3
            // shows "3".
            holder.unread.setBackground(
                    DrawableCache.getTintedDrawable(
                            R.drawable.badge_fill,
                            ThemeColors.accentColor()));
            holder.unread.setText(Integer.toString(conversation.unreadCount));
            holder.unread.setTextColor(ThemeUtils.getPrimaryTextColor());
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            holder.unread.setVisibility(View.GONE);
        }
    }

    /**
     * Adding an id twice or removing an absent one leaves the set consistent. The row is rebound
     * only if a conversation with that peer id is loaded; otherwise the mark takes effect when
     * that row is next bound.
     */
    public void setSending(long from, boolean isSending) {
        if (isSending) {
            sending.add(from);
        } else {
            sending.remove(from);
        }
        Conversation message = getItemById(from);
        if (message != null) {
            updateItem(message);
        }
    }

    @Override
    public long itemId(Conversation conversation) {
        return conversation.peer.id;
    }

    private static class DialogHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final ImageView online;
        final TextView name;
        final TextView date;
        final ImageView lastSenderPhoto;
        /**
         * A TypeTextView, so the preview can be typed with or without animation.
         */
        final TypeTextView body;
        final TextView unread;
        final View readState;

        public DialogHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.photo);
            online = view.findViewById(R.id.online);
            name = view.findViewById(R.id.name);
            date = view.findViewById(R.id.date);
            lastSenderPhoto = view.findViewById(R.id.lastSenderPhoto);
            body = view.findViewById(R.id.body);
            unread = view.findViewById(R.id.unread);
            readState = view.findViewById(R.id.read_state);
        }
    }
}

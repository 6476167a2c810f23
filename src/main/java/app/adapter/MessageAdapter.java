/*
 * Shows the messages of one conversation as chat bubbles in a RecyclerView, drawing the last entry
 * of an IndexMap at adapter position 0 so that map index and adapter position always run in
 * opposite directions. setMessages must supply the map and the excluded id list before anything
 * else runs, since only getItemCount tolerates a null map. bindMessage draws the author avatar,
 * text, read state, retry and delete controls, and attachments, then calls itself for each
 * forwarded message inside a narrower nested bubble. The upload methods find an UploadItem by
 * attachment id inside pending SendMessageService.UploadTask messages and update it in place.
 */
package app.adapter;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.services.SendMessageService;

import java.util.List;

import app.cache.CacheManager;
import app.attachments.AttachmentViews;
import app.resources.UploadItem;
import app.ui.ClickableSpanTouchListener;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ReadStateStore;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.vk.model.Attachment;
import app.vk.model.Group2;
import app.vk.model.Message;
import app.vk.model.User;
import utils.DateFormatter;
import utils.Session;
import collection.IndexMap;
import imageloader.ImageLoader;
import imagecache.DiskCacheStrategy;

/**
 * Adapter positions are reversed map indexes: with 5 messages, position 0 binds index 4 and
 * position 4 binds index 0.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setMessages is called, and kept by reference, so changes made here also change
     * the caller's map.
     */
    private IndexMap<Message> messages;
    /**
     * Messages whose ids are listed here get a tinted placeholder avatar that opens nothing,
     * instead of the author's photo.
     */
    private List<Long> excludedIds;
    /**
     * Width given to bubbles that carry attachments or forwarded messages; the constructor sets it
     * from the shorter screen side, so rotating the screen does not change it.
     */
    private int bubbleMaxWidth;
    private int horizontalPadding;
    private long peerId;
    /**
     * True only when both chat background preferences are on; bindMessage then draws every bubble
     * at 0.9 alpha.
     */
    private boolean transparentBubbles;


    /**
     * The same holder type serves both incoming and outgoing layouts and the nested forwarded
     * bubbles, so both layouts must contain every id looked up here.
     */
    private static class MessageHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final View card;
        private final TextView date;
        private final View readState;
        private final TextView body;

        private final LinearLayout forwarded;

        private final TextView retryButton;
        private final TextView deleteButton;

        public MessageHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.peerPhoto);
            card = itemView.findViewById(R.id.card);
            date = itemView.findViewById(R.id.date);
            readState = itemView.findViewById(R.id.read_state);
            body = itemView.findViewById(R.id.body);
            forwarded = itemView.findViewById(R.id.forwarded);

            retryButton = itemView.findViewById(R.id.retry);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }


    /**
     * On a 1080 by 1920 screen the shorter side is 1080, so bubbleMaxWidth becomes 1080 minus the
     * m_size_32 padding.
     */
    public MessageAdapter(long peerId) {
        this.peerId = peerId;

        bubbleMaxWidth = Math.min(Program.getDisplayMetrics().widthPixels,
                                  Program.getDisplayMetrics().heightPixels);
        horizontalPadding = Program.getPixelDimen(R.dimen.m_size_32);
        bubbleMaxWidth -= horizontalPadding;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
        // The transparent preference defaults to true but counts only when the background
        // preference, which defaults to false, is also on.
        if (sharedPreferences.getBoolean("pref_key_chat_use_background", false)
            && sharedPreferences.getBoolean("pref_key_chat_transparent", true)) {
            transparentBubbles = true;
        }
    }

    /**
     * Ids not in the map are ignored. The position is taken after removal: with 5 messages and
     * index 1, the size drops to 4 and 4 - 1 = 3 is the old reversed position 5 - 1 - 1.
     */
    public void removeMessage(long messageId) {
        int index = messages.indexOfId(messageId);
        if (index < 0) return;
        messages.removeAt(index);
        notifyItemRemoved(messages.size() - index);
    }

    public void setMessages(IndexMap<Message> messages, List<Long> excludedIds) {
        this.messages = messages;
        this.excludedIds = excludedIds;
        notifyDataSetChanged();
    }

    /**
     * Looks only inside messages that are UploadTask instances and only at attachments that are
     * UploadItems; returns null when no attachment matches, including when two attachments share
     * the id but neither is an UploadItem.
     */
    private UploadItem findAttachment(long id) {
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.getAt(i);
            if (message.attachments == null) continue;
            if (!(message instanceof SendMessageService.UploadTask)) continue;

            for (Attachment attachment : message.attachments) {
                if (attachment.id == id) {
                    if (attachment instanceof UploadItem) {
                        return (UploadItem) attachment;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Changes the UploadItem in place without notifying the RecyclerView, so the row is redrawn
     * only on its next bind; returns false when no pending upload holds the id.
     */
    public boolean updateAttachment(long id,
                                    Attachment attachment) {
        UploadItem upload = findAttachment(id);
        if (upload == null) return false;
        upload.markUploaded(attachment, null);
        return true;
    }

    /**
     * Unlike updateAttachment, this calls markError on the matching UploadItem and then
     * updateMessage, which rebinds the row; it stops at the first match.
     */
    public void completeAttachment(long id) {
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.getAt(i);
            if (message.attachments == null) continue;
            if (!(message instanceof SendMessageService.UploadTask)) continue;

            for (Attachment attachment : message.attachments) {
                if (attachment.id == id) {
                    if (attachment instanceof UploadItem) {
                        ((UploadItem) attachment).markError();
                        updateMessage(message);
                        return;
                    }
                }
            }
        }
    }

    /**
     * The long progress is cast to int, so values above the int range wrap around. The row is not
     * notified here.
     */
    public boolean setAttachmentProgress(long id,
                                         long progress) {
        UploadItem upload = findAttachment(id);
        if (upload == null) return false;

        upload.setProgress((int) progress);
        return true;
    }

    /**
     * Adds or replaces by id, and the position is computed after put, so an insert uses the new
     * size. For example, a new message that lands at the last index of a 6-entry map gets position
     * 6 - 5 - 1 = 0.
     */
    public void updateMessage(Message message) {
        boolean replace = messages.indexOfId(message.id) >= 0;
        messages.put(message.id, message);
        int index = messages.size() - messages.indexOfId(message.id) - 1;
        if (!replace) {
            notifyItemInserted(index);
        } else {
            notifyItemChanged(index);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        MessageHolder messageHolder = (MessageHolder) holder;
        // Recycled holders still hold the forwarded views added by an earlier bind; without this
        // clear, nested bubbles would pile up on every rebind.
        messageHolder.forwarded.removeAllViews();

        Message message = messages.getAt(reversePosition(position));
        if (message == null) return;

        bindMessage(messageHolder, message, bubbleMaxWidth, false);
    }

    /**
     * The width parameter is bubbleMaxWidth at the top level and shrinks by horizontalPadding at
     * each forwarding depth. The forwarded flag stops a forwarded message with no sender from
     * being shown as the current user's own.
     */
    private void bindMessage(final MessageHolder holder,
                             final Message message,
                             int width,
                             boolean forwarded) {
        // Attachments get the bubble width minus three m_size_6 margins.
        int attachmentWidth = width
                              - Program.getPixelDimen(R.dimen.m_size_6)
                              * 3;

        // A zero sender falls back to the session user for the user's own top-level messages and
        // to the conversation peer otherwise. Positive ids are then looked up as users, and zero
        // or negative ids as groups.
        long id = message.fromId;
        if (id == 0) {
            if (message.outgoing && !forwarded) {
                id = Session.getUserId();
            } else {
                id = message.peerId;
            }
        }

        String photoUrl = null;
        if (id > 0) {
            User user = CacheManager.getUserCache2().get(id);
            if (user != null) photoUrl = user.photo100;
        } else {
            Group2 group = CacheManager.getGroupCache().get(id);
            if (group != null) photoUrl = group.photo100;
        }

        // The avatar and date are hidden only when neither cache has a photo; INVISIBLE keeps
        // their space so bubbles stay aligned.
        if (photoUrl != null) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.VISIBLE);

            if (excludedIds.contains(message.id)) {
                holder.avatar.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_people_white_24_x1,
                        ThemeColors.accentColor()));
                holder.avatar.setClickable(false);
            } else {
                ImageLoader.with(Program.getAppContext())
                        .load(photoUrl)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .transform(new ImageHelper.CircleTransform().withBorder(1))
                        .into(holder.avatar);

                // The id is copied into a final local because the click listener captures it; a
                // positive id opens a user profile and any other id opens a group.
                final long targetId = id;
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (targetId > 0) {
                            Navigator.openUser(targetId, false);
                        } else {
                            Navigator.openGroup(targetId);
                        }
                    }
                });
            }

            holder.date.setText(DateFormatter.format(message.date));
            ((LinearLayout.LayoutParams) holder.date.getLayoutParams()).gravity = message.outgoing ? Gravity.RIGHT : Gravity.LEFT;
        } else {
            holder.avatar.setVisibility(View.INVISIBLE);
            holder.date.setVisibility(View.INVISIBLE);
        }

        // set text
        if (message.action == null) {
            if (TextUtils.isEmpty(message.text)) {
                holder.body.setVisibility(View.GONE);
            } else {
                holder.body.setVisibility(View.VISIBLE);
                holder.body.setText(Program.formatText(message.text, R.dimen.m_size_20));
                holder.body.setOnTouchListener(new ClickableSpanTouchListener());
            }
            holder.body.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.body.setVisibility(View.VISIBLE);
            holder.body.setText(message.getActionText());
            holder.body.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        if (!message.outgoing) {
            // A message counts as read when its id is not above the count that ReadStateStore
            // keeps for this peer.
            boolean readed = (message.id <= ReadStateStore.getInCount(peerId));

            // mutate gives this bubble its own drawable state, so the colour filter does not
            // spread to other bubbles that share the same resource.
            Drawable drawable = Program.getAppContext().getResources().getDrawable(R.drawable.balloon_left_new).mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(readed ? ThemeColors.themeColor50() : ThemeColors.themeColor100(), PorterDuff.Mode.SRC_IN));
            holder.itemView.findViewById(R.id.card).setBackgroundDrawable(drawable);
            holder.date.setTextColor(ThemeUtils.getAccentTextColor());
            holder.date.setTextColor(readed ? ThemeColors.themeColor200() : ThemeColors.themeColor300());
            holder.readState.setVisibility(readed ? View.GONE : View.VISIBLE);
        } else {
            boolean readed = (message.id <= ReadStateStore.getOutCount(peerId));

            Drawable drawable = Program.getAppContext().getResources().getDrawable(R.drawable.balloon_right_new).mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(readed ? ThemeColors.themeColor100() : ThemeColors.themeColor200(), PorterDuff.Mode.SRC_IN));
            holder.itemView.findViewById(R.id.card).setBackgroundDrawable(drawable);
            holder.date.setTextColor(readed ? ThemeColors.themeColor300() : ThemeColors.themeColor400());
            holder.readState.setVisibility(readed ? View.GONE : View.VISIBLE);
            // Both buttons are hidden first because a recycled holder may still show them from a
            // failed upload; they reappear only for failed UploadTask messages.
            holder.retryButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);

            if (message instanceof SendMessageService.UploadTask) {
                final SendMessageService.UploadTask task = (SendMessageService.UploadTask) message;
                if (task.failed) {
                    holder.retryButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setVisibility(View.VISIBLE);

                    holder.retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SendMessageService.retryTask(task);
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    });

                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SendMessageService.removeTask(task);
                            notifyItemRemoved(holder.getAdapterPosition());
                        }
                    });
                }
            }
        }

        // set attachments
        if (message.attachments != null && !message.attachments.isEmpty()) {
            holder.card.getLayoutParams().width = width;
        } else {
            holder.card.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        final View cardView = holder.card;
        cardView.setAlpha(transparentBubbles ? 0.9f : 1f);
        AttachmentViews.bindAttachmentsDefault((ViewGroup) holder.card, message.attachments, attachmentWidth);

        // bind forwarded messages
        if (message.fwdMessages == null || message.fwdMessages.isEmpty()) {
            holder.forwarded.setVisibility(View.GONE);
        } else {
            holder.forwarded.setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.card).getLayoutParams().width = width;
            for (int i = 0; i < message.fwdMessages.size(); i++) {
                Message fwdMessage = message.fwdMessages.get(i);
                // Each forwarded message gets a freshly inflated holder whose layout depends on
                // its own direction, and the holder is bound recursively with a narrower width.
                MessageHolder fwdMessageHolder = (MessageHolder) onCreateViewHolder(holder.forwarded, fwdMessage.outgoing ? 1 : 0);

                bindMessage(fwdMessageHolder, fwdMessage, width - horizontalPadding, true);
                holder.forwarded.addView(fwdMessageHolder.itemView);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup,
                                                      int viewType) {
        // Any type other than 1 falls through to the incoming layout.
        switch (viewType) {
            default:
            case 0:
                return new MessageHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message_in, viewGroup, false));
            case 1:
                return new MessageHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message_out, viewGroup, false));
        }
    }

    /**
     * Maps between adapter positions and map indexes in both directions, because the formula is
     * its own inverse.
     */
    public int reversePosition(int position) {
        return messages.size() - position - 1;
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messages.getAt(reversePosition(position));
        return (message.outgoing ? 1 : 0);
    }
}

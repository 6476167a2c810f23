/*
 * Shows one conversation as a list of chat bubbles, and keeps the list in step with messages being
 * sent and uploaded. Messages live in a LongSparseArray keyed by id, whose indices run from the
 * lowest id up, and reversePosition maps each adapter position onto that order the other way
 * round. Binding looks up the author's photo in the user or group cache, fills the body with
 * either the text or the action text, and tints the bubble by read state. It adds retry and delete
 * buttons for failed pending sends, renders attachments and then binds forwarded messages
 * recursively into nested holders. The upload callbacks find a pending message's UploadItem by
 * local id and update it in place.
 */
package com.qualadex.vkontakte.adapter;

import android.content.Context;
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

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.UploadItem;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Message;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.services.SendMessageService;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.LinkTouchListener;
import com.qualadex.vkontakte.util.MessageReadStore;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setMessages is called, and getItemCount reports 0 until then, so no bind runs
     * earlier; because keys stay sorted, index 0 holds the lowest id and adapter position 0 the
     * highest.
     */
    private LongSparseArray<Message> messages;
    private long peerId;
    private int maxBubbleWidth;
    private int margin;
    /**
     * Ids whose avatar is replaced by the selection mark; read on every bind, so it must be set
     * through setMessages together with the messages.
     */
    private List<Long> selectedIds;
    /**
     * When true, every bubble card is drawn at 0.9 alpha so a chat background shows through.
     */
    private boolean transparentBackground;

    public MessageAdapter(long peerId) {
        this.peerId = peerId;
        // Taking the smaller screen side keeps the bubble width the same in portrait and
        // landscape; on a 1080 x 1920 display it starts from 1080, and the margin is then
        // subtracted.
        maxBubbleWidth = Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels);
        margin = Program.getDimensionPixelSize(R.dimen.m_size_32);
        maxBubbleWidth -= margin;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
        // The transparency preference defaults to true, so turning on a chat background alone is
        // enough to make cards translucent.
        if (sharedPref.getBoolean("pref_key_chat_use_background", false) &&
                sharedPref.getBoolean("pref_key_chat_transparent", true)) {
            transparentBackground = true;
        }
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Outgoing messages get type 1 and incoming ones type 0; onCreateViewHolder and the
        // forwarded-message loop in bindMessage use the same mapping to pick a layout.
        Message msg = messages.valueAt(reversePosition(position));
        return msg.out ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MessageViewHolder mHolder = (MessageViewHolder) holder;
        // Reused holders still carry nested views from forwarded messages of their last bind, and
        // bindMessage only ever adds, so the container is emptied first.
        mHolder.forwardedContainer.removeAllViews();
        final Message msg = messages.valueAt(reversePosition(position));
        if (msg == null) {
            return;
        }
        bindMessage(mHolder, msg, maxBubbleWidth, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 1)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_out, parent, false);
        else
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_in, parent, false);
        return new MessageViewHolder(v);
    }

    private static class MessageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final View card;
        private final TextView date;
        private final View readState;
        private final TextView body;
        private final LinearLayout forwardedContainer;
        private final TextView retry;
        private final TextView delete;

        public MessageViewHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.peerPhoto);
            card = v.findViewById(R.id.card);
            date = (TextView) v.findViewById(R.id.date);
            readState = v.findViewById(R.id.read_state);
            body = (TextView) v.findViewById(R.id.body);
            forwardedContainer = (LinearLayout) v.findViewById(R.id.forwarded);
            retry = (TextView) v.findViewById(R.id.retry);
            delete = (TextView) v.findViewById(R.id.delete);
        }
    }

    /**
     * Maps both ways between adapter position and array index: with 5 messages, position 0 is
     * index 4 and position 4 is index 0.
     */
    public int reversePosition(int position) {
        return messages.size() - position - 1;
    }

    public void removeMessage(long id) {
        // indexOfKey returns a negative value for an unknown id, so removing an absent message
        // changes nothing.
        int position = messages.indexOfKey(id);

        if (position < 0)
            return;

        messages.removeAt(position);
        // The size has already dropped by one here, so size - index equals the old reversed
        // position: removing index 1 of 5 notifies position 3, which is 5 - 1 - 1 before removal.
        notifyItemRemoved(messages.size() - position);
    }

    /**
     * Keeps the caller's array itself, so the later put and removeAt calls in this adapter change
     * that same array.
     */
    public void setMessages(LongSparseArray<Message> messages, List<Long> selectedIds) {
        this.messages = messages;
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    /*
     * Sending messages
     */
    private UploadItem findMessageItem(long localId) {
        // Only pending messages with attachments are searched, and the first UploadItem whose id
        // equals the local id wins; null means no pending upload has that id.
        for (int i = 0; i < messages.size(); i++) {
            Message msg = messages.valueAt(i);

            if (msg.attachments == null)
                continue;

            if (!(msg instanceof SendMessageService.PendingMessage))
                continue;

            for (Attachment attachment : msg.attachments) {
                if (attachment.id == localId && attachment instanceof UploadItem) {
                    return (UploadItem) attachment;
                }
            }
        }
        return null;
    }

    /**
     * Returns false when no pending upload matches, so the caller can tell the attachment was not
     * applied; no notify is sent here.
     */
    public boolean addAttachment(long localId, Attachment attachment) {
        UploadItem item = findMessageItem(localId);

        if (item == null)
            return false;

        item.onUploaded(attachment, null);
        return true;
    }

    /**
     * Marks the matching upload as failed and refreshes only its message through updateMessage,
     * which takes the changed branch because the id is already present.
     */
    public void resetMessage(long localId) {
        for (int i = 0; i < messages.size(); i++) {
            Message msg = messages.valueAt(i);

            if (msg.attachments == null)
                continue;

            if (!(msg instanceof SendMessageService.PendingMessage))
                continue;

            for (Attachment attachment : msg.attachments) {
                if (attachment.id == localId && attachment instanceof UploadItem) {
                    ((UploadItem) attachment).onError();
                    updateMessage(msg);
                    return;
                }
            }
        }
    }

    /**
     * The long progress value is narrowed to int before it is handed to the UploadItem.
     */
    public boolean setProgress(long localId, long progress) {
        UploadItem item = findMessageItem(localId);

        if (item == null)
            return false;

        item.setProgress((int)progress);
        return true;
    }

    public void updateMessage(Message message) {
        // Presence must be checked before put, which would otherwise always make the id present;
        // with ids 10, 20 and 30, putting 25 puts it at index 2 of 4, so position 4 - 2 - 1 = 1 is
        // inserted.
        boolean isNew = messages.indexOfKey(message.id) < 0;
        messages.put(message.id, message);
        int position = messages.size() - messages.indexOfKey(message.id) - 1;

        if (isNew)
            notifyItemInserted(position);
        else
            notifyItemChanged(position);
    }

    /*
     * Message bind
     */

    private void bindMessage(final MessageViewHolder mHolder, final Message msg, int bubbleWidth, boolean forwarded) {
        // Binds one message into a holder and calls itself for each forwarded message, passing a
        // narrower width and forwarded = true.
        Context ctx = Program.getAppContext();
        // Attachments get the bubble width minus three m_size_6 paddings.
        int attachmentWidth = bubbleWidth - 3 * Program.getDimensionPixelSize(R.dimen.m_size_6);

        // A zero fromId falls back to the current user for a top-level outgoing message, and
        // otherwise to the peer, including for forwarded outgoing ones.
        final long authorId = msg.fromId == 0 ? ((msg.out && !forwarded) ? Session.getUserId() : msg.peerId) : msg.fromId;
        String authorPhoto = null;
        // Positive ids are users; zero and negative ids are looked up as groups.
        if (authorId > 0) {
            User user = CacheManager.getUserCache().getUser(authorId);
            if (user != null)
                authorPhoto = user.photo100;
        } else {
            Group group = CacheManager.getGroupCache().getGroup(authorId);
            if (group != null)
                authorPhoto = group.photo100;
        }

        if (authorPhoto != null) {
            mHolder.avatar.setVisibility(View.VISIBLE);
            mHolder.date.setVisibility(View.VISIBLE);

            // A selected message shows a tinted selection circle in place of the photo and its
            // avatar stops taking clicks.
            if (selectedIds.contains(msg.id)) {
                // Cancels any Glide load still pending for this reused view, which would otherwise
                // overwrite the selection icon when it finishes.
                Glide.clear(mHolder.avatar);
                mHolder.avatar.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.circle_select, ThemeColors.getAccentColor()));
                mHolder.avatar.setClickable(false);
            } else {
                ImageTransforms.CircleTransform circleTransform = new ImageTransforms.CircleTransform();
                circleTransform.setBorderWidth(1.0f);
                Glide
                        .with(ctx)
                        .load(authorPhoto)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .bitmapTransform(circleTransform)
                        .into(mHolder.avatar);
                // Opens the author's profile, as a user for a positive id and as a group for any
                // other.
                mHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (authorId > 0)
                            Navigator.openUser(authorId, false);
                        else
                            Navigator.openGroup(authorId);
                    }
                });
            }
            // The date is aligned to the bubble's side: right for outgoing, left for incoming.
            mHolder.date.setText(TimeUtils.formatDateTime(msg.date));
            ((android.widget.LinearLayout.LayoutParams) mHolder.date.getLayoutParams()).gravity = msg.out ? Gravity.RIGHT : Gravity.LEFT;
        } else {
            // INVISIBLE rather than GONE keeps the space of the avatar and date, so bubbles stay
            // aligned when no cached photo is found.
            mHolder.avatar.setVisibility(View.INVISIBLE);
            mHolder.date.setVisibility(View.INVISIBLE);
        }

        // A message with an action shows its action text in bold italic instead of formatted
        // text. The typeface is reset on each bind because holders are reused.
        if (msg.action == null) {
            if (TextUtils.isEmpty(msg.text)) {
                mHolder.body.setVisibility(View.GONE);
            } else {
                mHolder.body.setVisibility(View.VISIBLE);
                mHolder.body.setText(Program.getFormattedText(msg.text, R.dimen.m_size_20));
                // The link touch listener is attached only when there is formatted text to tap.
                mHolder.body.setOnTouchListener(new LinkTouchListener());
            }
            mHolder.body.setTypeface(null, Typeface.NORMAL);
        } else {
            mHolder.body.setVisibility(View.VISIBLE);
            mHolder.body.setText(msg.getActionText());
            mHolder.body.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        if (msg.out) {
            // An outgoing message counts as read when its id is at or below the stored outgoing
            // read mark for this peer: with a mark of 100, id 98 is read and id 101 still shows
            // the unread indicator.
            boolean outread = msg.id <= MessageReadStore.getOut(peerId);
            // mutate() gives this bubble its own drawable state, so the colour filter does not
            // spread to other bubbles that share the same resource.
            Drawable back = ctx.getResources().getDrawable(R.drawable.balloon_right_new).mutate();
            back.setColorFilter(new PorterDuffColorFilter(outread ? ThemeColors.getThemeColor100() : ThemeColors.getThemeColor200(), PorterDuff.Mode.SRC_IN));
            mHolder.itemView.findViewById(R.id.card).setBackgroundDrawable(back);
            mHolder.date.setTextColor(outread ? ThemeColors.getThemeColor300() : ThemeColors.getThemeColor400());
            mHolder.readState.setVisibility(outread ? View.GONE : View.VISIBLE);
            // Both buttons are hidden first because holders are reused; only a failed pending
            // message turns them back on below.
            mHolder.retry.setVisibility(View.GONE);
            mHolder.delete.setVisibility(View.GONE);

            if (msg instanceof SendMessageService.PendingMessage) {
                final SendMessageService.PendingMessage pendingMessage = (SendMessageService.PendingMessage) msg;
                if (pendingMessage.failed) {
                    mHolder.retry.setVisibility(View.VISIBLE);
                    mHolder.delete.setVisibility(View.VISIBLE);
                    mHolder.retry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hands the message back to the send service, then rebinds this row at
                            // its current adapter position so the buttons reflect the new state.
                            SendMessageService.retry(pendingMessage);
                            notifyItemChanged(mHolder.getAdapterPosition());
                        }
                    });
                    mHolder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancels the send in the service and then drops the message from the
                            // list by its id.
                            SendMessageService.cancelMessage(pendingMessage);
                            removeMessage(pendingMessage.id);
                        }
                    });
                }
            }
        } else {
            // Incoming messages use the incoming read mark in the same way, with lighter shades of
            // the theme colour.
            boolean inread = msg.id <= MessageReadStore.getIn(peerId);
            Drawable back = ctx.getResources().getDrawable(R.drawable.balloon_left_new).mutate();
            back.setColorFilter(new PorterDuffColorFilter(inread ? ThemeColors.getThemeColor50() : ThemeColors.getThemeColor100(), PorterDuff.Mode.SRC_IN));
            mHolder.itemView.findViewById(R.id.card).setBackgroundDrawable(back);
            mHolder.date.setTextColor(ThemeHelper.getThemeBarColor());
            mHolder.date.setTextColor(inread ? ThemeColors.getThemeColor200() : ThemeColors.getThemeColor300());
            mHolder.readState.setVisibility(inread ? View.GONE : View.VISIBLE);
        }

        // Card fills the bubble width when there are attachments, wraps otherwise
        if (msg.attachments == null || msg.attachments.isEmpty())
            mHolder.card.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        else
            mHolder.card.getLayoutParams().width = bubbleWidth;

        // Alpha is set on every bind so that a reused card never keeps a stale value.
        mHolder.card.setAlpha(transparentBackground ? 0.9f : 1f);

        // Attachments are rendered into the card itself, sized to the attachment width computed
        // above.
        AttachmentRenderer.renderAttachments((ViewGroup) mHolder.card, msg.attachments, attachmentWidth);

        // Render forwarded messages
        if (msg.forwarded == null || msg.forwarded.isEmpty()) {
            mHolder.forwardedContainer.setVisibility(View.GONE);
        } else {
            mHolder.forwardedContainer.setVisibility(View.VISIBLE);
            // Any forwarded content forces the card to the full bubble width, even when there are
            // no attachments.
            mHolder.itemView.findViewById(R.id.card).getLayoutParams().width = bubbleWidth;
            for (int i = 0; i < msg.forwarded.size(); i++) {
                Message uMsg = msg.forwarded.get(i);
                // Each forwarded message gets a fresh holder built with the same layout choice as
                // the main list; these holders are never recycled by the RecyclerView.
                MessageViewHolder forwardedHolder = (MessageViewHolder) onCreateViewHolder(mHolder.forwardedContainer, uMsg.out ? 1 : 0);
                // Each nesting level loses one margin: a 1000 px bubble with an 80 px margin gives
                // 920 px to the first level and 840 px to the next.
                bindMessage(forwardedHolder, uMsg, bubbleWidth - margin, true);
                mHolder.forwardedContainer.addView(forwardedHolder.itemView);
            }
        }
    }
}

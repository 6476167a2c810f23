package com.qualadex.vkontakte.events;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * The program's event hub over the default EventBus: screens register while they are shown, and
 * each change is posted as the event their @Subscribe methods take. A change that a screen shown
 * later must still see (a post published or edited, a comment saved, the own profile reloaded) is
 * posted sticky; its subscriber removes it once handled. The names that speak of drafts are the
 * points where an edited thing has been sent, so that screens showing it refresh.
 */
public class DraftStore {

    /**
     * Classes with no @Subscribe method are skipped, since EventBus refuses them, and a second
     * registration of the same object does nothing.
     */
    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber))
            return;
        try {
            bus.register(subscriber);
        } catch (EventBusException e) {
            // nothing in this class listens to events
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber))
            bus.unregister(subscriber);
    }

    /**
     * The activity stops listening while it is paused.
     */
    public static void save(Object subscriber) {
        unregister(subscriber);
    }

    /**
     * The activity listens again once it is resumed.
     */
    public static void restore(Object subscriber) {
        register(subscriber);
    }

    public static void notifyCountersChanged() {
        EventBus.getDefault().post(new CountersUpdatedEvent());
        EventBus.getDefault().post(new UpdateCountersEvent());
    }

    public static void notifyNewMessage(long peerId, long messageId) {
        EventBus.getDefault().post(new MessageAddedEvent(peerId, messageId));
    }

    /**
     * A queued message was sent and its server copy cached under messageId.
     */
    public static void removeForPeer(long peerId, long messageId) {
        notifyNewMessage(peerId, messageId);
    }

    public static void notifyMessageChanged(long messageId) {
        EventBus.getDefault().post(new MessageDeletedEvent(messageId));
    }

    /**
     * The queued copy of a sent message, under its local id, leaves the conversation.
     */
    public static void remove(long messageId) {
        notifyMessageChanged(messageId);
    }

    public static void notifyReadStateChanged(long peerId) {
        EventBus.getDefault().post(new MessageReadEvent(peerId));
    }

    public static void notifyUserTyping(long userId, boolean typing) {
        notifyChatTyping(userId, 0, typing);
    }

    public static void notifyChatTyping(long userId, long chatId, boolean typing) {
        EventBus.getDefault().post(new UserTypingEvent(userId, chatId, typing));
    }

    /**
     * An attachment was removed from the message being composed.
     */
    public static void clear() {
        EventBus.getDefault().post(new AttachmentDeletedEvent());
    }

    /**
     * A comment on objectId of ownerId was sent.
     */
    public static void clear(long ownerId, long objectId) {
        EventBus.getDefault().postSticky(new CommentUpdatedEvent(ownerId, objectId));
    }

    public static void notifyPostPublished(long ownerId) {
        EventBus.getDefault().postSticky(new PostAddedEvent(ownerId));
    }

    /**
     * A new post was sent to the wall of ownerId.
     */
    public static void clearWallDraft(long ownerId) {
        notifyPostPublished(ownerId);
    }

    /**
     * The edit of postId was sent.
     */
    public static void clearEditDraft(long ownerId, long postId) {
        EventBus.getDefault().postSticky(new PostUpdatedEvent(ownerId, postId));
    }

    /**
     * The post postId of ownerId was reposted, which changes its counters.
     */
    public static void clearDraft(long ownerId, long postId) {
        clearEditDraft(ownerId, postId);
    }

    public static void notifyWallChanged(long ownerId) {
        EventBus.getDefault().post(new PostPinnedEvent(ownerId));
    }

    public static void notifyPostDeleted(long ownerId, long postId) {
        EventBus.getDefault().post(new PostRemovedEvent(ownerId, postId));
    }

    public static void removeForOwner(long ownerId, long postId) {
        notifyPostDeleted(ownerId, postId);
    }

    /**
     * The signed-in user's profile was reloaded.
     */
    public static void refreshDrafts() {
        EventBus.getDefault().postSticky(new UpdateNavMenuEvent());
    }
}

package com.qualadex.vkontakte.events;

/**
 * A message is gone: deleted, marked as spam, or a queued copy replaced by the sent one.
 */
public class MessageDeletedEvent {
    public final long messageId;

    public MessageDeletedEvent(long messageId) {
        this.messageId = messageId;
    }
}

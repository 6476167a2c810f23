package com.qualadex.vkontakte.events;

/**
 * A message is in the message cache under peerId, either received or just sent.
 */
public class MessageAddedEvent {
    public final long peerId;
    public final long messageId;

    public MessageAddedEvent(long peerId, long messageId) {
        this.peerId = peerId;
        this.messageId = messageId;
    }
}

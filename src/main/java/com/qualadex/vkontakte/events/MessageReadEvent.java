package com.qualadex.vkontakte.events;

/**
 * The read marks of a conversation have moved.
 */
public class MessageReadEvent {
    public final long peerId;

    public MessageReadEvent(long peerId) {
        this.peerId = peerId;
    }
}

package com.qualadex.vkontakte.events;

/**
 * A post was published on the wall of ownerId.
 */
public class PostAddedEvent {
    public final long ownerId;

    public PostAddedEvent(long ownerId) {
        this.ownerId = ownerId;
    }
}

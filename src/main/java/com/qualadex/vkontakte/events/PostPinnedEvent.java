package com.qualadex.vkontakte.events;

/**
 * A post on the wall of ownerId was pinned or unpinned.
 */
public class PostPinnedEvent {
    public final long ownerId;

    public PostPinnedEvent(long ownerId) {
        this.ownerId = ownerId;
    }
}

package com.qualadex.vkontakte.events;

/**
 * The post postId was deleted from the wall of ownerId.
 */
public class PostRemovedEvent {
    public final long ownerId;
    public final long postId;

    public PostRemovedEvent(long ownerId, long postId) {
        this.ownerId = ownerId;
        this.postId = postId;
    }
}

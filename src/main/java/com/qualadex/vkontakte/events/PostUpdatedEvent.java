package com.qualadex.vkontakte.events;

/**
 * The post postId of ownerId was edited or reposted, so walls that show it fetch it again.
 */
public class PostUpdatedEvent {
    public final long ownerId;
    public final long postId;

    public PostUpdatedEvent(long ownerId, long postId) {
        this.ownerId = ownerId;
        this.postId = postId;
    }
}

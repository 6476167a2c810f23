package com.qualadex.vkontakte.events;

/**
 * A comment on the object objectId of ownerId was added or edited.
 */
public class CommentUpdatedEvent {
    public final long ownerId;
    public final long objectId;

    public CommentUpdatedEvent(long ownerId, long objectId) {
        this.ownerId = ownerId;
        this.objectId = objectId;
    }
}

package com.qualadex.vkontakte.events;

/**
 * A user started or stopped typing, to the signed-in user (chatId 0) or in a group chat.
 */
public class UserTypingEvent {
    public final long userId;
    public final long chatId;
    public final boolean typing;

    public UserTypingEvent(long userId, long chatId, boolean typing) {
        this.userId = userId;
        this.chatId = chatId;
        this.typing = typing;
    }
}

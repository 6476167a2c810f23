package com.qualadex.vkontakte.events;

/**
 * An attachment was taken off the message being composed.
 */
public class AttachmentDeletedEvent {
}

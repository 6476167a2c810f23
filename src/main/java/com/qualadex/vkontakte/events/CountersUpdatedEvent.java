package com.qualadex.vkontakte.events;

/**
 * The counters held by LongPollService have changed.
 */
public class CountersUpdatedEvent {
}

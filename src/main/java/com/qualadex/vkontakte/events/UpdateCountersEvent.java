package com.qualadex.vkontakte.events;

/**
 * The counters held by LongPollService have changed; the navigation menu shows them again.
 */
public class UpdateCountersEvent {
}

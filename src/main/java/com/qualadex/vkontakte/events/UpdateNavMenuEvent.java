package com.qualadex.vkontakte.events;

/**
 * The signed-in user's profile was reloaded; the navigation header and menu are rebuilt.
 */
public class UpdateNavMenuEvent {
}

/*
 * Reuses FriendStatusAdapter unchanged, adding no members or behaviour of its own.
 */
package com.qualadex.vkontakte.adapter;

public class FriendListAdapter extends FriendStatusAdapter {
}

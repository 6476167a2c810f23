/*
 * Inherits all of FriendAdapter unchanged and adds no members of its own.
 */
package app.adapter;

public class SimpleFriendAdapter extends FriendAdapter {
}

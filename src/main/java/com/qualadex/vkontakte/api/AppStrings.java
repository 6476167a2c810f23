package com.qualadex.vkontakte.api;

import com.qualadex.vkontakte.R;

/**
 * The string resources the API layer reads, under the names R gives them.
 */
public final class AppStrings {
    public static final int at = R.string.at;
    public static final int chat_created = R.string.chat_created;
    public static final int chat_photo_removed = R.string.chat_photo_removed;
    public static final int chat_photo_updated = R.string.chat_photo_updated;
    public static final int chat_renamed = R.string.chat_renamed;
    public static final int chat_user_invited_f = R.string.chat_user_invited_f;
    public static final int chat_user_invited_m = R.string.chat_user_invited_m;
    public static final int chat_user_kicked_f = R.string.chat_user_kicked_f;
    public static final int chat_user_kicked_m = R.string.chat_user_kicked_m;
    public static final int chat_user_left_f = R.string.chat_user_left_f;
    public static final int chat_user_left_m = R.string.chat_user_left_m;
    public static final int chat_user_returned_f = R.string.chat_user_returned_f;
    public static final int chat_user_returned_m = R.string.chat_user_returned_m;
    public static final int date_ago_min = R.string.date_ago_min;
    public static final int date_ago_now = R.string.date_ago_now;
    public static final int educational = R.string.educational;
    public static final int group_type_close = R.string.group_type_close;
    public static final int group_type_event = R.string.group_type_event;
    public static final int group_type_open = R.string.group_type_open;
    public static final int group_type_page = R.string.group_type_page;
    public static final int group_type_private = R.string.group_type_private;
    public static final int lang = R.string.lang;
    public static final int last_seen_female = R.string.last_seen_female;
    public static final int last_seen_male = R.string.last_seen_male;
    public static final int online = R.string.online;
    public static final int privacy_all = R.string.privacy_all;
    public static final int privacy_friends = R.string.privacy_friends;
    public static final int privacy_friends_of_friends = R.string.privacy_friends_of_friends;
    public static final int privacy_friends_of_friends_only = R.string.privacy_friends_of_friends_only;
    public static final int privacy_nobody = R.string.privacy_nobody;
    public static final int privacy_only_me = R.string.privacy_only_me;
    public static final int privacy_some = R.string.privacy_some;
    public static final int relative_brother = R.string.relative_brother;
    public static final int relative_daughter = R.string.relative_daughter;
    public static final int relative_father = R.string.relative_father;
    public static final int relative_granddaughter = R.string.relative_granddaughter;
    public static final int relative_grandfather = R.string.relative_grandfather;
    public static final int relative_grandmother = R.string.relative_grandmother;
    public static final int relative_grandson = R.string.relative_grandson;
    public static final int relative_mother = R.string.relative_mother;
    public static final int relative_sister = R.string.relative_sister;
    public static final int relative_son = R.string.relative_son;
    public static final int retry = R.string.retry;
    public static final int today = R.string.today;
    public static final int today_at = R.string.today_at;
    public static final int tomorrow = R.string.tomorrow;
    public static final int tomorrow_at = R.string.tomorrow_at;
    public static final int user = R.string.user;
    public static final int yesterday = R.string.yesterday;
    public static final int yesterday_at = R.string.yesterday_at;
}

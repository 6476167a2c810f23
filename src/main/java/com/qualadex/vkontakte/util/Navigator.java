/*
 * Central point for moving between screens: each public method packs its arguments into a Bundle
 * under fixed string keys and hands it to one of two private launchers. Most targets go to
 * MainActivity through launchScreen, which puts a Screen value under the "action" extra and the
 * bundle under "params", so MainActivity reads both to know what to show. VideoActivity and
 * SettingsActivity are started through startActivityWithParams, which carries only "params". Both
 * launchers start from Session.getCurrentActivity() and return without doing anything when it is
 * null, so calls made while there is no current activity are silently dropped. Model objects
 * travel as strings returned by BundleCache.putObject, and photo lists go through CacheManager
 * file storage instead of the bundle.
 */
package com.qualadex.vkontakte.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.activities.SettingsActivity;
import com.qualadex.vkontakte.activities.VideoActivity;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Collection;
import com.qualadex.vkontakte.api.model.Comment;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.attachment.LinkHandler;
import com.qualadex.vkontakte.attachment.StickerStore;
import com.qualadex.vkontakte.fragments.StickersFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and no state; the key strings written here are what the receiving
 * screens read, so a key renamed here must be renamed where it is read as well.
 */
public class Navigator {

    /**
     * When clear is true the flags also include FLAG_ACTIVITY_CLEAR_TASK, and the caller's params
     * bundle is changed in place with clear_stack=true before it is attached. Otherwise only
     * SINGLE_TOP and CLEAR_TOP are set, so an existing instance of cls is reused and activities
     * above it are finished.
     */
    private static void launchScreen(final Class<? extends Activity> cls, Screen screen, Bundle params, boolean clear) {
        Activity activity = Session.getCurrentActivity();
        if (activity == null)
            return;

        Intent intent = new Intent(activity, cls);
        if (clear) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            params.putBoolean("clear_stack", true);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("action", screen);
        intent.putExtra("params", params);
        // Started for a result with request code 0, so any reply from the screen arrives in the
        // current activity's onActivityResult.
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Plain launch for standalone activities: no flags, no "action" extra and no result expected,
     * unlike launchScreen.
     */
    private static void startActivityWithParams(final Class<? extends Activity> cls, Bundle params) {
        Activity activity = Session.getCurrentActivity();
        if (activity == null)
            return;

        Intent intent = new Intent(activity, cls);
        intent.putExtra("params", params);
        activity.startActivity(intent);
    }

    /**
     * Values travel whole as the "action" extra, which works because enums are Serializable.
     * openScreen accepts any of them with an empty params bundle.
     */
    static public enum Screen {
        User,
        UserDetails,
        Group,
        GroupDetails,
        News,
        NewsFromFriend,
        Friends,
        Fave,
        Groups,
        Dialogs,
        Messages,
        ChatMembers,
        Albums,
        Album,
        Topics,
        Comments,
        Notifications,
        PhotoFeed,
        Likes,
        GroupMembers,
        Docs,
        Games,
        Apps,
        EditPost,
        EditComment,
        Interesting,
        Settings,
        SuggestedPosts,
        PostponedPosts,
        DialogAttachments,
        Page,
        Collections,
        CollectionFeed,
        CollectionSettings,
        CollectionMySettings,
        Sketch,
        Birthdays,
        Search,
        ExchangeUserOrders,
        ExchangeGetLikesOnPhoto,
        ExchangeGetFriends,
        ExchangeGetReposts,
        ExchangePutLikesOnPhoto,
        ExchangePutFriend,
        ExchangePutRepost,
        ExchangePutGroup,
        ExchangePurchaseCoins,
        LikeExchange,
        Rate,
        Exit
    }

    /**
     * Shows a StickersFragment through the host activity's support fragment manager under the tag
     * "Stickers", with callback set as its selection listener. The fragment must be attached,
     * because getActivity() is dereferenced without a check.
     */
    public static void showStickerPicker(Fragment fragment, StickerStore.ProgressCallback callback) {
        StickersFragment f = new StickersFragment();
        f.setSelectionListener(callback);
        f.show(fragment.getActivity().getSupportFragmentManager(), "Stickers");
    }

    /**
     * Thin delegate to LinkHandler.openLink; no bundle is built and no activity lookup happens
     * here.
     */
    public static void openLink(String link) {
        LinkHandler.openLink(link);
    }

    public static void openInteresting(long userId) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        launchScreen(MainActivity.class, Screen.Interesting, bundle, false);
    }

    /**
     * Picks the screen from the collection. A null collection goes to CollectionMySettings with no
     * "collection" key, an id of at most 1000000 goes to CollectionSettings, and any larger id
     * goes to CollectionMySettings. Example: id 42 gives CollectionSettings, and id 1000001 gives
     * CollectionMySettings.
     */
    static public void openCollectionSettings(Collection collection) {
        Bundle bundle = new Bundle();
        // Only the string returned by BundleCache.putObject for the json goes into the bundle, not
        // the object itself.
        if (collection != null)
            bundle.putString("collection", BundleCache.putObject(collection.json));
        Screen screen;
        if (collection != null && collection.id <= 1000000L)
            screen = Screen.CollectionSettings;
        else
            screen = Screen.CollectionMySettings;
        launchScreen(MainActivity.class, screen, bundle, false);
    }

    public static void openSketch(long ownerId) {
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerId);
        launchScreen(MainActivity.class, Screen.Sketch, bundle, false);
    }


    /*
     User list
     */

    public static void openUser(long userId, boolean clear) {
        // clear is forwarded unchanged, so true also adds clear_stack to this bundle and sets the
        // task-clearing flags.
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        launchScreen(MainActivity.class, Screen.User, bundle, clear);
    }

    public static void openUserDetails(long userId) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        launchScreen(MainActivity.class, Screen.UserDetails, bundle, false);
    }

    /**
     * tab is stored only when non-empty, so both null and "" leave selected_tab absent.
     */
    public static void openFriendsTab(long userId, String tab, boolean clear) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        if (!TextUtils.isEmpty(tab))
            bundle.putString("selected_tab", tab);
        launchScreen(MainActivity.class, Screen.Friends, bundle, clear);
    }

    /**
     * Always lists the signed-in user's friends, taken from Session.getUserId(), with multi_select
     * set.
     */
    public static void openFriendsMultiSelect() {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", Session.getUserId());
        bundle.putBoolean("multi_select", true);
        launchScreen(MainActivity.class, Screen.Friends, bundle, false);
    }

    /**
     * Unlike the other Friends entries, no user_id is put here; only chat_id and invite_to_chat
     * are set.
     */
    public static void openInviteFriendsToChat(long chatId) {
        Bundle bundle = new Bundle();
        bundle.putLong("chat_id", chatId);
        bundle.putBoolean("invite_to_chat", true);
        launchScreen(MainActivity.class, Screen.Friends, bundle, false);
    }

    /**
     * Uses the signed-in user's friend list and adds the target group_id alongside
     * invite_to_group.
     */
    public static void openInviteFriendsToGroup(long groupId) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", Session.getUserId());
        bundle.putBoolean("invite_to_group", true);
        bundle.putLong("group_id", groupId);
        launchScreen(MainActivity.class, Screen.Friends, bundle, false);
    }

    /*
     Group
      */

    public static void openGroup(long groupId) {
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        launchScreen(MainActivity.class, Screen.Group, bundle, false);
    }

    /**
     * scroll_to is left out when the argument is null or empty.
     */
    public static void openGroupDetails(long groupId, String scrollTo) {
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        if (!TextUtils.isEmpty(scrollTo))
            bundle.putString("scroll_to", scrollTo);
        launchScreen(MainActivity.class, Screen.GroupDetails, bundle, false);
    }

    /*
 Group list
  */

    public static void openUserGroups(long userId, boolean clear) {
        // clear is passed straight through as launchScreen's clear flag.
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        launchScreen(MainActivity.class, Screen.Groups, bundle, clear);
    }

    /**
     * Lists the signed-in user's groups with for_select set.
     */
    public static void openSelectGroups() {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", Session.getUserId());
        bundle.putBoolean("for_select", true);
        launchScreen(MainActivity.class, Screen.Groups, bundle, false);
    }

    /**
     * Opens the signed-in user's groups with for_repost, carrying the post's owner_id, post_id and
     * isAds flag along.
     */
    public static void openRepostGroups(long ownerId, long postId, boolean isAds) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", Session.getUserId());
        bundle.putBoolean("for_repost", true);
        bundle.putLong("owner_id", ownerId);
        bundle.putLong("post_id", postId);
        bundle.putBoolean("isAds", isAds);
        launchScreen(MainActivity.class, Screen.Groups, bundle, false);
    }

 /*
 Group members
  */

    public static void openGroupMembers(long groupId) {
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        launchScreen(MainActivity.class, Screen.GroupMembers, bundle, false);
    }

 /*
  Chat members
   */

    public static void openChatMembers(long chatId) {
        Bundle bundle = new Bundle();
        bundle.putLong("chat_id", chatId);
        launchScreen(MainActivity.class, Screen.ChatMembers, bundle, false);
    }


    /*
            News list
     */

    public static void openNews(long userId, boolean clear) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        launchScreen(MainActivity.class, Screen.News, bundle, clear);
    }

    public static void openNewsFromFriend(long userId) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        launchScreen(MainActivity.class, Screen.NewsFromFriend, bundle, false);
    }

    /*
         Album list
         */

    public static void openLikedAlbums() {
        // The owner is always the signed-in user, and both for_select and for_likes are true.
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", Session.getUserId());
        bundle.putBoolean("for_select", true);
        bundle.putBoolean("for_likes", true);
        launchScreen(MainActivity.class, Screen.Albums, bundle, false);
    }

    /**
     * skipStack is what launchScreen receives as clear, so true means the task-clearing flags plus
     * clear_stack=true in the bundle.
     */
    public static void openAlbums(long ownerId, boolean forSelect, boolean skipStack) {
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerId);
        bundle.putBoolean("for_select", forSelect);
        launchScreen(MainActivity.class, Screen.Albums, bundle, skipStack);
    }

    /**
     * Here too the skipStack argument becomes launchScreen's clear flag, while the skip_stack
     * bundle entry takes its value from forSelect.
     */
    public static void openAlbum(long ownerId, long albumId, String title, boolean forSelect, boolean skipStack) {
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerId);
        bundle.putLong("album_id", albumId);
        bundle.putString("album_title", title);
        bundle.putBoolean("for_select", forSelect);
        bundle.putBoolean("skip_stack", forSelect); // exclude from stack
        launchScreen(MainActivity.class, Screen.Album, bundle, skipStack);
    }

    /*
        Topics
     */

    public static void openTopics(long groupId) {
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        launchScreen(MainActivity.class, Screen.Topics, bundle, false);
    }

    /*
        Comments
     */

    public static void openComments(String type, long ownerId, long objectId, Attachment object, boolean canPost, String accessKey) {
        // object is optional: when it is null the "object" key is absent, and only the type, owner
        // and object ids identify the target. accessKey is stored even when it is null.
        Bundle bundle = new Bundle();
        bundle.putString("comment_type", type);
        bundle.putLong("owner_id", ownerId);
        bundle.putLong("object_id", objectId);
        if (object != null)
            bundle.putString("object", BundleCache.putObject(object.json));
        bundle.putBoolean("can_comment", canPost);
        bundle.putString("access_key", accessKey);
        launchScreen(MainActivity.class, Screen.Comments, bundle, false);
    }

    /**
     * Same as openComments with a null object, so no "object" key is written.
     */
    public static void openCommentsWithoutObject(String type, long ownerId, long objectId, boolean canPost, String accessKey) {
        openComments(type, ownerId, objectId, null, canPost, accessKey);
    }

    /*
        Docs
     */

    public static void openDocs(long ownerId, boolean forSelect) {
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerId);
        bundle.putBoolean("for_select", forSelect);
        launchScreen(MainActivity.class, Screen.Docs, bundle, false);
    }

    /*
        Photo feed
     */

    public static void openPhotoFeed(List<Photo> photos, int position) {
        // Passes a null privacy, so the "privacy" key is not written.
        openPhotoFeedWithPrivacy(photos, position, null);
    }

    /**
     * The photo list never enters the bundle. It is written to file storage under the single key
     * "photo_feed", and every call writes that same key, so only position and privacy travel in
     * the bundle.
     */
    public static void openPhotoFeedWithPrivacy(List<Photo> photos, int position, String privacy) {
        CacheManager.getFileStorage().writeList("photo_feed", photos);
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        if (!TextUtils.isEmpty(privacy))
            bundle.putString("privacy", privacy);
        // The transition name follows the position: position 3 gives "photo_3".
        bundle.putString("transition", "photo_" + position);
        launchScreen(MainActivity.class, Screen.PhotoFeed, bundle, false);
    }

    /*
        Collections
     */

    public static void openCollections(boolean skipStack) {
        // No parameters are needed; skipStack becomes launchScreen's clear flag, as in the other
        // skipStack entries below.
        Bundle bundle = new Bundle();
        launchScreen(MainActivity.class, Screen.Collections, bundle, skipStack);
    }

    /**
     * collection must be non-null here, because its json is read without the check that
     * openCollectionSettings makes.
     */
    public static void openCollectionFeed(Collection collection) {
        Bundle bundle = new Bundle();
        bundle.putString("collection", BundleCache.putObject(collection.json));
        launchScreen(MainActivity.class, Screen.CollectionFeed, bundle, false);
    }

    /*
        Likes
     */

    public static void openLikes(String type, long ownerId, long objectId) {
        // The keys differ from the comment screens: item_type and item_id are used rather than
        // comment_type and object_id.
        Bundle bundle = new Bundle();
        bundle.putString("item_type", type);
        bundle.putLong("owner_id", ownerId);
        bundle.putLong("item_id", objectId);
        launchScreen(MainActivity.class, Screen.Likes, bundle, false);
    }

    /*
        Page
     */

    public static void openPage(long ownerid, long pageId) {
        // Page is reachable by page_id here, by title in openPageByTitle or by view_url in
        // openPageByUrl. Each variant writes only its own key, so the Page screen tells them apart
        // by which key is present.
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerid);
        bundle.putLong("page_id", pageId);
        launchScreen(MainActivity.class, Screen.Page, bundle, false);
    }

    public static void openPageByTitle(long ownerid, String title) {
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerid);
        bundle.putString("title", title);
        launchScreen(MainActivity.class, Screen.Page, bundle, false);
    }

    public static void openPageByUrl(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("view_url", url);
        launchScreen(MainActivity.class, Screen.Page, bundle, false);
    }


    /*
        Notifications
     */

    public static void openNotifications(boolean skipStack) {
        Bundle bundle = new Bundle();
        launchScreen(MainActivity.class, Screen.Notifications, bundle, skipStack);
    }


    /*
        Search
     */

    public static void openSearch(boolean skipStack) {
        Bundle bundle = new Bundle();
        launchScreen(MainActivity.class, Screen.Search, bundle, skipStack);
    }

    /*
        Faves
     */

    public static void openFaves(boolean skipStack) {
        Bundle bundle = new Bundle();
        launchScreen(MainActivity.class, Screen.Fave, bundle, skipStack);
    }


    /*
        Messages
     */

    public static void openDialogs(boolean skipStack) {
        Bundle bundle = new Bundle();
        launchScreen(MainActivity.class, Screen.Dialogs, bundle, skipStack);
    }

    /**
     * skip_stack is put in the bundle as true, but launchScreen gets clear=false, so no
     * task-clearing flags are set. objects is stored as given.
     */
    public static void sendTextToDialogs(String type, String objects) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("objects", objects);
        bundle.putBoolean("skip_stack", true);
        launchScreen(MainActivity.class, Screen.Dialogs, bundle, false);
    }

    /**
     * type is fixed to "share", and a null uri simply leaves the "uri" key out.
     */
    public static void shareToDialogs(Uri uri) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "share");
        bundle.putBoolean("skip_stack", true);
        if (uri != null)
            bundle.putParcelable("uri", uri);
        launchScreen(MainActivity.class, Screen.Dialogs, bundle, false);
    }

    /**
     * Same as shareToDialogs, but with a list under "uri_list"; a null list leaves that key out.
     */
    public static void shareUrisToDialogs(ArrayList<Uri> uris) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "share");
        bundle.putBoolean("skip_stack", true);
        if (uris != null)
            bundle.putParcelableArrayList("uri_list", uris);
        launchScreen(MainActivity.class, Screen.Dialogs, bundle, false);
    }

    /**
     * A call passing a literal null as the third argument does not compile without a cast, because
     * both this Uri overload and the String overload below accept it.
     */
    public static void shareToMessages(long userId, String type, Uri uri) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        bundle.putString("type", type);
        if (uri != null)
            bundle.putParcelable("uri", uri);
        bundle.putBoolean("skip_stack", true);
        launchScreen(MainActivity.class, Screen.Messages, bundle, false);
    }

    public static void shareToMessages(long userId, String type, String objects) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        bundle.putString("type", type);
        bundle.putString("objects", objects);
        bundle.putBoolean("skip_stack", true);
        launchScreen(MainActivity.class, Screen.Messages, bundle, false);
    }

    /**
     * Like the Uri overload, but with the list under "uri_list"; skip_stack is always true and
     * clear is always false.
     */
    public static void shareUrisToMessages(long userId, String type, ArrayList<Uri> uris) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        bundle.putString("type", type);
        if (uris != null)
            bundle.putParcelableArrayList("uri_list", uris);
        bundle.putBoolean("skip_stack", true);
        launchScreen(MainActivity.class, Screen.Messages, bundle, false);
    }

    /**
     * Never sets skip_stack to true; skipStack only controls the task-clearing flags.
     */
    public static void openMessages(long userId, boolean skipStack) {
        openMessagesSkippingStack(userId, skipStack, false);
    }

    /**
     * The two flags are separate: skipStack becomes launchScreen's clear argument (intent flags
     * plus clear_stack), while skipStackOnce is only stored as skip_stack in the bundle.
     */
    public static void openMessagesSkippingStack(long userId, boolean skipStack, boolean skipStackOnce) {
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        bundle.putBoolean("skip_stack", skipStackOnce);
        launchScreen(MainActivity.class, Screen.Messages, bundle, skipStack);
    }

    /**
     * The conversation id is stored under the key peer_id.
     */
    public static void openDialogAttachments(long conversationId) {
        Bundle bundle = new Bundle();
        bundle.putLong("peer_id", conversationId);
        launchScreen(MainActivity.class, Screen.DialogAttachments, bundle, false);
    }

    /*
        Video
     */

    public static void openVideo(String videoUrl) {
        // Launched as its own activity through startActivityWithParams, so no Screen value and no
        // flags are attached.
        Bundle bundle = new Bundle();
        bundle.putString("video_url", videoUrl);
        startActivityWithParams(VideoActivity.class, bundle);
    }


    /*
        Edit post
     */

    public static void openEditPost(long ownerId, Uri uri) {
        // Each openEditPost form fills owner_id plus one optional source: a single Uri, a Uri list
        // in openEditPostWithUris, or a Post. A literal null as the second argument needs a cast,
        // because both the Uri and Post overloads accept it.
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerId);
        if (uri != null)
            bundle.putParcelable("uri", uri);
        launchScreen(MainActivity.class, Screen.EditPost, bundle, false);
    }

    public static void openEditPostWithUris(long ownerId, ArrayList<Uri> uris) {
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerId);
        if (uris != null)
            bundle.putParcelableArrayList("uri_list", uris);
        launchScreen(MainActivity.class, Screen.EditPost, bundle, false);
    }

    /**
     * A null repost simply leaves the "post" key out.
     */
    public static void openEditPost(long ownerId, Post repost) {
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerId);
        if (repost != null)
            bundle.putString("post", BundleCache.putObject(repost.json));
        launchScreen(MainActivity.class, Screen.EditPost, bundle, false);
    }

    /*
        Edit comment
     */

    public static void openEditComment(String commentType, long ownerId, long objectId, String accessKey, Comment comment) {
        // comment is optional; when present, its json goes through BundleCache under "comment".
        // accessKey is stored even when it is null.
        Bundle bundle = new Bundle();
        bundle.putString("comment_type", commentType);
        bundle.putLong("owner_id", ownerId);
        bundle.putLong("object_id", objectId);
        bundle.putString("access_key", accessKey);
        if (comment != null)
            bundle.putString("comment", BundleCache.putObject(comment.json));
        launchScreen(MainActivity.class, Screen.EditComment, bundle, false);
    }

    /*
        Post lists
     */

    public static void openSuggestedPosts(long ownerId) {
        // Both post-list screens share the owner_id key and differ by Screen value and by the
        // filter string: "suggests" here and "postponed" in openPostponedPosts.
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerId);
        bundle.putString("filter", "suggests");
        launchScreen(MainActivity.class, Screen.SuggestedPosts, bundle, false);
    }

    public static void openPostponedPosts(long ownerId) {
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", ownerId);
        bundle.putString("filter", "postponed");
        launchScreen(MainActivity.class, Screen.PostponedPosts, bundle, false);
    }

    public static void openBirthdays() {
        Bundle bundle = new Bundle();
        launchScreen(MainActivity.class, Screen.Birthdays, bundle, false);
    }


    /*
        Other
     */

    public static void openScreen(Screen screen) {
        // Generic entry for screens that need no parameters; the bundle stays empty.
        Bundle bundle = new Bundle();
        launchScreen(MainActivity.class, screen, bundle, false);
    }

    public static void openApps() {
        Bundle bundle = new Bundle();
        launchScreen(MainActivity.class, Screen.Apps, bundle, false);
    }

    public static void openGames() {
        Bundle bundle = new Bundle();
        launchScreen(MainActivity.class, Screen.Games, bundle, false);
    }

    /**
     * Settings is its own activity and is started without the "action" extra.
     */
    public static void openSettings() {
        Bundle bundle = new Bundle();
        startActivityWithParams(SettingsActivity.class, bundle);
    }

    public static void openLikeExchange() {
        Bundle bundle = new Bundle();
        launchScreen(MainActivity.class, Screen.LikeExchange, bundle, false);
    }

    /**
     * post must be non-null; its json goes through BundleCache under "post".
     */
    public static void openExchangeReposts(Post post) {
        Bundle bundle = new Bundle();
        bundle.putString("post", BundleCache.putObject(post.json));
        launchScreen(MainActivity.class, Screen.ExchangeGetReposts, bundle, false);
    }

    /**
     * photo must be non-null; its json goes through BundleCache under "photo".
     */
    public static void openExchangeLikesPhoto(Photo photo) {
        Bundle bundle = new Bundle();
        bundle.putString("photo", BundleCache.putObject(photo.json));
        launchScreen(MainActivity.class, Screen.ExchangeGetLikesOnPhoto, bundle, false);
    }


}

/*
 * Builds navigation requests for the app's screens. Almost every public method packs its arguments
 * into a Bundle under fixed keys and passes that Bundle, with a Screen constant, to
 * openMainScreen. openMainScreen starts MainActivity from whichever activity Session reports as
 * current. Settings and video go through openActivityDirect to their own activities instead. Large
 * objects are not put in the Bundle: photo lists go to the file cache, and JSON models go through
 * BundleParamCache, with only a string kept in the Bundle. When there is no current activity,
 * every call does nothing.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.activities.SettingsActivity;
import com.qualadex.vkontakte.activities.VideoActivity;

import java.util.ArrayList;
import java.util.List;

import app.api.Session;
import app.attachments.LinkParser;
import app.attachments.StickerStore;
import app.cache.CacheManager;
import app.fragments.StickersFragment;
import app.vk.model.Attachment;
import app.vk.model.Collection2;
import app.vk.model.Comment;
import app.vk.model.Photo;
import app.vk.model.Post2;

public class Navigator {

    /**
     * openMainScreen sends each constant to MainActivity as the "action" extra. Enums are
     * Serializable, so renaming or removing a constant changes what a receiver reading that extra
     * gets.
     */
    public enum Screen {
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
        Rate,
        Exit
    }

    public static void openGroupMembers(long groupId) {
        Bundle params = new Bundle();
        params.putLong("group_id", groupId);
        openMainScreen(MainActivity.class, Screen.GroupMembers, params, false);
    }

    public static void openUserGroups(long userId, boolean showBackButton) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        openMainScreen(MainActivity.class, Screen.Groups, params, showBackButton);
    }

    /**
     * The repost flow reuses the Groups screen for the signed-in user. It marks the request with
     * "for_repost" and carries the post's owner, id and isAds flag with it.
     */
    public static void openRepostToGroups(long ownerId, long postId, boolean isAds) {
        Bundle params = new Bundle();
        params.putLong("user_id", Session.getUserId());
        params.putBoolean("for_repost", true);
        params.putLong("owner_id", ownerId);
        params.putLong("post_id", postId);
        params.putBoolean("isAds", isAds);
        openMainScreen(MainActivity.class, Screen.Groups, params, false);
    }

    /**
     * Opens the same Groups screen with "for_select" set instead, always for the signed-in user
     * from Session.
     */
    public static void openSelectGroups() {
        Bundle params = new Bundle();
        params.putLong("user_id", Session.getUserId());
        params.putBoolean("for_select", true);
        openMainScreen(MainActivity.class, Screen.Groups, params, false);
    }

    public static void openInteresting(long userId) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        openMainScreen(MainActivity.class, Screen.Interesting, params, false);
    }

    /**
     * Chat and group invites both open the Friends screen. They differ in the boolean key they set
     * ("invite_to_chat" or "invite_to_group") and in the id keys: chat_id here, user_id plus
     * group_id below.
     */
    public static void openChatInvite(long chatId) {
        Bundle params = new Bundle();
        params.putLong("chat_id", chatId);
        params.putBoolean("invite_to_chat", true);
        openMainScreen(MainActivity.class, Screen.Friends, params, false);
    }

    public static void openGroupInvite(long groupId) {
        Bundle params = new Bundle();
        params.putLong("user_id", Session.getUserId());
        params.putBoolean("invite_to_group", true);
        params.putLong("group_id", groupId);
        openMainScreen(MainActivity.class, Screen.Friends, params, false);
    }

    public static void openLikes(String itemType, long ownerId, long itemId) {
        Bundle params = new Bundle();
        params.putString("item_type", itemType);
        params.putLong("owner_id", ownerId);
        params.putLong("item_id", itemId);
        openMainScreen(MainActivity.class, Screen.Likes, params, false);
    }

    /**
     * skipStack is only stored as "skip_stack" for the receiver. showBackButton instead decides
     * the Intent flags in openMainScreen.
     */
    public static void openMessages(long userId, boolean showBackButton, boolean skipStack) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        params.putBoolean("skip_stack", skipStack);
        openMainScreen(MainActivity.class, Screen.Messages, params, showBackButton);
    }

    /**
     * Delegates to openMessages with skip_stack set to false.
     */
    public static void openMessagesNoStack(long userId, boolean showBackButton) {
        openMessages(userId, showBackButton, false);
    }

    /**
     * skip_stack is always true here. The "uri" key is present only when uri is non-null, so a
     * receiver must treat that key as optional.
     */
    public static void openMessagesWithUri(long userId, String type, Uri uri) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        params.putString("type", type);
        if (uri != null) {
            params.putParcelable("uri", uri);
        }
        params.putBoolean("skip_stack", true);
        openMainScreen(MainActivity.class, Screen.Messages, params, false);
    }

    /**
     * objects is stored as given, null included; no null check guards it as one guards uri.
     */
    public static void openMessagesWithObjects(long userId, String type, String objects) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        params.putString("type", type);
        params.putString("objects", objects);
        params.putBoolean("skip_stack", true);
        openMainScreen(MainActivity.class, Screen.Messages, params, false);
    }

    /**
     * The list is stored only when it is non-null; an empty list is still stored.
     */
    public static void openMessagesWithUris(long userId, String type, ArrayList<Uri> uriList) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        params.putString("type", type);
        if (uriList != null) {
            params.putParcelableArrayList("uri_list", uriList);
        }
        params.putBoolean("skip_stack", true);
        openMainScreen(MainActivity.class, Screen.Messages, params, false);
    }

    public static void openNews(long userId, boolean showBackButton) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        openMainScreen(MainActivity.class, Screen.News, params, showBackButton);
    }

    public static void openFriendsNews(long userId) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        openMainScreen(MainActivity.class, Screen.NewsFromFriend, params, false);
    }

    /**
     * Sends no parameters of its own. With showBackButton true, the Bundle ends up holding only
     * the "clear_stack" key that openMainScreen adds.
     */
    public static void openNotifications(boolean showBackButton) {
        Bundle params = new Bundle();
        openMainScreen(MainActivity.class, Screen.Notifications, params, showBackButton);
    }

    /**
     * There are three ways to open a Page screen, each setting different identifying keys: page_id
     * with owner_id, title with owner_id, or view_url alone.
     */
    public static void openPageById(long ownerId, long pageId) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        params.putLong("page_id", pageId);
        openMainScreen(MainActivity.class, Screen.Page, params, false);
    }

    public static void openPageByTitle(long ownerId, String title) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        params.putString("title", title);
        openMainScreen(MainActivity.class, Screen.Page, params, false);
    }

    public static void openPageByUrl(String viewUrl) {
        Bundle params = new Bundle();
        params.putString("view_url", viewUrl);
        openMainScreen(MainActivity.class, Screen.Page, params, false);
    }

    /**
     * Same as openPhotoFeed with no privacy, so the "privacy" key is left out.
     */
    public static void openPhotoFeedAt(List<Photo> photos, int position) {
        openPhotoFeed(photos, position, null);
    }

    /**
     * The photo list is written to the file cache under "photo_feed" instead of the Bundle, before
     * the screen is started, and each call replaces the list before it. The transition name comes
     * from the position: position 3 gives "photo_3". A null or empty privacy leaves its key out.
     */
    public static void openPhotoFeed(List<Photo> photos, int position, String privacy) {
        CacheManager.getFileCache().put("photo_feed", photos);

        Bundle params = new Bundle();
        params.putInt("position", position);
        if (!TextUtils.isEmpty(privacy)) {
            params.putString("privacy", privacy);
        }

        params.putString("transition", "photo_" + position);
        openMainScreen(MainActivity.class, Screen.PhotoFeed, params, false);
    }

    /**
     * Postponed and suggested posts differ only in the Screen constant and the "filter" value,
     * "postponed" or "suggests".
     */
    public static void openPostponedPosts(long ownerId) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        params.putString("filter", "postponed");
        openMainScreen(MainActivity.class, Screen.PostponedPosts, params, false);
    }

    public static void openSearch(boolean showBackButton) {
        Bundle params = new Bundle();
        openMainScreen(MainActivity.class, Screen.Search, params, showBackButton);
    }

    /**
     * Settings bypasses MainActivity and the Screen enum; the empty Bundle is still sent as the
     * "params" extra.
     */
    public static void openSettings() {
        Bundle params = new Bundle();
        openActivityDirect(SettingsActivity.class, params);
    }

    public static void openSketch(long ownerId) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        openMainScreen(MainActivity.class, Screen.Sketch, params, false);
    }

    /**
     * skip_stack mirrors forSelect, so an album opened in selection mode is always marked
     * skip_stack.
     */
    public static void openAlbum(long ownerId, long albumId, String albumTitle, boolean forSelect, boolean showBackButton) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        params.putLong("album_id", albumId);
        params.putString("album_title", albumTitle);
        params.putBoolean("for_select", forSelect);
        params.putBoolean("skip_stack", forSelect);
        openMainScreen(MainActivity.class, Screen.Album, params, showBackButton);
    }

    /**
     * Starts the activity with no flags and with plain startActivity, unlike openMainScreen. No
     * result is requested and no existing instance is reused. A null current activity drops the
     * request.
     */
    private static void openActivityDirect(Class<? extends Activity> activity, Bundle params) {
        Activity source = Session.getCurrentActivity();
        if (source == null) {
            return;
        }
        Intent intent = new Intent(source, activity);
        intent.putExtra("params", params);
        source.startActivity(intent);
    }

    public static void openAlbums(long ownerId, boolean forSelect, boolean showBackButton) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        params.putBoolean("for_select", forSelect);
        openMainScreen(MainActivity.class, Screen.Albums, params, showBackButton);
    }

    /**
     * Every Screen route ends here, and a null current activity from Session drops the request
     * silently. CLEAR_TOP with SINGLE_TOP makes Android close any activities above a MainActivity
     * already in the task and hand the new intent to that instance. showBackButton true also sets
     * CLEAR_TASK and writes "clear_stack" into the caller's Bundle, so the Bundle passed in is
     * changed. The activity is started for result with request code 0.
     */
    private static void openMainScreen(Class<? extends Activity> activity, Screen screen, Bundle params, boolean showBackButton) {
        Activity source = Session.getCurrentActivity();
        if (source == null) {
            return;
        }

        Intent intent = new Intent(source, activity);
        if (showBackButton) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Added before the Bundle is attached below, so the key travels with the rest of the
            // parameters.
            params.putBoolean("clear_stack", true);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("action", screen);
        intent.putExtra("params", params);
        source.startActivityForResult(intent, 0);
    }

    public static void openApps() {
        Bundle params = new Bundle();
        openMainScreen(MainActivity.class, Screen.Apps, params, false);
    }

    /**
     * The listener is set on the new StickersFragment before s2 is called with the tag "Stickers".
     * Navigator keeps no reference to the dialog.
     */
    public static void showStickersDialog(Fragment fragment, StickerStore.ProgressCallback listener) {
        StickersFragment dialog = new StickersFragment();
        dialog.setStickerListener(listener);
        dialog.s2(fragment.B().z(), "Stickers");
    }

    public static void openBirthdays() {
        Bundle params = new Bundle();
        openMainScreen(MainActivity.class, Screen.Birthdays, params, false);
    }

    public static void openSuggestedPosts(long ownerId) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        params.putString("filter", "suggests");
        openMainScreen(MainActivity.class, Screen.SuggestedPosts, params, false);
    }

    public static void openChatMembers(long chatId) {
        Bundle params = new Bundle();
        params.putLong("chat_id", chatId);
        openMainScreen(MainActivity.class, Screen.ChatMembers, params, false);
    }

    public static void openTopics(long groupId) {
        Bundle params = new Bundle();
        params.putLong("group_id", groupId);
        openMainScreen(MainActivity.class, Screen.Topics, params, false);
    }

    /**
     * Only the string that BundleParamCache.putObject returns for the collection's json goes into
     * the Bundle, under "collection". collection is dereferenced without a check here.
     */
    public static void openCollectionFeed(Collection2 collection) {
        Bundle params = new Bundle();
        params.putString("collection", BundleParamCache.putObject(collection.json));
        openMainScreen(MainActivity.class, Screen.CollectionFeed, params, false);
    }

    public static void openUser(long userId, boolean showBackButton) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        openMainScreen(MainActivity.class, Screen.User, params, showBackButton);
    }

    /**
     * A null collection is accepted and leaves out the "collection" key. A non-null collection
     * with id up to 1000000 opens CollectionSettings; a larger id, or null, opens
     * CollectionMySettings. For example, id 500 gives CollectionSettings and id 2000000 gives
     * CollectionMySettings.
     */
    public static void openCollectionSettings(Collection2 collection) {
        Bundle params = new Bundle();
        if (collection != null) {
            params.putString("collection", BundleParamCache.putObject(collection.json));
        }

        Screen screen = (collection != null && collection.id <= 1000000) ? Screen.CollectionSettings : Screen.CollectionMySettings;
        openMainScreen(MainActivity.class, screen, params, false);
    }

    public static void openUserDetails(long userId) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        openMainScreen(MainActivity.class, Screen.UserDetails, params, false);
    }

    public static void openCollections(boolean showBackButton) {
        Bundle params = new Bundle();
        openMainScreen(MainActivity.class, Screen.Collections, params, showBackButton);
    }

    /**
     * Video opens in its own activity through openActivityDirect, with the URL under "video_url".
     */
    public static void openVideo(String videoUrl) {
        Bundle params = new Bundle();
        params.putString("video_url", videoUrl);
        openActivityDirect(VideoActivity.class, params);
    }

    /**
     * Form with no attached object, so the "object" key is left out.
     */
    public static void openCommentsForObject(String commentType, long ownerId, long objectId, boolean canComment, String accessKey) {
        openComments(commentType, ownerId, objectId, null, canComment, accessKey);
    }

    /**
     * The object, when given, goes through BundleParamCache like the other JSON models. access_key
     * is stored even when it is null.
     */
    public static void openComments(String commentType, long ownerId, long objectId, Attachment object, boolean canComment, String accessKey) {
        Bundle params = new Bundle();
        params.putString("comment_type", commentType);
        params.putLong("owner_id", ownerId);
        params.putLong("object_id", objectId);
        if (object != null) {
            params.putString("object", BundleParamCache.putObject(object.json));
        }
        params.putBoolean("can_comment", canComment);
        params.putString("access_key", accessKey);
        openMainScreen(MainActivity.class, Screen.Comments, params, false);
    }

    /**
     * Opens the Friends screen in multi-select mode, always for the signed-in user.
     */
    public static void openFriendsMultiSelect() {
        Bundle params = new Bundle();
        params.putLong("user_id", Session.getUserId());
        params.putBoolean("multi_select", true);
        openMainScreen(MainActivity.class, Screen.Friends, params, false);
    }

    public static void openDialogAttachments(long peerId) {
        Bundle params = new Bundle();
        params.putLong("peer_id", peerId);
        openMainScreen(MainActivity.class, Screen.DialogAttachments, params, false);
    }

    public static void openDialogs(boolean showBackButton) {
        Bundle params = new Bundle();
        openMainScreen(MainActivity.class, Screen.Dialogs, params, showBackButton);
    }

    /**
     * Sharing to dialogs uses type "share" and skip_stack true. As with messages, "uri" is present
     * only for a non-null uri.
     */
    public static void shareToDialogs(Uri uri) {
        Bundle params = new Bundle();
        params.putString("type", "share");
        params.putBoolean("skip_stack", true);
        if (uri != null) {
            params.putParcelable("uri", uri);
        }
        openMainScreen(MainActivity.class, Screen.Dialogs, params, false);
    }

    /**
     * Here the caller's type takes the place of "share".
     */
    public static void shareObjectsToDialogs(String type, String objects) {
        Bundle params = new Bundle();
        params.putString("type", type);
        params.putString("objects", objects);
        params.putBoolean("skip_stack", true);
        openMainScreen(MainActivity.class, Screen.Dialogs, params, false);
    }

    public static void shareUrisToDialogs(ArrayList<Uri> uriList) {
        Bundle params = new Bundle();
        params.putString("type", "share");
        params.putBoolean("skip_stack", true);
        if (uriList != null) {
            params.putParcelableArrayList("uri_list", uriList);
        }
        openMainScreen(MainActivity.class, Screen.Dialogs, params, false);
    }

    public static void openDocs(long ownerId, boolean forSelect) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        params.putBoolean("for_select", forSelect);
        openMainScreen(MainActivity.class, Screen.Docs, params, false);
    }

    /**
     * A non-null comment goes through BundleParamCache under "comment". Without one, the screen
     * gets only the identifying fields.
     */
    public static void openEditComment(String commentType, long ownerId, long objectId, String accessKey, Comment comment) {
        Bundle params = new Bundle();
        params.putString("comment_type", commentType);
        params.putLong("owner_id", ownerId);
        params.putLong("object_id", objectId);
        params.putString("access_key", accessKey);
        if (comment != null) {
            params.putString("comment", BundleParamCache.putObject(comment.json));
        }
        openMainScreen(MainActivity.class, Screen.EditComment, params, false);
    }

    /**
     * EditPost has three entry forms: one optional uri, an optional uri list, or an existing post
     * through BundleParamCache. Only the two uri forms set skip_stack to true.
     */
    public static void openEditPost(long ownerId, Uri photo) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        if (photo != null) {
            params.putParcelable("uri", photo);
        }
        params.putBoolean("skip_stack", true);
        openMainScreen(MainActivity.class, Screen.EditPost, params, false);
    }

    public static void openEditPostWithUris(long ownerId, ArrayList<Uri> uriList) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        if (uriList != null) {
            params.putParcelableArrayList("uri_list", uriList);
        }
        params.putBoolean("skip_stack", true);
        openMainScreen(MainActivity.class, Screen.EditPost, params, false);
    }

    /**
     * Sets no skip_stack key, unlike the uri forms above.
     */
    public static void openEditPostWithPost(long ownerId, Post2 post) {
        Bundle params = new Bundle();
        params.putLong("owner_id", ownerId);
        if (post != null) {
            params.putString("post", BundleParamCache.putObject(post.json));
        }
        openMainScreen(MainActivity.class, Screen.EditPost, params, false);
    }

    public static void openFave(boolean showBackButton) {
        Bundle params = new Bundle();
        openMainScreen(MainActivity.class, Screen.Fave, params, showBackButton);
    }

    /**
     * selectedTab is stored only when non-empty; TextUtils.isEmpty treats null and "" the same.
     */
    public static void openFriends(long userId, String selectedTab, boolean showBackButton) {
        Bundle params = new Bundle();
        params.putLong("user_id", userId);
        if (!TextUtils.isEmpty(selectedTab)) {
            params.putString("selected_tab", selectedTab);
        }
        openMainScreen(MainActivity.class, Screen.Friends, params, showBackButton);
    }

    public static void openGames() {
        Bundle params = new Bundle();
        openMainScreen(MainActivity.class, Screen.Games, params, false);
    }

    public static void openGroup(long groupId) {
        Bundle params = new Bundle();
        params.putLong("group_id", groupId);
        openMainScreen(MainActivity.class, Screen.Group, params, false);
    }

    /**
     * scrollTo follows the same optional-key rule.
     */
    public static void openGroupDetails(long groupId, String scrollTo) {
        Bundle params = new Bundle();
        params.putLong("group_id", groupId);
        if (!TextUtils.isEmpty(scrollTo)) {
            params.putString("scroll_to", scrollTo);
        }
        openMainScreen(MainActivity.class, Screen.GroupDetails, params, false);
    }

    /**
     * Hands the link string to LinkParser.handleLink and builds no Bundle.
     */
    public static void showMessage(String link) {
        LinkParser.handleLink(link);
    }
}

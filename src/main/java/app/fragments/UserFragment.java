/*
 * Shows one user's profile as a header of avatar, status, counters and publish buttons, placed in
 * a FrameLayout above the inherited list, with an options menu that repeats the friend, favorite,
 * message, blacklist and subscription actions. The profile comes first from the full-user cache in
 * onCreate and then from the network in loadProfile. Each successful API callback changes the
 * shared userProfile in place, usually writes it back to the cache, and re-runs updateMenuItems
 * and updateActionButtons, or all of bindProfile, so the header and the menu agree. Broadcast
 * intents deliver online status and avatar upload progress. A new avatar goes through pick, square
 * crop, then upload, all driven from onActivityResult.
 */
package app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import api.requests.AccountRequests;
import api.requests.FaveRequests;
import api.requests.FriendsRequests;
import api.requests.PhotosRequests;
import api.requests.StatusRequests;
import api.requests.UserRequests;
import api.requests.WallRequests;
import app.attachments.MediaPicker;
import com.qualadex.vkontakte.app.cache.CacheManager;
import app.ui.DataAge;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.vk.model.City;
import app.vk.model.Photo;
import app.vk.model.User;
import app.vk.model.UserProfile;
import com.qualadex.vkontakte.ui.UploadProgressView;
import com.soundcloud.android.crop.Crop;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.CounterFormatter;
import api.Session;
import diskcache.DiskCacheStrategy;
import imageloader.ImageLoader;
import profile.ProfileSync;
import text.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The profile is keyed by the inherited ownerId taken from the fragment arguments, and
 * isOwnProfile decides which actions appear in the menu and the header; most views and menu items
 * stay null until their create callbacks run.
 */
public class UserFragment extends BaseListFragment2 {

    /**
     * Compared in onActivityResult to recognise a finished crop; any other request code is first
     * offered to MediaPicker and then to the superclass.
     */
    private static final int REQUEST_CROP_MEDIA = 6709;

    private ImageView photoView;
    private ImageView blurredPhotoView;
    private UploadProgressView uploadProgressView;
    private TextView statusView;
    private ViewGroup friendsCounter;
    private ViewGroup commonFriendsCounter;
    private ViewGroup groupsCounter;
    private ViewGroup photosCounter;
    private ViewGroup followersCounter;
    private ViewGroup interestingCounter;
    private AppCompatTextView postponedView;
    private View serviceButtonsView;
    private AppCompatTextView postButton;
    private AppCompatTextView sketchButton;
    private LinearLayout publishButtonsLayout;
    private ImageView lockIcon;
    private ImageView friendshipIcon;
    private ImageView likeIcon;
    private ImageView messageIcon;

    /**
     * Reason sent with a report; showReportDialog resets it to spam before each dialog so an
     * earlier choice never carries over.
     */
    private String reportReason = "spam";
    /**
     * Shared profile state, null until the cache or a network response supplies one; callbacks
     * change it in place and most of them put it back into the full-user cache.
     */
    private UserProfile userProfile;

    /**
     * Set once in onCreate by comparing ownerId with the session user and never changed
     * afterwards.
     */
    private boolean isOwnProfile;
    /**
     * Guard so repeated avatar taps start at most one album request; it is cleared on both the
     * success and the error path.
     */
    private boolean isLoadingWall;
    /**
     * Camera output file from MediaPicker.takeCameraPhoto, kept so onActivityResult can hand it to
     * getPickedUris when the camera returns.
     */
    private File cameraPhotoFile;

    /**
     * These stay null until onCreateOptionsMenu runs; updateMenuItems checks each one before use,
     * except goUpItem, which it passes to scrollHelper as it is.
     */
    private MenuItem goUpItem, friendshipItem, faveItem, messageItem, postItem, sketchItem, copyLinkItem,
            statusItem, lockItem, notifyItem, showNewsItem, clearItem, reportItem;

    /**
     * One key per profile, for example ownerId 42 gives "user42", so different profiles never
     * share a key.
     */
    @Override
    protected String getCacheKey() {
        return "user" + ownerId;
    }

    /**
     * ownerId, isOwnProfile and userProfile are all assigned before super.onCreate, so getCacheKey
     * already returns this profile's key if it is called while the superclass is being created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Bundle.getLong returns 0 when user_id is absent, so the arguments are expected to carry
        // it.
        ownerId = getArguments().getLong("user_id");
        isOwnProfile = ownerId == Session.currentUserId();
        // May be null on a cold cache; header binding then waits until loadProfile succeeds.
        userProfile = CacheManager.getUserFullCache().get(ownerId);
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The profile is fetched only on a first creation; after recreation from saved state,
        // bindProfile in onActivityCreated uses the cached copy until the user refreshes.
        if (savedInstanceState == null) {
            loadProfile();
        }
    }

    @Override
    public void onScrolled(int dx, int dy, boolean zoom) {
        super.onScrolled(dx, dy, zoom);
        // Keeps the go-up item in step with the scroll position after the superclass has handled
        // the scroll.
        scrollHelper.updateGoUpItem(goUpItem, 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user, menu);
        goUpItem = menu.findItem(R.id.goUp);
        // Tinted white through DrawableCache from a raw resource id.
        goUpItem.setIcon(DrawableCache.getTintedDrawable(2131231863, Color.WHITE));
        friendshipItem = menu.findItem(R.id.friendship);
        faveItem = menu.findItem(R.id.fave);
        messageItem = menu.findItem(R.id.message);
        postItem = menu.findItem(R.id.post);
        sketchItem = menu.findItem(R.id.sketch);
        copyLinkItem = menu.findItem(R.id.copyLink);
        statusItem = menu.findItem(R.id.status);
        lockItem = menu.findItem(R.id.lock);
        notifyItem = menu.findItem(R.id.notify);
        showNewsItem = menu.findItem(R.id.show_news);
        clearItem = menu.findItem(R.id.clear);
        reportItem = menu.findItem(R.id.report);

        // Applies the current profile right away; if it is still null, friendship and message are
        // hidden and titles fall back to their add, lock and notify variants.
        updateMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled id returns true; unknown ids go to the superclass. Fave, friendship and
        // message reuse the header click listeners with a null view, which is harmless because
        // those listeners never read the view.
        switch (item.getItemId()) {
            case R.id.clear:
                showCleaningDialog();
                break;
            case R.id.copyLink:
                // Builds the profile link by formatting ownerId into a fixed pattern with %d, then
                // copies it to the clipboard.
                Program.copyToClipboard("user", String.format("https://vk.com/id%d", ownerId));
                Program.showToastResource(R.string.link_copied);
                break;
            case R.id.fave:
                faveClickListener.onClick(null);
                break;
            case R.id.friendship:
                friendshipClickListener.onClick(null);
                break;
            case R.id.goUp:
                // Jumping to position 2 first means the smooth scroll back to 0 animates over only
                // a short distance instead of the whole list.
                recyclerView.scrollToPosition(2);
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.info:
                Navigator.openUserDetails(ownerId);
                break;
            case R.id.lock:
                toggleBlacklist();
                break;
            case R.id.message:
                messageClickListener.onClick(null);
                break;
            case R.id.notify:
                toggleNotifications();
                break;
            case R.id.post:
                Navigator.openEditPostWithPost(ownerId, null);
                break;
            case R.id.report:
                showReportDialog();
                break;
            case R.id.show_news:
                Navigator.openFriendsNews(ownerId);
                break;
            case R.id.sketch:
                Navigator.openSketch(ownerId);
                break;
            case R.id.status:
                showStatusDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears any padding on the host container before the list layout is inflated into it.
        if (container != null) {
            container.setPadding(0, 0, 0, 0);
        }
        View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);

        // The header is inflated against a new FrameLayout stored in the inherited
        // parallaxContainer field, with attachToRoot false, and then added explicitly with
        // match-parent width and wrap-content height; it is not placed inside the returned view
        // here.
        View header = inflater.inflate(R.layout.user_details, (parallaxContainer = new FrameLayout(Program.getAppContext())), false);
        parallaxContainer.addView(header, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        photoView = header.findViewById(R.id.photo);
        blurredPhotoView = header.findViewById(R.id.photoBlur);
        uploadProgressView = header.findViewById(R.id.upload_progress);
        statusView = header.findViewById(R.id.status);
        lockIcon = header.findViewById(R.id.lock);
        postponedView = header.findViewById(R.id.postponed);
        serviceButtonsView = header.findViewById(R.id.serviceButtons);
        postButton = header.findViewById(R.id.post);
        // Post and sketch buttons get start drawables tinted with the accent colour; the same tint
        // rule is used for the sketch button below.
        postButton.setCompoundDrawables(DrawableCache.getTintedDrawable(2131231831, ThemeColors.accentColor()), null, null, null);
        sketchButton = header.findViewById(R.id.sketch);
        sketchButton.setCompoundDrawables(DrawableCache.getTintedDrawable(2131230824, ThemeColors.accentColor()), null, null, null);
        publishButtonsLayout = header.findViewById(R.id.publishButtons);
        // The divider between the publish buttons is tinted with the theme colour resolved from
        // R.attr.theme_color_100.
        publishButtonsLayout.setDividerDrawable(DrawableCache.getTintedDrawable(R.drawable.divider_vertical_line, ThemeColors.resolveColor(R.attr.theme_color_100)));
        friendshipIcon = header.findViewById(R.id.friendship);
        likeIcon = header.findViewById(R.id.like);
        messageIcon = header.findViewById(R.id.message);
        friendsCounter = header.findViewById(R.id.counter_friends);
        commonFriendsCounter = header.findViewById(R.id.counter_friends_common);
        groupsCounter = header.findViewById(R.id.counter_groups);
        photosCounter = header.findViewById(R.id.counter_photos);
        followersCounter = header.findViewById(R.id.counter_followers);
        interestingCounter = header.findViewById(R.id.counter_interesting);
        ((LinearLayout) photosCounter).setGravity(Gravity.RIGHT);
        ((LinearLayout) followersCounter).setGravity(Gravity.RIGHT);
        ((LinearLayout) interestingCounter).setGravity(Gravity.RIGHT);

        // In landscape the profile menu stacks vertically and gets 16 size padding on three sides
        // plus a separate bottom margin dimension.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout profileMenu = header.findViewById(R.id.profile_menu);
            profileMenu.setOrientation(LinearLayout.VERTICAL);
            profileMenu.setPadding(Program.getPixelDimen(R.dimen.m_size_16), Program.getPixelDimen(R.dimen.m_size_16), Program.getPixelDimen(R.dimen.m_size_16), Program.getPixelDimen(R.dimen.profile_image_margin_land_bottom));
        }

        return view;
    }

    protected void updateOnlineStatus(long userId, boolean online, int platform) {
        // Broadcasts about other users are ignored.
        if (ownerId != userId) {
            return;
        }

        // Does nothing while no profile is known, so a status event that arrives before the first
        // load is dropped rather than cached.
        if (userProfile != null) {
            userProfile.setOnline(online, platform);
            CacheManager.getUserFullCache().put(userProfile);
            // Refreshes the subtitle so the new online text and platform icon show.
            updateTitle();
        }
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);

        // Upload events are filtered by task "owner_photo" and owner_id so progress for other
        // uploads or other profiles never touches this header; the missing-extra default of 0 only
        // matches an ownerId of 0.
        switch (intent.getAction()) {
            case "polyglot.vk.user.online": {
                long targetUserId = intent.getLongExtra("user_id", 0);
                updateOnlineStatus(targetUserId, intent.getBooleanExtra("online", false), intent.getIntExtra("platform", 0));
                break;
            }
            case "polyglot.vk.upload.progress":
                if ("owner_photo".equals(intent.getStringExtra("task"))
                        && ownerId == intent.getLongExtra("owner_id", 0)) {
                    uploadProgressView.setVisibility(View.VISIBLE);
                    // Percent is read as a long and passed straight to the progress view.
                    long percents = intent.getLongExtra("percent", 0);
                    uploadProgressView.setCurrentProgress(percents);
                }
                break;
            case "polyglot.vk.upload.complete":
                if ("owner_photo".equals(intent.getStringExtra("task"))
                        && ownerId == intent.getLongExtra("owner_id", 0)) {
                    // After an upload completes, both the profile, for the new avatar, and the
                    // posts are reloaded. The progress view shows its complete state until the
                    // profile response arrives, because bindProfile then sets it to INVISIBLE.
                    loadProfile();
                    loadPosts(DataAge.NewData);
                    uploadProgressView.setVisibility(View.VISIBLE);
                    uploadProgressView.showComplete();
                }
                break;
            case "polyglot.vk.upload.error":
                if ("owner_photo".equals(intent.getStringExtra("task"))
                        && ownerId == intent.getLongExtra("owner_id", 0)) {
                    // On failure a toast appears and the progress view stays visible in its error
                    // state until the next bind.
                    Program.showToastResource(R.string.photo_upload_error);
                    uploadProgressView.setVisibility(View.VISIBLE);
                    uploadProgressView.showError();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Second phase: the crop has written cacheDir/avatar.jpg, and that same file is uploaded
        // under the owner_photo task with ownerId, matching the broadcast filter in
        // onIntentReceived.
        if (requestCode == REQUEST_CROP_MEDIA && resultCode == Activity.RESULT_OK) {
            File croppedImage = new File(Program.getAppContext().getCacheDir(), "avatar.jpg");
            Uri imageUri = Uri.fromFile(croppedImage);
            MediaPicker.uploadPhoto("owner_photo", imageUri, "photo", "owner_id", ownerId);
        } else {
            // First phase: a non-null list means a gallery or camera pick; only its first URI is
            // cropped to a square into the fixed avatar.jpg path, and the crop returns to this
            // fragment.
            List<Uri> uris = MediaPicker.getPickedUris(requestCode, resultCode, result, cameraPhotoFile);
            if (uris != null) {
                File croppedImage = new File(Program.getAppContext().getCacheDir(), "avatar.jpg");
                Uri imageUri = Uri.fromFile(croppedImage);
                Crop.of(uris.get(0), imageUri).asSquare().start(this.getActivity(), this);
            } else {
                // Null from MediaPicker means the result is not a media pick, so the superclass
                // handles it.
                super.onActivityResult(requestCode, resultCode, result);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Tapping the status line opens the editor only on the user's own profile.
        if (isOwnProfile) {
            statusView.setOnClickListener(view -> showStatusDialog());
        }

        super.onActivityCreated(savedInstanceState);
        // Runs after super so the header views from onCreateView exist; it returns early while
        // userProfile is null.
        bindProfile();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Pull-to-refresh also fetches the profile again, so the counters and status update
        // together with the list.
        loadProfile();
    }

    private void showReportDialog() {
        if (userProfile == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_report);
        builder.setNegativeButton(R.string.action_cancel, null);

        reportReason = "spam";
        // Item indexes map to API reason strings 0 spam, 1 porn, 2 insult, 3 advertisement; index
        // 0 is preselected to match the reset default, and any other index leaves the current
        // value.
        builder.setSingleChoiceItems(R.array.reportUser, 0, (dialog, which) -> {
            switch (which) {
                case 0:
                    reportReason = "spam";
                    break;
                case 1:
                    reportReason = "porn";
                    break;
                case 2:
                    reportReason = "insult";
                    break;
                case 3:
                    reportReason = "advertisement";
                    break;
            }
        });

        AlertDialog reportDialog = builder.create();
        // The positive button is attached after create() and sends userProfile.id with whatever
        // reason is selected at that moment; a toast confirms only on success.
        reportDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_report), (dialog, which) -> addRequest(UserRequests.reportUser(userProfile.id, reportReason), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                Program.showToastResource(R.string.reportSent);
            }
        }));
        reportDialog.show();
    }

    /**
     * The local flag flips only after the server confirms; the menu title then switches between
     * lock and unlock, and the toast text is picked by sex.
     */
    private void toggleBlacklist() {
        if (userProfile == null) {
            return;
        }

        // The current blacklistedByMe flag chooses unban or ban, so the same menu item toggles
        // both ways.
        if (userProfile.blacklistedByMe) {
            addRequest(AccountRequests.unbanUser(ownerId), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    userProfile.setBlacklistedByMe(false);

                    updateMenuItems();

                    Program.showToastFormat((userProfile.sex == User.Sex.Female ? R.string.user_unbanned_f : R.string.user_unbanned_m), userProfile.firstName);
                }
            });
        } else {
            addRequest(AccountRequests.banUser(ownerId), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    userProfile.setBlacklistedByMe(true);

                    updateMenuItems();

                    Program.showToastFormat((userProfile.sex == User.Sex.Female ? R.string.user_banned_f : R.string.user_banned_m), userProfile.firstName);
                }
            });
        }
    }

    /**
     * Same toggle pattern as toggleBlacklist, driven by isSubscribed: the request is chosen from
     * the current flag and the flag flips only inside onSuccess.
     */
    private void toggleNotifications() {
        if (userProfile == null) {
            return;
        }

        if (userProfile.isSubscribed) {
            addRequest(WallRequests.unsubscribeFromWall(ownerId), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse result) {
                    userProfile.setSubscribed(false);

                    updateMenuItems();
                    Program.showToastResource(R.string.notifications_off);
                }
            });
        } else {
            addRequest(WallRequests.subscribeToWall(ownerId), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    userProfile.setSubscribed(true);

                    updateMenuItems();
                    Program.showToastResource(R.string.notifications_on);
                }
            });
        }

    }

    /**
     * Fetches the photo list of album -6 for ownerId and opens the photo feed at index 0. A
     * response without items returns early, but the finally block still clears isLoadingWall.
     */
    private void loadWallPosts() {
        if (isLoadingWall) {
            return;
        }
        isLoadingWall = true;

        addRequest(PhotosRequests.getAlbumPhotoList(ownerId, -6), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    // A missing response object throws here; the exception is printed and the
                    // finally block still resets the guard.
                    JSONObject jsonData = (JSONObject) response.json.getJSONObject("response");
                    JSONArray array = jsonData.optJSONArray("items");
                    if (array == null) {
                        return;
                    }

                    // Photos keep the order of the JSON items, so the viewer opens on the first
                    // item returned.
                    ArrayList<Photo> photos = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); ++i) {
                        photos.add(new Photo(array.getJSONObject(i)));
                    }
                    Navigator.openPhotoFeedAt(photos, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isLoadingWall = false;
                }
            }

            @Override
            public void onError(ApiError error) {
                isLoadingWall = false;
                Program.showToastResource(R.string.request_error);
                super.onError(error);
            }
        });
    }

    private void showStatusDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_change_status);
        builder.setNegativeButton(R.string.action_cancel, null);

        AlertDialog dialog = builder.create();
        // The dialog's own inflater inflates the input layout, which is then set as the dialog
        // view before show().
        LayoutInflater inflater = dialog.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_change_status, null);
        final TextView statusInput = dialogLayout.findViewById(R.id.status);
        // Prefilled with the current status when a profile is known.
        if (userProfile != null) {
            statusInput.setText(userProfile.status);
        }
        dialog.setView(dialogLayout);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_save), (dialog1, which) -> {
            final String status = statusInput.getText().toString();
            // An empty entry sends nothing, so this dialog never clears a status.
            if (!TextUtils.isEmpty(status)) {
                saveStatus(status);
            }
        });
        dialog.show();
    }

    private void loadProfile() {
        addRequest(UserRequests.getFullProfile(ownerId), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    // The response object carries optional cities, users and a profile; each part
                    // is processed only if present.
                    JSONObject jsonData = response.json.optJSONObject("response");
                    if (jsonData == null) {
                        return;
                    }

                    // Cities and users are cached before the profile is bound, so they are in the
                    // caches by the time bindProfile runs.
                    JSONArray cities = jsonData.optJSONArray("cities");
                    if (cities != null) {
                        for (int i = 0; i < cities.length(); ++i) {
                            CacheManager.getCityCache().put(new City(cities.getJSONObject(i)));
                        }
                    }

                    JSONArray users = jsonData.optJSONArray("users");
                    if (users != null) {
                        for (int i = 0; i < users.length(); ++i) {
                            CacheManager.getUserCache2().put(new User(users.getJSONObject(i)));
                        }
                    }

                    // Without a profile in the response, the previous userProfile stays and is
                    // bound again below.
                    JSONObject profileJson = jsonData.optJSONObject("profile");
                    if (profileJson != null) {
                        userProfile = new UserProfile(profileJson);
                        CacheManager.getUserFullCache().put(userProfile);
                    }

                    // Any JSON exception above is caught and printed and skips this bind and the
                    // sync.
                    bindProfile();

                    // Checked against the session user at response time; for one's own profile the
                    // shared profile data is refreshed too.
                    if (ownerId == Session.currentUserId()) {
                        ProfileSync.refresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void saveStatus(final String status) {
        // Always sets the session user's status, not ownerId's; the dialog is only reachable from
        // the own profile, through statusView or statusItem.
        addRequest(StatusRequests.setStatus(Session.currentUserId(), status), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The local copy changes only after the server accepts, then is cached and rebound
                // so the status line shows it.
                if (userProfile == null) {
                    return;
                }

                userProfile.status = status;
                CacheManager.getUserFullCache().put(userProfile);

                bindProfile();
            }
        });
    }

    private void sendFriendRequest() {
        addRequest(FriendsRequests.addFriend(userProfile.id, null), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Result code from the server: 1 gives the request-sent toast; 2 marks the user as
                // a friend, caches it and gives the added toast; 4 gives the sent-again toast; any
                // other value only refreshes the controls.
                int operation = response.json.optInt("response");
                // Only code 2 changes isFriend; after a plain request the user stays a non-friend,
                // so the add controls remain.
                if (operation == 2) {
                    userProfile.setFriend(true);
                    CacheManager.getUserFullCache().put(userProfile);
                }

                updateMenuItems();
                updateActionButtons();

                if (operation == 1) {
                    Program.showToastResource(R.string.friend_request_sent);
                } else if (operation == 2) {
                    Program.showToast(getString(R.string.user_added_to_friends, userProfile.firstName));
                } else if (operation == 4) {
                    Program.showToastResource(R.string.friend_request_sent_repeatedly);
                }
            }
        });
    }

    private void removeFriend() {
        addRequest(FriendsRequests.deleteFriend(userProfile.id), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Nothing changes unless the response object exists and success equals 1.
                JSONObject json = response.json.optJSONObject("response");
                if (json == null) {
                    return;
                }

                int result = json.optInt("success");
                if (result != 1) {
                    return;
                }

                // The friend flag is cleared whichever kind of link was removed.
                userProfile.setFriend(false);
                CacheManager.getUserFullCache().put(userProfile);

                updateMenuItems();
                updateActionButtons();

                // The toast follows the first flag equal to 1, in the order friend, outgoing
                // request, incoming request, suggestion; for example out_request_deleted 1 with
                // friend_deleted 0 gives the outgoing-request toast.
                if (json.optInt("friend_deleted") == 1) {
                    Program.showToast(getString((userProfile.sex == User.Sex.Female ? R.string.user_deleted_from_friends_female : R.string.user_deleted_from_friends_male), userProfile.getFullName()));
                } else if (json.optInt("out_request_deleted") == 1) {
                    Program.showToastResource(R.string.friend_out_request_deleted);
                } else if (json.optInt("in_request_deleted") == 1) {
                    Program.showToastResource(R.string.friend_in_request_deleted);
                } else if (json.optInt("suggestion_deleted") == 1) {
                    Program.showToastResource(R.string.friend_suggestion_deleted);
                }
            }
        });
    }

    /**
     * Recomputes visibility and titles from isOwnProfile and userProfile, and is safe to call
     * before the menu exists.
     */
    private void updateMenuItems() {
        scrollHelper.updateGoUpItem(goUpItem, 1);

        if (friendshipItem != null) {
            // Hidden on one's own profile, while the profile is unknown, or when blacklisted is
            // set; the title switches between add and delete from isFriend.
            friendshipItem.setVisible(!isOwnProfile && userProfile != null && !userProfile.blacklisted);
            friendshipItem.setTitle(userProfile != null && userProfile.isFriend ? R.string.action_delete_from_friends : R.string.action_add_to_friends);
        }
        if (faveItem != null) {
            faveItem.setVisible(!isOwnProfile);
            faveItem.setTitle(userProfile != null && userProfile.isFavorite ? R.string.action_delete_from_favorites : R.string.action_add_to_favorites);
        }
        if (messageItem != null) {
            // Message needs another user's loaded profile with canWritePrivateMessage, and neither
            // blacklisted nor blacklistedByMe set.
            messageItem.setVisible(!isOwnProfile && userProfile != null && !userProfile.blacklisted && userProfile.canWritePrivateMessage && !userProfile.blacklistedByMe);
        }
        if (postItem != null) {
            // Post and sketch always show on one's own profile; otherwise, for example, canPost
            // true and blacklisted false shows both.
            postItem.setVisible(isOwnProfile || (userProfile != null && userProfile.canPost && !userProfile.blacklisted));
        }
        if (sketchItem != null) {
            sketchItem.setVisible(isOwnProfile || (userProfile != null && userProfile.canPost && !userProfile.blacklisted));
        }
        if (statusItem != null) {
            statusItem.setVisible(isOwnProfile);
        }
        if (lockItem != null) {
            lockItem.setVisible(!isOwnProfile);
            lockItem.setTitle(userProfile != null && userProfile.blacklistedByMe ? R.string.action_unlock : R.string.action_lock);
        }
        if (notifyItem != null) {
            notifyItem.setVisible(!isOwnProfile);
            notifyItem.setTitle(userProfile != null && userProfile.isSubscribed ? R.string.action_dont_notify_new_posts : R.string.action_notify_new_posts);
        }
        if (showNewsItem != null) {
            showNewsItem.setVisible(!isOwnProfile);
        }
        if (clearItem != null) {
            clearItem.setVisible(isOwnProfile);
        }
        if (reportItem != null) {
            reportItem.setVisible(!isOwnProfile);
        }
    }

    /**
     * Header icons show only actions not yet taken, and their listeners are attached again on
     * every call; nothing happens while the profile is null.
     */
    private void updateActionButtons() {
        if (userProfile == null) {
            return;
        }

        if (friendshipIcon != null) {
            // Friendship icon appears only for another user who is not yet a friend and has not
            // set blacklisted, so it can only add a friend.
            friendshipIcon.setVisibility(!isOwnProfile && !userProfile.isFriend && !userProfile.blacklisted ? View.VISIBLE : View.GONE);
            friendshipIcon.setOnClickListener(friendshipClickListener);
        }
        if (likeIcon != null) {
            // Like icon appears only for another user who is not yet a favorite.
            likeIcon.setVisibility(!isOwnProfile && !userProfile.isFavorite ? View.VISIBLE : View.GONE);
            likeIcon.setOnClickListener(faveClickListener);
        }
        if (messageIcon != null) {
            // Unlike the menu item, the message icon does not check isOwnProfile; its listener
            // opens the dialog list in that case.
            messageIcon.setVisibility(!userProfile.blacklisted && userProfile.canWritePrivateMessage && !userProfile.blacklistedByMe ? View.VISIBLE : View.GONE);
            messageIcon.setOnClickListener(messageClickListener);
        }
    }

    private void updateTitle() {
        if (userProfile == null) {
            return;
        }

        // Returns quietly when the fragment is detached, because the action bar belongs to the
        // activity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        // One's own profile shows a fixed title; others show the full name.
        if (isOwnProfile) {
            activity.getSupportActionBar().setTitle(R.string.nav_menu_profile);
        } else {
            activity.getSupportActionBar().setTitle(userProfile.getFullName());
        }

        // Subtitle layout: when a status icon exists, a space carrying a 14 dp square ImageSpan,
        // then a plain space, then the online text; without an icon, only the online text.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Drawable statusIcon = DrawableCache.getIconDrawable(userProfile, Color.WHITE);
        if (statusIcon != null) {
            sb.append(' ');
            statusIcon.setBounds(0, 0, Program.dpToPx(14), Program.dpToPx(14));
            // The span covers only the single leading space, so the icon is drawn in place of that
            // character.
            sb.setSpan(new ImageSpan(statusIcon, ImageSpan.ALIGN_BASELINE), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(' ');
        }
        sb.append(userProfile.getOnlineText());

        activity.getSupportActionBar().setSubtitle(sb);
    }

    /**
     * Redraws the whole header from userProfile; it is called from onActivityCreated, loadProfile
     * and saveStatus, and does nothing while the profile is null.
     */
    private void bindProfile() {
        if (userProfile == null) {
            return;
        }

        updateTitle();
        // The privacy toasts fire on every bind: a closed profile without access shows the private
        // notice; otherwise blacklisted shows the blacklisted notice.
        if (userProfile.isClosed) {
            if (!userProfile.canAccessClosed) {
                Program.showToastResource(R.string.title_private_profile);
            }
        } else if (userProfile.blacklisted) {
            Program.showToastResource(R.string.blacklisted_by_user);
        }

        if (lockIcon != null) {
            lockIcon.setVisibility(userProfile.isClosed ? View.VISIBLE : View.GONE);
        }

        int orientation = Program.getAppContext().getResources().getConfiguration().orientation;
        // Orientation is read from the application resources at bind time: portrait loads the
        // plain avatar, while landscape adds rounded corners with a 1 border and a blurred copy in
        // the background view when that view exists.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ImageLoader.with(this)
                    .load(userProfile.getAvatarUrl())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(photoView);
        } else {
            ImageLoader.with(this)
                    .load(userProfile.getAvatarUrl())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .transform(new ImageHelper.RoundedCornersTransform(Program.getPixelDimen(R.dimen.profile_image_corner_radius)).withBorder(1))
                    .into(photoView);
            if (blurredPhotoView != null) {
                ImageLoader.with(this)
                        .load(userProfile.getAvatarUrl())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .transform(new ImageHelper.BlurTransform())
                        .into(blurredPhotoView);
            }
        }
        // Each bind hides the upload progress, which is how the complete or error state clears
        // after a reload.
        uploadProgressView.setVisibility(View.INVISIBLE);
        photoView.setOnClickListener(avatarClickListener);

        if (!TextUtils.isEmpty(userProfile.status)) {
            statusView.setText(TextFormatter.format(userProfile.status, Program.getPixelDimen(R.dimen.m_text_size_12)));
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }

        // Friends
        TextView title = friendsCounter.findViewById(R.id.title);
        // Each counter block below follows the same pattern: set the title, show the formatted
        // count, and post navigation on the tapped view with a 200 ms delay instead of running it
        // at once.
        title.setText(R.string.counter_title_friends);
        TextView value = friendsCounter.findViewById(R.id.value);
        // A missing counters object shows 0 rather than failing.
        value.setText(CounterFormatter.format(userProfile.counters == null ? 0 : userProfile.counters.friends));
        friendsCounter.setOnClickListener((View view) -> view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Navigator.openFriends(ownerId, null, false);
            }
        }, 200));

        // Common Friends / Online Friends
        if (isOwnProfile) {
            // The second slot shows online friends on one's own profile and mutual friends on
            // others, and opens the matching friends filter.
            title = commonFriendsCounter.findViewById(R.id.title);
            title.setText(R.string.counter_title_online_friends);
            value = commonFriendsCounter.findViewById(R.id.value);
            value.setText(CounterFormatter.format(userProfile.counters == null ? 0 : userProfile.counters.onlineFriends));
            commonFriendsCounter.setOnClickListener((view) -> view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Navigator.openFriends(ownerId, "online", false);
                }
            }, 200));
        } else {
            title = commonFriendsCounter.findViewById(R.id.title);
            title.setText(R.string.counter_title_common_friends);
            value = commonFriendsCounter.findViewById(R.id.value);
            value.setText(CounterFormatter.format(userProfile.counters == null ? 0 : userProfile.counters.mutualFriends));
            commonFriendsCounter.setOnClickListener((view) -> view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Navigator.openFriends(ownerId, "mutual", false);
                }
            }, 200));
        }

        // Groups
        title = groupsCounter.findViewById(R.id.title);
        // Groups open the user's group list; photos and followers below use the same pattern with
        // their own targets.
        title.setText(R.string.counter_title_groups);
        value = groupsCounter.findViewById(R.id.value);
        value.setText(CounterFormatter.format(userProfile.counters == null ? 0 : userProfile.counters.groups));
        groupsCounter.setOnClickListener((view) -> view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Navigator.openUserGroups(ownerId, false);
            }
        }, 200));

        // Photos
        title = photosCounter.findViewById(R.id.title);
        title.setText(R.string.counter_title_photos);
        value = photosCounter.findViewById(R.id.value);
        value.setText(CounterFormatter.format(userProfile.counters == null ? 0 : userProfile.counters.photos));
        photosCounter.setOnClickListener((view) -> view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Navigator.openAlbums(ownerId, false, false);
            }
        }, 200));

        // Followers
        title = followersCounter.findViewById(R.id.title);
        title.setText(R.string.counter_title_followers);
        value = followersCounter.findViewById(R.id.value);
        value.setText(CounterFormatter.format(userProfile.counters == null ? 0 : userProfile.counters.followers));
        followersCounter.setOnClickListener((view) -> view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Navigator.openFriends(ownerId, "followers", false);
            }
        }, 200));

        // Interesting
        title = interestingCounter.findViewById(R.id.title);
        title.setText(R.string.counter_title_interesting);
        value = interestingCounter.findViewById(R.id.value);
        // The interesting count is subscriptions plus pages, for example 3 + 5 is formatted from
        // 8.
        value.setText(CounterFormatter.format(userProfile.counters == null ? 0 : userProfile.counters.subscriptions + userProfile.counters.pages));
        interestingCounter.setOnClickListener((view) -> view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Navigator.openInteresting(ownerId);
            }
        }, 200));

        // The service row and postponed link appear only for a positive count; the text is the
        // postponed label, a space, then the count, for example a count of 4 ends in " 4".
        if (userProfile.postponedCount > 0) {
            serviceButtonsView.setVisibility(View.VISIBLE);
            postponedView.setVisibility(View.VISIBLE);
            postponedView.setText(getString(R.string.postponed) + " " + userProfile.postponedCount);
            postponedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openPostponedPosts(ownerId);
                }
            });
        } else {
            serviceButtonsView.setVisibility(View.GONE);
            postponedView.setVisibility(View.GONE);
        }

        // The header publish buttons depend only on canPost, while the menu items also allow one's
        // own profile and also check blacklisted.
        if (userProfile.canPost) {
            publishButtonsLayout.setVisibility(View.VISIBLE);
            postButton.setVisibility(View.VISIBLE);
            sketchButton.setVisibility(View.VISIBLE);
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openEditPostWithPost(ownerId, null);
                }
            });
            sketchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openSketch(ownerId);
                }
            });
        } else {
            publishButtonsLayout.setVisibility(View.GONE);
            postButton.setVisibility(View.GONE);
            sketchButton.setVisibility(View.GONE);
        }

        // Menu and action icons are refreshed last so they match the freshly bound profile.
        updateMenuItems();
        updateActionButtons();
    }

    /**
     * Toggles the favorite state and is shared by the like icon and the menu item.
     */
    private final View.OnClickListener faveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (userProfile == null) {
                return;
            }
            ApiRequest request;
            // The current isFavorite flag picks remove or add, so the same control works both
            // ways.
            if (userProfile.isFavorite) {
                request = FaveRequests.removeUser(userProfile.id);
            } else {
                request = FaveRequests.addUser(userProfile.id);
            }

            addRequest(request, new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // The new state comes from which method was sent, matching fave.addUser
                    // ignoring case, not from the response body.
                    userProfile.setFavorite(response.request.method.equalsIgnoreCase("fave.addUser"));
                    CacheManager.getUserFullCache().put(userProfile);

                    // The cache is updated even when the header views are gone; only the UI
                    // refresh and the toast are skipped.
                    if (likeIcon == null) {
                        return;
                    }

                    updateMenuItems();
                    updateActionButtons();

                    // The toast resource is picked by both the new favorite state and sex, then
                    // filled with the first name.
                    int formatResource = userProfile.sex == User.Sex.Female ? R.string.user_added_to_favorites_female : R.string.user_added_to_favorites_male;
                    int messageResource = userProfile.isFavorite ? formatResource : (userProfile.sex == User.Sex.Female ? R.string.user_deleted_from_favorites_female : R.string.user_deleted_from_favorites_male);
                    Program.showToast(getString(messageResource, userProfile.firstName));
                }
            });
        }
    };

    private final View.OnClickListener messageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One's own profile opens the dialog list; any other profile opens the message screen
            // for ownerId.
            if (isOwnProfile) {
                Navigator.openDialogs(false);
            } else {
                Navigator.openMessagesNoStack(ownerId, false);
            }
        }
    };

    /**
     * Adding a friend is sent at once, while removing one needs confirmation in a dialog.
     */
    private final View.OnClickListener friendshipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (userProfile == null) {
                return;
            }
            if (!userProfile.isFriend) {
                sendFriendRequest();
            } else {
                // Returns without a dialog when the fragment is detached from its activity.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // The confirm dialog names the user; only the delete button calls removeFriend,
                // and cancel just dismisses.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.question_title_delete_from_friends)
                        .setMessage(getString(R.string.question_delete_from_friends, userProfile.firstName))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeFriend();
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, null)
                        .show();
            }
        }
    };

    /**
     * On another user's profile a tap only opens their photos; one's own profile offers a choice
     * of source first.
     */
    private final View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isOwnProfile) {
                loadWallPosts();
                return;
            }

            // The dialog is built on Session.currentActivity rather than getActivity, and nothing
            // is shown when that is null.
            Activity activity = Session.currentActivity();
            if (activity == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.title_profile_photo);

            // List order fixes the switch indexes below: 0 gallery, 1 camera, 2 open photos.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.item_dialog_select);
            arrayAdapter.add(activity.getString(R.string.upload_from_gallery));
            arrayAdapter.add(activity.getString(R.string.photo_from_camera));
            arrayAdapter.add(activity.getString(R.string.open));

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case 0:
                            MediaPicker.pickFromGallery(UserFragment.this);
                            break;
                        case 1:
                            // The returned file is stored so onActivityResult can read the camera
                            // result later.
                            cameraPhotoFile = MediaPicker.takeCameraPhoto(UserFragment.this);
                            break;
                        case 2:
                            loadWallPosts();
                            break;
                    }
                }
            });
            builder.show();
        }
    };
}

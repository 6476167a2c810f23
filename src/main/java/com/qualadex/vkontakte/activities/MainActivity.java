/*
 * Hosts the app's single fragment container and routes every screen change into it. Drawer picks
 * and bottom-bar taps go through Navigator, while intents that carry a Navigator.Screen "action"
 * extra and a "params" bundle are mapped to a fragment class and shown by showFragment. On
 * creation it applies theme and locale, hands off to LockActivity when locked, wires the toolbar,
 * bottom bar and optional drawer, then either opens the intent's action or registers loginListener
 * with Session and starts authorization. The login callbacks run the post-login startup, while the
 * drawer, toolbar and back stack fields are shared by back handling, the back-arrow animation and
 * the exit dialogs.
 */
package com.qualadex.vkontakte.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseConfig;
import com.parse.ParseUser;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.StepCallbacks;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.attachment.AdsManager;
import com.qualadex.vkontakte.attachment.AttachmentStore;
import com.qualadex.vkontakte.events.CountersUpdatedEvent;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.fragments.AppsFragment;
import com.qualadex.vkontakte.fragments.AlbumFragment;
import com.qualadex.vkontakte.fragments.AlbumListFragment;
import com.qualadex.vkontakte.fragments.BaseListFragment;
import com.qualadex.vkontakte.fragments.BirthdaysFragment;
import com.qualadex.vkontakte.fragments.ChatFragment;
import com.qualadex.vkontakte.fragments.ChatMembersFragment;
import com.qualadex.vkontakte.fragments.CollectionEditFragment;
import com.qualadex.vkontakte.fragments.CollectionFeedFragment;
import com.qualadex.vkontakte.fragments.CollectionViewFragment;
import com.qualadex.vkontakte.fragments.CollectionsFragment;
import com.qualadex.vkontakte.fragments.CommentEditFragment;
import com.qualadex.vkontakte.fragments.CommentsFragment;
import com.qualadex.vkontakte.fragments.DialogsFragment;
import com.qualadex.vkontakte.fragments.DocsFragment;
import com.qualadex.vkontakte.fragments.EditPostFragment;
import com.qualadex.vkontakte.fragments.FaveFragment;
import com.qualadex.vkontakte.fragments.FriendNewsFragment;
import com.qualadex.vkontakte.fragments.FriendsPagerFragment;
import com.qualadex.vkontakte.fragments.GroupInfoFragment;
import com.qualadex.vkontakte.fragments.GroupMembersFragment;
import com.qualadex.vkontakte.fragments.GroupProfileFragment;
import com.qualadex.vkontakte.fragments.GroupsTabsFragment;
import com.qualadex.vkontakte.fragments.GroupTopicsFragment;
import com.qualadex.vkontakte.fragments.LikedFragment;
import com.qualadex.vkontakte.fragments.MessageAttachmentsFragment;
import com.qualadex.vkontakte.fragments.NavigationFragment;
import com.qualadex.vkontakte.fragments.NewsFragment;
import com.qualadex.vkontakte.fragments.NotificationsFragment;
import com.qualadex.vkontakte.fragments.PageFragment;
import com.qualadex.vkontakte.fragments.PhotoFeedFragment;
import com.qualadex.vkontakte.fragments.ServicePostFragment;
import com.qualadex.vkontakte.fragments.SketchFragment;
import com.qualadex.vkontakte.fragments.SubscriptionsFragment;
import com.qualadex.vkontakte.fragments.UserInfoFragment;
import com.qualadex.vkontakte.fragments.UserProfileFragment;
import com.qualadex.vkontakte.fragments.exchange.AppsFragment2;
import com.qualadex.vkontakte.fragments.exchange.GetFriendsFragment;
import com.qualadex.vkontakte.fragments.exchange.GetLikesFragment;
import com.qualadex.vkontakte.fragments.exchange.GetRepostsFragment;
import com.qualadex.vkontakte.fragments.exchange.JoinGroupsFragment;
import com.qualadex.vkontakte.fragments.exchange.LikeExchangeFragment;
import com.qualadex.vkontakte.fragments.exchange.PurchaseCoinsFragment;
import com.qualadex.vkontakte.fragments.exchange.PutFriendsFragment;
import com.qualadex.vkontakte.fragments.exchange.PutLikesFragment;
import com.qualadex.vkontakte.fragments.exchange.PutRepostsFragment;
import com.qualadex.vkontakte.fragments.exchange.UserOrdersFragment;
import com.qualadex.vkontakte.fragments.search.SearchFragment;
import com.qualadex.vkontakte.services.FcmRegistrationService;
import com.qualadex.vkontakte.services.LongPollService;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Implements the navigation fragment's callbacks, so drawer section picks arrive in
 * onSectionSelected.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationFragment.NavigationCallbacks {

    /**
     * Read from the R.bool.has_nav_drawer resource in onCreate; when false, drawerLayout and
     * drawerToggle stay null, so every use of them is guarded by this flag or by a null check.
     */
    private boolean hasNavDrawer;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * True while the toolbar shows a back arrow; set only in setBackNavigationMode and compared in
     * animateBackArrow to skip an animation that would not change the mode.
     */
    private boolean inSubPage;
    private Toolbar toolbar;
    /**
     * Null when the inflated layout has no R.id.bottom_bar; every method that touches it returns
     * early in that case.
     */
    private View bottomBar;
    /**
     * True when the activity is recreated from saved state; the login startup then stops before
     * opening the start screen, whose clear_stack flag would otherwise replace the restored
     * fragments.
     */
    private boolean restoredState;

    static {
        // Static, so support for vector drawables referenced from resources is switched on before
        // any view of this activity is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Confirmation step before logging out; only the positive button calls logOut, and the
     * negative button just closes the dialog.
     */
    private void showExitAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.exit_from_account);
        builder.setMessage(R.string.exit_from_account_question);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logOut();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Leaves the whole app rather than only this screen, stopping the long poll connection first.
     */
    private void exitApplication() {
        LongPollService.stopLongPoll();
        // commit() writes synchronously, so the pref_locked flag is stored before finishAffinity
        // closes the activities.
        if (Settings2.isLockEnabled()) {
            PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().putBoolean("pref_locked", true).commit();
        }
        finishAffinity();
    }

    /**
     * Maps the "action" extra to a fragment class and shows it, passing the "params" bundle as the
     * fragment arguments. It returns without doing anything when the extra is absent or not a
     * Screen, or when params is null, so callers must always supply a bundle, even an empty one.
     * Screens that have no case here, such as Rate, Settings and Exit, fall through the switch and
     * are ignored.
     */
    private void openActionFromIntent(Intent intent) {
        // The instanceof test is false for null as well, so a missing extra is covered too.
        if (!(intent.getSerializableExtra("action") instanceof Navigator.Screen)) {
            return;
        }
        Navigator.Screen action = (Navigator.Screen) intent.getSerializableExtra("action");
        Bundle params = intent.getBundleExtra("params");
        if (params == null) {
            return;
        }
        switch (action) {
            case User:
                showFragment(UserProfileFragment.class, params);
                break;
            case News:
                showFragment(NewsFragment.class, params);
                break;
            case Search:
                showFragment(SearchFragment.class, params);
                break;
            case Collections:
                showFragment(CollectionsFragment.class, params);
                break;
            case Dialogs:
                showFragment(DialogsFragment.class, params);
                break;
            case Notifications:
                showFragment(NotificationsFragment.class, params);
                break;
            case Friends:
                showFragment(FriendsPagerFragment.class, params);
                break;
            case Groups:
                showFragment(GroupsTabsFragment.class, params);
                break;
            case Albums:
                showFragment(AlbumListFragment.class, params);
                break;
            case Fave:
                showFragment(FaveFragment.class, params);
                break;
            case Docs:
                showFragment(DocsFragment.class, params);
                break;
            case Games:
                showFragment(AppsFragment.class, params);
                break;
            case Apps:
                showFragment(AppsFragment2.class, params);
                break;
            case Birthdays:
                showFragment(BirthdaysFragment.class, params);
                break;
            case LikeExchange:
                showFragment(LikeExchangeFragment.class, params);
                break;
            case UserDetails:
                showFragment(UserInfoFragment.class, params);
                break;
            case Group:
                showFragment(GroupProfileFragment.class, params);
                break;
            case GroupDetails:
                showFragment(GroupInfoFragment.class, params);
                break;
            case GroupMembers:
                showFragment(GroupMembersFragment.class, params);
                break;
            case Messages:
                showFragment(ChatFragment.class, params);
                break;
            case ChatMembers:
                showFragment(ChatMembersFragment.class, params);
                break;
            case Album:
                showFragment(AlbumFragment.class, params);
                break;
            case Topics:
                showFragment(GroupTopicsFragment.class, params);
                break;
            case Comments:
                showFragment(CommentsFragment.class, params);
                break;
            case PhotoFeed:
                showFragment(PhotoFeedFragment.class, params);
                break;
            case Likes:
                showFragment(LikedFragment.class, params);
                break;
            case EditPost:
                showFragment(EditPostFragment.class, params);
                break;
            case EditComment:
                showFragment(CommentEditFragment.class, params);
                break;
            case Interesting:
                showFragment(SubscriptionsFragment.class, params);
                break;
            // SuggestedPosts and PostponedPosts open the same fragment class, so only the params
            // bundle differs between the two.
            case SuggestedPosts:
                showFragment(ServicePostFragment.class, params);
                break;
            case PostponedPosts:
                showFragment(ServicePostFragment.class, params);
                break;
            case DialogAttachments:
                showFragment(MessageAttachmentsFragment.class, params);
                break;
            case Page:
                showFragment(PageFragment.class, params);
                break;
            case CollectionFeed:
                showFragment(CollectionFeedFragment.class, params);
                break;
            case CollectionSettings:
                showFragment(CollectionViewFragment.class, params);
                break;
            case CollectionMySettings:
                showFragment(CollectionEditFragment.class, params);
                break;
            case NewsFromFriend:
                showFragment(FriendNewsFragment.class, params);
                break;
            case Sketch:
                showFragment(SketchFragment.class, params);
                break;
            case ExchangeUserOrders:
                showFragment(UserOrdersFragment.class, params);
                break;
            case ExchangeGetLikesOnPhoto:
                showFragment(GetLikesFragment.class, params);
                break;
            case ExchangePutLikesOnPhoto:
                showFragment(PutLikesFragment.class, params);
                break;
            case ExchangeGetFriends:
                showFragment(GetFriendsFragment.class, params);
                break;
            case ExchangePutFriend:
                showFragment(PutFriendsFragment.class, params);
                break;
            case ExchangeGetReposts:
                showFragment(GetRepostsFragment.class, params);
                break;
            case ExchangePutRepost:
                showFragment(PutRepostsFragment.class, params);
                break;
            case ExchangePutGroup:
                showFragment(JoinGroupsFragment.class, params);
                break;
            case ExchangePurchaseCoins:
                showFragment(PurchaseCoinsFragment.class, params);
                break;
        }
    }

    /**
     * Clears every per-user store and restarts the app from its launcher activity in a fresh task.
     */
    private void logOut() {
        // The id is read before Session.clearSession so that AttachmentStore.clearForUser receives
        // the account being logged out.
        long oldUserId = Session.getUserId();

        LongPollService.stopLongPoll();
        Program.clearCache();
        CacheManager.clearAll();
        Session.clearSession();
        AttachmentStore.clearForUser(oldUserId);

        if (Settings2.isLockEnabled()) {
            PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().putBoolean("pref_locked", true).commit();
        }

        // The launch intent is started from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK then removes every activity in the existing task,
        // this one included.
        Intent mStartActivity = Program.getAppContext().getPackageManager().getLaunchIntentForPackage(Program.getAppContext().getPackageName());
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Program.getAppContext().startActivity(mStartActivity);
    }

    /**
     * Loads the remote config and then opens the like exchange. The continuation runs on
     * Task.UI_THREAD_EXECUTOR because it dismisses the dialog and shows UI. The dialog is
     * dismissed on both outcomes: a fault shows a toast, and success opens the screen. The config
     * value itself is not read here.
     */
    private void fetchExchangeConfig(ProgressDialog progressDialog) {
        ParseBackend.getConfig().continueWith(new Continuation<ParseConfig, Void>() {
            @Override
            public Void then(Task<ParseConfig> task) {
                progressDialog.dismiss();
                if (task.isFaulted()) {
                    Program.toast(R.string.exchange_server_unavailable);
                } else {
                    Navigator.openLikeExchange();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Builds the dialog on Session.getCurrentActivity() rather than on this instance, and shows
     * nothing when that returns null.
     */
    private void showExitMenu() {
        Activity activity = Session.getCurrentActivity();
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.nav_menu_exit);

        // The order of the two add calls sets the click indices: 0 opens the log-out confirmation
        // and 1 exits the app, so the switch below must change whenever the list order changes.
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.item_dialog_select);
        dataAdapter.add(activity.getString(R.string.exit_from_account));
        dataAdapter.add(activity.getString(R.string.exit_from_application));

        builder.setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        showExitAccountDialog();
                        break;
                    case 1:
                        exitApplication();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Entry point for drawer sections. Screens that show per-user data receive the current Session
     * user id. Most of these Navigator calls pass true, while the bottom bar calls the same
     * methods with false.
     */
    private void openAction(Navigator.Screen screen) {
        switch (screen) {
            case User:
                Navigator.openUser(Session.getUserId(), true);
                break;
            case News:
                Navigator.openNews(Session.getUserId(), true);
                break;
            case Search:
                Navigator.openSearch(true);
                break;
            case Collections:
                Navigator.openCollections(true);
                break;
            case Dialogs:
                Navigator.openDialogs(true);
                break;
            case Notifications:
                Navigator.openNotifications(true);
                break;
            case Friends:
                Navigator.openFriendsTab(Session.getUserId(), null, true);
                break;
            case Groups:
                Navigator.openUserGroups(Session.getUserId(), true);
                break;
            case Albums:
                Navigator.openAlbums(Session.getUserId(), false, true);
                break;
            case Fave:
                Navigator.openFaves(true);
                break;
            case Docs:
                Navigator.openDocs(Session.getUserId(), false);
                break;
            case Games:
                Navigator.openGames();
                break;
            case Apps:
                Navigator.openApps();
                break;
            case Birthdays:
                Navigator.openBirthdays();
                break;
            case LikeExchange:
                openLikeExchange();
                break;
            // Opens the app's store page through a market: URI. NO_HISTORY keeps the store
            // activity out of the history once the user leaves it.
            case Rate:
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + Program.getAppContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                startActivity(i);
                break;
            case Settings:
                Navigator.openSettings();
                break;
            case Exit:
                showExitMenu();
                break;
        }
    }

    /**
     * Shows a blocking indeterminate dialog, then makes sure a backend user exists before loading
     * the config. When the backend user is already logged in, the config is fetched directly.
     * Otherwise ensureVkUser runs first, and the fetch happens only if it succeeds. The dialog is
     * passed along, so whichever step ends the flow dismisses it. A failed ensureVkUser only
     * dismisses the dialog and shows no message.
     */
    private void openLikeExchange() {
        ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setTitle(R.string.wait);
        progressDialog.setMessage(getString(R.string.operation_in_progress));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        if (ParseBackend.isLoggedInVkUser()) {
            fetchExchangeConfig(progressDialog);
        } else {
            ParseBackend.ensureVkUser().continueWith(new Continuation<ParseUser, Task<ParseConfig>>() {
                @Override
                public Task<ParseConfig> then(Task<ParseUser> task) {
                    if (task.isFaulted()) {
                        progressDialog.dismiss();
                    } else {
                        fetchExchangeConfig(progressDialog);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Keeps several onPrepare calls from stacking invalid-token dialogs. It is set when the dialog
     * is posted and cleared by the dialog's dismiss listener.
     */
    private boolean invalidTokenDialogShown;
    /**
     * Registered with Session in onCreate. onPrepare shows the invalid-token dialog, onComplete
     * finishes this activity, and onError runs the post-login startup.
     */
    StepCallbacks loginListener = new StepCallbacks() {

        @Override
        public void onPrepare() {
            if (invalidTokenDialogShown) return;

            // show invalid token dialog
            if (bottomBar != null) {
                // The flag is set before posting, so further onPrepare calls made before the
                // runnable runs queue no more dialogs. Without a bottom bar nothing is shown and
                // the flag stays false.
                invalidTokenDialogShown = true;
                bottomBar.post(new Runnable() {
                    @Override
                    public void run() {
                        showInvalidTokenDialog();
                    }
                });
            }
        }

        @Override
        public void onComplete() {
            finish();
        }

        @Override
        public void onError() {
            // The long poll and the ad id refresh run even on a restored activity; everything
            // after the restoredState check runs only on a fresh creation.
            Log.d("### VK", "Logged In");
            LongPollService.startLongPoll();
            AdsManager.refreshAdIds();

            if (restoredState) return;

            AttachmentStore.init(Session.getUserId(), Session.getAccessToken());

            FcmRegistrationService.enqueueRegistration();

            // Builds a synthetic intent so the start screen goes through the same
            // openActionFromIntent path as external intents. With clear_stack, showFragment
            // empties the back stack and does not add this screen to it, so the screen becomes the
            // root.
            Intent intent = new Intent();
            Bundle params = new Bundle();
            params.putBoolean("clear_stack", true);
            params.putLong("user_id", Session.getUserId());

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
            // Missing or unknown values fall back to the profile screen. For example, "messages"
            // selects Screen.Dialogs, which openActionFromIntent turns into DialogsFragment with
            // this bundle.
            String openOnStart = preferences.getString("pref_open_on_start", "profile");

            if ("profile".equals(openOnStart)) {
                intent.putExtra("action", Navigator.Screen.User);
            } else if ("news".equals(openOnStart)) {
                intent.putExtra("action", Navigator.Screen.News);
            } else if ("messages".equals(openOnStart)) {
                intent.putExtra("action", Navigator.Screen.Dialogs);
            } else if ("friends".equals(openOnStart)) {
                intent.putExtra("action", Navigator.Screen.Friends);
            } else {
                intent.putExtra("action", Navigator.Screen.User);
            }

            intent.putExtra("params", params);
            openActionFromIntent(intent);

            TimeUtils.syncTimeWithServer();

            // Both API calls are sent in one executeCode request. With invisibility enabled the
            // script becomes "API.stats.trackVisitor();API.account.setOffline();".
            String script = "API.stats.trackVisitor();";

            if (Settings2.isInvisible()) {
                script += "API.account.setOffline();";
            } else {
                script += "API.account.setOnline();";
            }

            ApiRequest request = Session.executeCode(script);
            // The callback only defers to the base onResponse; the response is not otherwise used
            // here.
            request.execute(new ApiRequest.ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) throws JSONException {
                    super.onResponse(response);
                }
            });

            LongPollService.refreshCounters();
        }
    };

    /**
     * Stops the long poll, then forces a choice between deleting the account data and authorizing
     * again. The dialog cannot be cancelled, so one of the two buttons must be pressed. "Delete"
     * calls logOut, and "authorize" calls Session.startAuthorization with this activity.
     */
    private void showInvalidTokenDialog() {
        LongPollService.stopLongPoll();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.invalid_token_dialog_title);
        builder.setMessage(R.string.invalid_token_dialog_message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logOut();
            }
        });
        builder.setNegativeButton(R.string.action_authorize, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Session.startAuthorization(MainActivity.this);
            }
        });

        // Resetting the flag on every dismissal lets a later onPrepare show the dialog again.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                invalidTokenDialogShown = false;
            }
        });
        builder.show();
    }

    /**
     * Wires the four bottom tabs to their Navigator screens, each passing false. It does nothing
     * when the layout has no bottom bar.
     */
    private void setupBottomBarClicks() {
        if (bottomBar == null) return;

        bottomBar.findViewById(R.id.news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openNews(Session.getUserId(), false);
            }
        });
        bottomBar.findViewById(R.id.collections).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openCollections(false);
            }
        });
        bottomBar.findViewById(R.id.notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openNotifications(false);
            }
        });
        bottomBar.findViewById(R.id.messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openDialogs(false);
            }
        });
    }

    /**
     * Redraws the four bottom-bar badges from the long poll counts. The news and collections
     * badges are always hidden. The notifications and messages badges become visible only when
     * their count is above zero. For example, messagesCount 0 hides its badge, while 5 shows
     * Utils.formatCount(5).
     */
    private void updateCounters() {
        if (bottomBar == null) return;
        // newDrawable() from the constant state returns a separate instance, so the color filter
        // below is set on that copy rather than on the drawable returned by getDrawable.
        Drawable badge = ContextCompat.getDrawable(this, R.drawable.badge).getConstantState().newDrawable();
        // SCREEN mode blends the theme's primary color into the badge background.
        badge.setColorFilter(new PorterDuffColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SCREEN));
        bottomBar.findViewById(R.id.news_counter).setBackground(badge);
        ((TextView) bottomBar.findViewById(R.id.news_counter)).setVisibility(View.INVISIBLE);
        bottomBar.findViewById(R.id.collections_counter).setBackground(badge);
        ((TextView) bottomBar.findViewById(R.id.collections_counter)).setVisibility(View.INVISIBLE);
        bottomBar.findViewById(R.id.notifications_counter).setBackground(badge);
        TextView notificationsCounter = (TextView) bottomBar.findViewById(R.id.notifications_counter);
        notificationsCounter.setText(Utils.formatCount(LongPollService.notificationsCount));
        notificationsCounter.setVisibility(LongPollService.notificationsCount > 0 ? View.VISIBLE : View.INVISIBLE);
        bottomBar.findViewById(R.id.messages_counter).setBackground(badge);
        TextView messagesCounter = (TextView) bottomBar.findViewById(R.id.messages_counter);
        messagesCounter.setText(Utils.formatCount(LongPollService.messagesCount));
        messagesCounter.setVisibility(LongPollService.messagesCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Replaces the content of R.id.fragment_container with a new instance of cls, created by
     * reflection, so every class passed in needs a public no-argument constructor. The class name
     * is used as the fragment tag, which onActivityResult relies on to find PurchaseCoinsFragment.
     * Any exception is caught and printed, which leaves the current screen in place.
     */
    public void showFragment(Class<? extends Fragment> cls, Bundle params) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Resets any vertical offset of the toolbar so it sits fully in place for the new
            // screen.
            toolbar.setTranslationY(0);

            // A null params bundle counts as both flags false, and null is then passed on to
            // setArguments.
            boolean skipStack = params != null && params.getBoolean("skip_stack", false);
            boolean clearStack = params != null && params.getBoolean("clear_stack", false);

            if (clearStack) {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is
                    // queued before the commit below, so it runs first.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }

            Fragment newFragment = cls.newInstance();
            newFragment.setArguments(params);
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.fragment_container, newFragment, newFragment.getClass().getName());
            // Apply the changes
            if (!clearStack) transaction.addToBackStack(skipStack ? "SKIP_ON_BACK_PRESSED" : null);
            transaction.commit();
            // Runs the queued pop and replace at once, so the new fragment is attached before this
            // method returns.
            fragmentManager.executePendingTransactions();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSectionSelected(final Navigator.Screen screen) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openAction(screen);
                }
            }, 250);
        } else {
            openAction(screen);
        }
    }

    /**
     * Switches the toolbar between drawer mode and up-arrow mode. In back mode the drawer icon is
     * replaced, toolbar navigation clicks go to onBackPressed, and the drawer is locked closed so
     * it cannot be swiped open. Leaving back mode reverses each of these steps. inSubPage is
     * updated first so animateBackArrow sees the new mode.
     */
    public void setBackNavigationMode(boolean backNavigation) {
        ActionBar actionBar = getSupportActionBar();
        this.inSubPage = backNavigation;

        if (backNavigation) {
            if (hasNavDrawer) drawerToggle.setDrawerIndicatorEnabled(false);

            if (hasNavDrawer) drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            if (hasNavDrawer) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        } else {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }

            if (hasNavDrawer) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            if (hasNavDrawer) drawerToggle.setDrawerIndicatorEnabled(true);
            if (hasNavDrawer) drawerToggle.setToolbarNavigationClickListener(null);
        }
    }

    /**
     * Morphs the drawer icon between the menu icon and the back arrow over 300 ms by feeding
     * drawerToggle.onDrawerSlide from 0 to 1, or from 1 to 0. It returns early when the mode
     * already matches or when there is no drawer. On entering back mode, setBackNavigationMode
     * runs at the end so the drawer indicator stays visible while it morphs. On leaving, it runs
     * at the start so the indicator is enabled before it morphs back.
     */
    public void animateBackArrow(final boolean backNavigation) {
        if (inSubPage == backNavigation) return;
        if (!hasNavDrawer) return;

        ValueAnimator anim;
        if (backNavigation) {
            anim = ValueAnimator.ofFloat(0f, 1f);
        } else {
            anim = ValueAnimator.ofFloat(1f, 0f);
        }
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                // Only the offset drives the icon: 0 draws the menu icon and 1 draws the arrow. No
                // drawer view is passed.
                drawerToggle.onDrawerSlide(null, slideOffset);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (backNavigation) setBackNavigationMode(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (!backNavigation) setBackNavigationMode(false);
            }
        });
        anim.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Session.handleActivityResult(MainActivity.this, requestCode, resultCode, data)) {
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PurchaseCoinsFragment.class.getName());
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        if ((drawerLayout != null) && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
            // Returning here skips the toolbar offset reset at the end of this method.
            return;
        } else if (fragment instanceof BaseListFragment && ((BaseListFragment) fragment).isSelectionMode()) {
            // stay on the page while in selection mode
        } else if (fragmentManager.getBackStackEntryCount() > 0) {
            // All SKIP_ON_BACK_PRESSED entries on top are popped at once, then one more entry is
            // popped. For example, with root R, then A shown normally and B shown with skip_stack,
            // back from B pops the skip entry (back to A) and then A's entry, so the user lands on
            // R. When the loop leaves no entries, the app exits.
            while ((fragmentManager.getBackStackEntryCount() > 0) &&
                    ("SKIP_ON_BACK_PRESSED".equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName()))) {
                fragmentManager.popBackStackImmediate();
            }

            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                exitApplication();
            }
        } else if (isTaskRoot()) {
            // Depending on the on-exit-question setting, the user either confirms leaving first or
            // the app exits directly.
            if (Settings2.isOnExitQuestion()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.exit);
                builder.setMessage(R.string.exit_question);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitApplication();
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            } else {
                exitApplication();
            }
        } else {
            super.onBackPressed();
        }

        toolbar.setTranslationY(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);

        ThemeHelper.applyThemeToApp();
        ThemeHelper.applyThemeToActivity(this);

        Program.applyLocale(this);
        restoredState = savedInstanceState != null;

        super.onCreate(savedInstanceState);

        if (Settings2.isLockEnabled() && Settings2.isLocked()) {
            finish();
            LockActivity.launch(this);
            return;
        }

        setContentView(R.layout.activity_main);
        bottomBar = findViewById(R.id.bottom_bar);
        setupBottomBarClicks();
        updateCounters();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(StatusIcons.getTintedIcon(R.drawable.actionbar_background, ThemeColors.getPrimaryColor()));
        }

        // The drawer exists only when the resource flag is true; otherwise the drawer fields stay
        // null.
        hasNavDrawer = getResources().getBoolean(R.bool.has_nav_drawer);
        if (hasNavDrawer) {
            // Set up the drawer.
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                    drawerLayout, /* DrawerLayout object */
                    toolbar, /* nav drawer image to replace 'Up' caret */
                    R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
                    R.string.navigation_drawer_close /* "close drawer" description for accessibility */
            ) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    // Any change in drawer state hides the soft keyboard of the focused view, so
                    // the keyboard does not stay open over the drawer.
                    super.onDrawerStateChanged(newState);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = MainActivity.this.getCurrentFocus();
                    if ((view != null) && (imm != null)) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Opening the drawer asks the long poll service to refresh counters.
                    LongPollService.refreshCounters();
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
            // syncState aligns the toolbar icon with the drawer's current open or closed state.
            drawerToggle.syncState();
        }

        // A fresh launch that carries an action opens that screen directly and skips the login
        // listener and the login check. A restored state or an intent without an action goes
        // through the login path instead.
        if ((savedInstanceState == null) && (getIntent().getSerializableExtra("action") != null)) {
            openActionFromIntent(getIntent());
        } else {
            Session.setLoginListener(loginListener);
            if (!Session.isLoggedIn()) {
                boolean addAccount = getIntent().getBooleanExtra("ADD_ACCOUNT", false);

                // Authorization starts at once when the intent asks to add an account or no
                // AttachmentStore instance exists. Otherwise the store's database is opened and
                // Session.isLoggedIn is checked again, and authorization starts only if it is
                // still false.
                if (addAccount || (AttachmentStore.getInstance() == null)) {
                    Session.startAuthorization(this);
                } else {
                    AttachmentStore.getInstance().database.open(Program.getAppContext());
                    if (!Session.isLoggedIn()) {
                        Session.startAuthorization(this);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openActionFromIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drafts are saved on every pause and restored in onResume.
        DraftStore.save(this);
    }

    @Override
    protected void onResume() {
        // The theme is re-applied and the counters refreshed before super.onResume, so changes
        // made while paused show up on return.
        ThemeHelper.applyThemeToActivity(this);
        updateCounters();
        DraftStore.restore(this);
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCounters(CountersUpdatedEvent event) {
        updateCounters();
    }
}

/*
 * Drives the navigation drawer: a header with the current user's blurred photo and name plus four
 * account avatar slots, followed by a menu list built from boolean preferences. onCreateView
 * inflates the header and list and installs the adapter. onActivityCreated then fills the header
 * from the user caches and copies unread counters from LongPollService, and when logged in it
 * fetches every stored account to refresh the header. Menu and header taps reach the host activity
 * through NavigationCallbacks, which onAttach requires. EventBus events refresh the counters or
 * rebuild the menu. Avatar taps either start adding an account or switch to another one; both
 * paths stop long polling, clear the session and relaunch the app task.
 */
package com.qualadex.vkontakte.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.adapter.NavigationAdapter;
import com.qualadex.vkontakte.adapter.NavigationAdapter.NavigationItem;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Account;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.events.UpdateCountersEvent;
import com.qualadex.vkontakte.events.UpdateNavMenuEvent;
import com.qualadex.vkontakte.attachment.AccountStore;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.services.LongPollService;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.Navigator.Screen;
import com.qualadex.vkontakte.util.ImageTransforms.BlurTransform;
import com.qualadex.vkontakte.util.ImageTransforms.CircleTransform;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationFragment extends BaseRequestFragment implements RecyclerScrollController.ItemClickListener {
    /**
     * The adapter is created in onCreateView, so updateCounters and onUpdateNavMenu depend on the
     * view already existing.
     */
    NavigationAdapter menuAdapter;
    /**
     * The header views below are bound in onCreateView from the navigation_header layout and
     * filled by updateHeader.
     */
    ImageView blurPhoto;
    ImageView accountPhoto1;
    ImageView accountPhoto2;
    ImageView accountPhoto3;
    ImageView accountPhoto4;
    TextView nameText;
    /**
     * The host activity is set in onAttach and cleared in onDetach; each use checks for null, so
     * taps after detach do nothing.
     */
    private NavigationCallbacks callbacks = null;
    /**
     * This listener is shared by every empty avatar slot and asks for confirmation before leaving
     * the current session.
     */
    private View.OnClickListener addAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.question_title_add_account).setMessage(R.string.question_add_account).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Long polling stops and the session is cleared before relaunching, so nothing
                            // keeps working under the old session while the launch intent rebuilds
                            // the task.
                            LongPollService.stopLongPoll();
                            Session.clearSession();

                            // This is the launch intent of the app's own package; NEW_TASK
                            // combined with CLEAR_TASK discards the existing task so the app
                            // restarts from its launcher activity.
                            Intent mStartActivity = Program.getAppContext().getPackageManager().getLaunchIntentForPackage(Program.getAppContext().getPackageName());

                            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // The ADD_ACCOUNT extra is the only difference from the account-switch
                            // relaunch further down.
                            mStartActivity.putExtra("ADD_ACCOUNT", true);
                            Program.getAppContext().startActivity(mStartActivity);


                        }
                    }).setNegativeButton(R.string.no, null);
            builder.show();
        }
    };

    /**
     * Sections are added top to bottom, each gated by a preference that defaults to true, so
     * missing preferences show every entry. Like exchange and rate each bring their own separator.
     * Settings and Exit always come last, after a final separator; with every preference false,
     * the list is [null, Settings, Exit].
     */
    private List<NavigationItem> buildNavMenuItems() {
        List<NavigationItem> navMenuItems = new ArrayList<>();
        if (Settings2.getBoolean("pref_nav_menu_profile", true))
            navMenuItems.add(new NavigationItem(Screen.User, R.drawable.profile, R.string.nav_menu_profile));
        if (Settings2.getBoolean("pref_nav_menu_news", true))
            navMenuItems.add(new NavigationItem(Screen.News, R.drawable.news, R.string.nav_menu_news));
        if (Settings2.getBoolean("pref_nav_menu_search", true))
            navMenuItems.add(new NavigationItem(Screen.Search, R.drawable.search_24, R.string.title_search));
        if (Settings2.getBoolean("pref_nav_menu_collections", true))
            navMenuItems.add(new NavigationItem(Screen.Collections, R.drawable.collections, R.string.title_collections));
        if (Settings2.getBoolean("pref_nav_menu_messages", true))
            navMenuItems.add(new NavigationItem(Screen.Dialogs, R.drawable.message, R.string.nav_menu_messages));
        if (Settings2.getBoolean("pref_nav_menu_answers", true))
            navMenuItems.add(new NavigationItem(Screen.Notifications, R.drawable.answer, R.string.nav_menu_answers));
        if (Settings2.getBoolean("pref_nav_menu_friends", true))
            navMenuItems.add(new NavigationItem(Screen.Friends, R.drawable.friend, R.string.nav_menu_friends));
        if (Settings2.getBoolean("pref_nav_menu_groups", true))
            navMenuItems.add(new NavigationItem(Screen.Groups, R.drawable.group, R.string.nav_menu_groups));
        if (Settings2.getBoolean("pref_nav_menu_photos", true))
            navMenuItems.add(new NavigationItem(Screen.Albums, R.drawable.photo, R.string.nav_menu_photos));
        if (Settings2.getBoolean("pref_nav_menu_fave", true))
            navMenuItems.add(new NavigationItem(Screen.Fave, R.drawable.fave, R.string.nav_menu_fave));
        if (Settings2.getBoolean("pref_nav_menu_docs", true))
            navMenuItems.add(new NavigationItem(Screen.Docs, R.drawable.doc, R.string.nav_menu_docs));
        if (Settings2.getBoolean("pref_nav_menu_games", true))
            navMenuItems.add(new NavigationItem(Screen.Games, R.drawable.market, R.string.title_games));
        if (Settings2.getBoolean("pref_nav_menu_birthdays", true))
            navMenuItems.add(new NavigationItem(Screen.Birthdays, R.drawable.cake, R.string.title_birthdays));
        // null entries are separators in the menu
        if (Settings2.getBoolean("pref_nav_menu_like_exchange", true)) {
            navMenuItems.add(null);
            navMenuItems.add(new NavigationItem(Screen.LikeExchange, R.drawable.liked, R.string.nav_menu_like_exchange));
        }
        if (Settings2.getBoolean("pref_nav_menu_rate", true)) {
            navMenuItems.add(null);
            navMenuItems.add(new NavigationItem(Screen.Rate, R.drawable.star, R.string.nav_menu_rate));
        }
        // This separator and the two entries after it are unconditional, so the menu is never
        // empty.
        navMenuItems.add(null);
        navMenuItems.add(new NavigationItem(Screen.Settings, R.drawable.settings, R.string.nav_menu_settings));
        navMenuItems.add(new NavigationItem(Screen.Exit, R.drawable.close, R.string.nav_menu_exit));
        return navMenuItems;
    }

    /**
     * Fetches profile fields for every stored account id in one request, saves each returned user
     * to the user cache, then calls updateHeader so it re-reads the caches. Any exception,
     * including a parse error, is printed and the header stays as it was.
     */
    private void loadAccounts() {
        List<Long> ids = AccountStore.getAccountIds();
        Session.users.getUsers(ids, "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend").execute(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                try {
                    JSONArray jsItems = response.json.getJSONArray("response");
                    if (jsItems == null)
                        return;
                    for (int i = 0; i < jsItems.length(); i++) {
                        JSONObject jsItem = jsItems.getJSONObject(i);
                        User user = new User(jsItem);
                        CacheManager.getUserCache().saveUser(user);
                    }

                    updateHeader();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Counts are read from static fields on LongPollService and applied to the Dialogs,
     * Notifications and Friends rows only.
     */
    private void updateCounters() {
        menuAdapter.setCounter(Screen.Dialogs, LongPollService.messagesCount);
        menuAdapter.setCounter(Screen.Notifications, LongPollService.notificationsCount);
        menuAdapter.setCounter(Screen.Friends, LongPollService.friendsCount);
    }

    /**
     * The full-user cache is preferred over the basic user cache. If neither holds the current
     * user, the method returns early and leaves the photo, name and all avatars untouched.
     */
    private void updateHeader() {
        User user = CacheManager.getUserFullCache().getUserFull(Session.getUserId());
        if (user == null) {
            user = CacheManager.getUserCache().getUser(Session.getUserId());
        }
        if (user == null)
            return;

        // The blurred background reuses photo100, with only the source image cached on disk.
        Glide.with(getActivity())
                .load(user.photo100)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .bitmapTransform(new BlurTransform())
                .into(blurPhoto);

        nameText.setText(user.getFullName());

        // The first four stored ids fill the four slots, and missing slots get 0, which
        // bindAccountAvatar treats as empty. For example, ids [5, 9] give 5, 9, 0, 0, so two
        // avatars and two add buttons appear. Ids after the fourth are not shown.
        List<Long> ids = AccountStore.getAccountIds();
        long account1 = ids.size() > 0 ? ids.get(0) : 0;
        long account2 = ids.size() > 1 ? ids.get(1) : 0;
        long account3 = ids.size() > 2 ? ids.get(2) : 0;
        long account4 = ids.size() > 3 ? ids.get(3) : 0;

        bindAccountAvatar(accountPhoto1, account1);
        bindAccountAvatar(accountPhoto2, account2);
        bindAccountAvatar(accountPhoto3, account3);
        bindAccountAvatar(accountPhoto4, account4);
    }

    /**
     * Slot 0 shows a white add icon at 40dp that opens the add-account dialog. A cached current
     * account is 50dp with a border width of 2. Any other cached account is 40dp with a border of
     * 1 and opens a switch dialog. An account missing from both caches gets the size and switch
     * listener but no image is loaded.
     */
    private void bindAccountAvatar(final ImageView photo, long accountId) {
        if (accountId == 0) {
            photo.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.add_circle, Color.WHITE));
            photo.getLayoutParams().width = Program.dpToPx(40);
            photo.getLayoutParams().height = Program.dpToPx(40);
            photo.setOnClickListener(addAccountClickListener);
            return;
        }

        User user = CacheManager.getUserFullCache().getUserFull(accountId);
        if (user == null) {
            user = CacheManager.getUserCache().getUser(accountId);
        }

        if (user != null) {
            float alpha = 1;
            if (accountId == Session.getUserId()) {
                photo.getLayoutParams().width = Program.dpToPx(50);
                photo.getLayoutParams().height = Program.dpToPx(50);
                // setOnClickListener marks the view clickable even when passed null, so clickable
                // is reset afterwards; taps on the current avatar then fall through to the header,
                // which opens the profile.
                photo.setOnClickListener(null);
                photo.setClickable(false);
                // The value named alpha is used only as the circle border width: 2 for the current
                // account, 1 for the others.
                alpha = 2f;
            } else {
                photo.getLayoutParams().width = Program.dpToPx(40);
                photo.getLayoutParams().height = Program.dpToPx(40);
                photo.setOnClickListener(new AccountSwitchListener(accountId));
            }

            DrawableTypeRequest<String> request = Glide.with(getActivity())
                    .load(user.photo100);
            // Avatars skip Glide's disk cache, so each bind loads photo100 again.
            request.diskCacheStrategy(DiskCacheStrategy.NONE);
            CircleTransform transform = new CircleTransform();
            transform.setBorderWidth(alpha);
            request.bitmapTransform(transform);
            request.into(photo);
        } else {
            // Without cached data the slot stays switchable, but no image request is made, so the
            // view keeps whatever drawable it already had.
            photo.getLayoutParams().width = Program.dpToPx(40);
            photo.getLayoutParams().height = Program.dpToPx(40);
            photo.setOnClickListener(new AccountSwitchListener(accountId));
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops menu and header taps from reaching an activity the fragment
        // has left.
        callbacks = null;
    }

    /**
     * MAIN delivery runs updateCounters on the UI thread, where the adapter may be touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCounters(UpdateCountersEvent event) {
        updateCounters();
    }

    /**
     * As a sticky subscriber, this handler also receives an event posted before registration.
     * Removing the event after handling stops it from being delivered again on the next
     * registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUpdateNavMenu(UpdateNavMenuEvent event) {
        updateHeader();
        menuAdapter.setMenuItems(buildNavMenuItems());
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        updateHeader();
        updateCounters();
        // Accounts are only fetched while logged in; otherwise the header shows whatever the
        // caches hold.
        if (Session.isLoggedIn())
            loadAccounts();
    }


    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // A null item is ignored, as is any tap while no host is attached.
        NavigationItem menuItem = menuAdapter.getMenuItem(position);
        if (callbacks != null && menuItem != null) {
            callbacks.onSectionSelected(menuItem.section);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking the host at attach time makes a missing interface fail at once instead of on
        // the first tap.
        if (!(activity instanceof NavigationCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (NavigationCallbacks) activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);

        // The header is inflated without a parent and handed to the adapter through setHeader
        // rather than placed in the fragment layout.
        View navHeader = inflater.inflate(R.layout.navigation_header, null, false);
        accountPhoto1 = (ImageView) navHeader.findViewById(R.id.photo1);
        accountPhoto2 = (ImageView) navHeader.findViewById(R.id.photo2);
        accountPhoto3 = (ImageView) navHeader.findViewById(R.id.photo3);
        accountPhoto4 = (ImageView) navHeader.findViewById(R.id.photo4);
        blurPhoto = (ImageView) navHeader.findViewById(R.id.photoBlur);
        nameText = (TextView) navHeader.findViewById(R.id.name);

        // Tapping the header outside a clickable avatar opens the user's own profile.
        navHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callbacks != null) {
                    callbacks.onSectionSelected(Screen.User);
                }
            }
        });

        menuAdapter = new NavigationAdapter();
        // The menu is built here from preferences and rebuilt only when an UpdateNavMenuEvent
        // arrives.
        menuAdapter.setMenuItems(buildNavMenuItems());
        menuAdapter.setHeader(navHeader);

        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(menuAdapter);

        // The controller delivers row taps to onItemClick in this fragment.
        new RecyclerScrollController(recyclerView, this);
        return view;
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onSectionSelected(Screen screen);
    }

    /**
     * This listener is static and holds only the target account id, so it builds its dialog on the
     * activity that Session reports rather than on the fragment.
     */
    static class AccountSwitchListener implements View.OnClickListener {
        private long accountId;

        AccountSwitchListener(long accountId) {
            this.accountId = accountId;
        }

        @Override
        public void onClick(View view) {
            Activity activity = Session.getCurrentActivity();
            // Without a current activity there is nowhere to show the dialog, so the tap is
            // dropped.
            if (activity == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.question_title_select_account).setMessage(R.string.question_select_account).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The account is looked up only when the user confirms; if the store
                            // no longer has it, nothing is stopped or cleared.
                            Account account = AccountStore.get(accountId);
                            if (account == null) {
                                return;
                            }
                            // The order matters: stop polling and clear the session before activating
                            // the new account, then restart the task so every screen reloads under
                            // it.
                            LongPollService.stopLongPoll();
                            Session.clearSession();
                            account.activate(Program.getAppContext());

                            // The relaunch uses the same flags as the add-account path but carries
                            // no extra, so it starts under the newly activated account.
                            Intent mStartActivity = Program.getAppContext().getPackageManager().getLaunchIntentForPackage(Program.getAppContext().getPackageName());
                            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            Program.getAppContext().startActivity(mStartActivity);
                        }
                    }).setNegativeButton(R.string.no, null);
            builder.show();
        }
    }
}

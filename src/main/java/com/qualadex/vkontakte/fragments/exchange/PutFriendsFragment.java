/*
 * Shows one friend-request order at a time and lets the user add that person for a coin reward.
 * loadOrders fetches a page of orders from ParseBackend, starting at a stored skip offset. It
 * looks up the people on VK and keeps only the orders whose user was found, attaching that user's
 * JSON under "user". position indexes the current page: Next advances it, and stepping past the
 * end loads the following page. The action button sends a friend request, completes the order for
 * a reward, records the user in OrderHistory under "friends", and moves on. The page and position
 * are saved through BundleCache and restored on recreation.
 */
package com.qualadex.vkontakte.fragments.exchange;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.OrderHistory;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PutFriendsFragment extends BaseExchangeFragment implements View.OnClickListener {


    /**
     * Current page; each entry carries the VK user object under "user" once loadOrders has
     * processed it.
     */
    private JSONArray orders = null;

    /**
     * Index of the shown order; it is reset to 0 whenever a new page arrives.
     */
    private int position = 0;
    /**
     * Set when an empty page has already reset the skip offset, and cleared once an order is
     * shown. A second empty page in a row then stops reloading instead of looping.
     */
    private boolean wrappedAround = false;
    ImageView photoView;
    TextView nameView;
    ImageView actionButton, nextButton;
    ProgressBar progressBar;

    /**
     * Returns false for a null order or user, for users who are friends, deleted, blacklisted,
     * banned or closed, and for users already recorded. Also returns false while a cooldown runs,
     * and in that case it shows the locking dialog as a side effect.
     */
    private boolean canAddFriend(JSONObject order, User ownerUser) {
        if (order == null || ownerUser == null) return false;
        if (ownerUser.isFriend || ownerUser.isDeleted || ownerUser.isBlacklisted || ownerUser.isBanned || ownerUser.isClosed)
            return false;
        String orderId = order.optString("userId");
        // Checked by "userId", matching what addFriend records after a success.
        if (OrderHistory.containsOrder("friends", orderId)) {
            return false;
        }
        long cooldown = OrderHistory.getFriendCooldown();
        if (cooldown > 0) {
            showLockingDialog(cooldown);
            return false;
        }
        return true;
    }

    /**
     * Offset into the backend's order list, kept in shared preferences so it persists across
     * launches.
     */
    private static int getSkipFriends() {
        return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getInt("skipFriends", 0);
    }

    /**
     * Linear search by VK id that returns the raw user JSON. It returns null when nothing matches
     * or when the loop throws.
     */
    private JSONObject findUserObject(JSONObject order, JSONArray users) {
        long userId = order.optLong("userId");
        try {
            for (int i = 0; i < users.length(); i++) {
                JSONObject userData = users.getJSONObject(i);
                long currentUserId = userData.optLong("id");
                if (currentUserId == userId) {
                    return userData;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Past the end of the page it resets to 0 and fetches the next page. For example, with 3
     * orders, position 2 becomes 3, which triggers loadOrders.
     */
    private void nextOrder() {
        position++;
        if (orders != null && position < orders.length()) {
            showCurrentOrder();
        } else {
            position = 0;
            loadOrders();
        }
    }

    private void addFriend() {
        if (orders == null)
            return;
        JSONObject order = orders.optJSONObject(position);
        // An entry that is not a JSON object is skipped without any request.
        if (order == null) {
            nextOrder();
            return;
        }
        // orderId identifies the order to the backend; userId is used for the VK call and the
        // history record.
        final String orderId = order.optString("id");
        final long userId = order.optLong("userId");
        showProgress();
        Session.friends.addFriend(userId, null).asTask().onSuccessTask(new Continuation<ApiResponse, Task<Integer>>() {
            @Override
            public Task<Integer> then(Task<ApiResponse> task) throws Exception {
                return ParseBackend.completeFriend(orderId);
            }
        }).onSuccess(new Continuation<Integer, Void>() {
            @Override
            public Void then(Task<Integer> task) throws Exception {
                int amount = task.getResult();
                updateBalance(getBalance() + amount, true);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // Moves to the next order after success and failure alike, so a failed order is
                // skipped rather than retried.
                hideProgress();
                if (task.isFaulted()) {
                    String errorMsg = task.getError().getMessage();
                    Program.showToast(errorMsg);
                } else {
                    // Records the user only on success, which makes canAddFriend hide the action
                    // for this person later.
                    OrderHistory.addOrder("friends", Long.toString(userId));
                }
                nextOrder();
                return null;
            }
        });
    }

    /**
     * apply() writes asynchronously; reads in the same process already see the new value.
     */
    private static void setSkipFriends(int num) {
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().putInt("skipFriends", num).apply();
    }

    /**
     * Does nothing when no page is loaded or position is past its end.
     */
    private void showCurrentOrder() {
        if (orders != null && position < orders.length()) {
            progressBar.setVisibility(View.VISIBLE);
            JSONObject item = orders.optJSONObject(position);
            User user = new User(item.optJSONObject("user"));
            DrawableRequestBuilder<String> requestBuilder = Glide.with(getActivity())
                    .load(user.photo100);
            // The photo bypasses both caches. The listener hides the spinner on either outcome,
            // and returning false lets Glide finish its normal handling.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
            requestBuilder.skipMemoryCache(true);
            requestBuilder.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                    progressBar.setVisibility(View.INVISIBLE);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
                    progressBar.setVisibility(View.INVISIBLE);
                    return false;
                }
            });
            requestBuilder.into(photoView);
            nameView.setText(user.getFullName());

            // While a cooldown is active, every displayed order reopens the locking dialog through
            // this call.
            boolean canAdd = canAddFriend(item, user);

            actionButton.setVisibility(canAdd ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the position and a BundleCache key for the page, so a restore can skip the
        // network.
        outState.putInt("currentPosition", position);
        if (orders != null) {
            outState.putString("orders", BundleCache.putArray(orders));
        }
    }

    @Override
    protected void refreshContent() {
        showCurrentOrder();
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton) {
            addFriend();
        } else if (v == nextButton) {
            nextOrder();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Any restore failure is only logged; the orders check below then decides whether to fetch
        // again.
        if (savedInstanceState != null) {
            try {
                position = savedInstanceState.getInt("currentPosition");
                orders = BundleCache.getJsonArray(savedInstanceState.getString("orders"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.put_friend);
            activity.getSupportActionBar().setSubtitle(R.string.nav_menu_like_exchange);
            ThemeHelper.applyActionBarBackground(activity);
        }
        // A fresh start, or a restore without a cached list, fetches orders. Any other restore
        // reuses the cached list and the saved position.
        if (savedInstanceState == null || orders == null) {
            loadOrders();
        } else {
            showCurrentOrder();
        }
    }

    /**
     * Fetches a page at the stored offset, requests its users, builds the processed page on the UI
     * thread, and finally hides progress and reports faults.
     */
    void loadOrders() {
        showProgress();
        // Holds the raw page across continuations, since the VK step returns only the user
        // response.
        final Capture<JSONArray> source = new Capture<>(null);
        ParseBackend.getFriendOrders(PutFriendsFragment.getSkipFriends()).onSuccessTask(new Continuation<String, Task<ApiResponse>>() {
            @Override
            public Task<ApiResponse> then(Task<String> task) throws Exception {
                source.set(new JSONArray(task.getResult()));
                // An empty page resets the offset to 0 and faults with a marker. Otherwise the
                // offset advances by the page size; for example, an offset of 40 and a page of 20
                // give 60.
                if (source.get().length() == 0) {
                    // No more orders: start again from the beginning
                    setSkipFriends(0);
                    return Task.forError(new Exception("LastOrderReached"));
                } else {
                    setSkipFriends(getSkipFriends() + source.get().length());
                }
                List<Long> idList = new ArrayList<>();
                for (int i = 0; i < source.get().length(); i++) {
                    JSONObject order = source.get().optJSONObject(i);
                    long userId = order.optLong("userId");
                    // Only positive user ids are sent to VK.
                    if (userId > 0) {
                        idList.add(userId);
                    }
                }
                return Session.users.getUsers(idList, "photo_100,is_friend").asTask();
            }
        }).continueWith(new Continuation<ApiResponse, Void>() {
            @Override
            public Void then(Task<ApiResponse> task) throws Exception {
                if (task.isFaulted()) {
                    String errorMsg = task.getError().getMessage();
                    // VK errors, and end-of-queue once until an order is shown again, trigger a
                    // reload posted to the UI queue. Any other fault is passed on to the last
                    // step, which shows its message.
                    if ("LastOrderReached".equals(errorMsg)) {
                        // A second end-of-queue marker before any order is shown returns quietly,
                        // ending the reload cycle.
                        if (wrappedAround)
                            return null;
                        wrappedAround = true;
                    }
                    // VK errors and the end-of-queue marker post a new load to the UI queue, so it
                    // starts after this chain finishes. A null message or any other error is
                    // rethrown for the last step to show.
                    if (errorMsg != null && (errorMsg.contains("VKError") || errorMsg.equals("LastOrderReached"))) {
                        nextButton.post(new Runnable() {
                            @Override
                            public void run() {
                                loadOrders();
                            }
                        });
                    } else
                        throw task.getError();
                    return null;
                }
                JSONArray users = task.getResult().json.optJSONArray("response");
                JSONArray processed = new JSONArray();
                for (int i = 0; i < source.get().length(); i++) {
                    JSONObject order = source.get().optJSONObject(i);
                    if (order == null)
                        continue;
                    JSONObject user = findUserObject(order, users);
                    if (user != null) {
                        // Mutates the raw order in place and keeps only orders whose user VK
                        // returned.
                        order.put("user", user);
                        processed.put(order);
                    }
                }
                orders = processed;
                position = 0;
                // If no order survived, the next page is loaded; the offset was already advanced
                // above.
                if (orders.length() <= 0) {
                    nextButton.post(new Runnable() {
                        @Override
                        public void run() {
                            loadOrders();
                        }
                    });
                } else {
                    wrappedAround = false;
                    showCurrentOrder();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // Hides progress after every outcome, including the retry branches, which show
                // progress again in their own load.
                hideProgress();
                if (task.isFaulted()) {
                    String errorMsg = task.getError().getMessage();
                    Program.showToast(errorMsg);
                }
                return null;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container != null) {
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
        }
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_put_friends, container, false);
        photoView = view.findViewById(R.id.photo);
        nameView = view.findViewById(R.id.name);
        progressBar = view.findViewById(R.id.progress);
        actionButton = view.findViewById(R.id.action);
        // The action button uses the accent color and the next button a theme color, each drawn
        // with the theme's bar color as the icon tint.
        actionButton.setBackgroundDrawable(StatusIcons.getTintedIcon(R.drawable.exchange_button, ThemeColors.getAccentColor()));
        actionButton.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.add_friend_24, ThemeHelper.getThemeBarColor()));
        actionButton.setOnClickListener(this);
        nextButton = view.findViewById(R.id.next);
        nextButton.setBackgroundDrawable(StatusIcons.getTintedIcon(R.drawable.exchange_button, ThemeColors.resolveColor(R.attr.theme_color_300)));
        nextButton.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.next_24, ThemeHelper.getThemeBarColor()));
        nextButton.setOnClickListener(this);
        return view;
    }

}

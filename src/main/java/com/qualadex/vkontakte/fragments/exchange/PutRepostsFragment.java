/*
 * Shows wall posts from a backend queue of repost orders one at a time and lets the user repost
 * the current one to earn balance. It follows the same flow as the likes screen: paged backend
 * fetch with a skip offset in preferences, a wall-by-id request for the posts, matching kept
 * orders to returned posts, then showing orders[position] and advancing with skipToNext. Unlike
 * the likes screen, orders without IDs are left out of the request, the response is cached, each
 * shown post is queued with LongPollService, and the local history is keyed by owner_post rather
 * than by order ID.
 */
package com.qualadex.vkontakte.fragments.exchange;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.attachment.PostBinder;
import com.qualadex.vkontakte.services.LongPollService;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.OrderHistory;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.StatusIcons;

import org.json.JSONArray;
import org.json.JSONObject;
import bolts.Task;
import bolts.Continuation;
import bolts.Capture;

public class PutRepostsFragment extends BaseExchangeFragment implements View.OnClickListener {
    /**
     * Current page of orders, each given a "post" object by loadOrders; null until the first load
     * or a restore.
     */
    private JSONArray orders = null;
    private int position = 0;
    /**
     * Stops a second end-of-queue report in a row from reloading forever; cleared only by
     * skipToNext.
     */
    private boolean wrappedAround = false;

    ImageView shareButton;
    ImageView nextButton;
    ViewGroup postView;

    /**
     * Rejects missing data, posts the user cannot publish or has already reposted, and posts whose
     * owner_post key is in the "reposts" history.
     */
    private boolean canRepost(JSONObject order, Post post){
        if (order == null || post == null || !post.canPublish || post.userReposted)
            return false;
        long ownerId = order.optLong("ownerId");
        long postId = order.optLong("postId");
        // Same key format that putRepost records, e.g. owner -5 and post 12 give "-5_12".
        String postKey = ownerId + "_" + postId;
        if (OrderHistory.containsOrder("reposts", postKey))
            return false;
        // While the repost cooldown is positive, each call shows the locking dialog and hides the
        // share button.
        long hourlyCooldown = OrderHistory.getRepostCooldown();
        if (hourlyCooldown > 0){
            showLockingDialog(hourlyCooldown);
            return false;
        }
        return true;
    }

    /**
     * Linear search matching both owner_id and id; a null array throws inside the try and ends in
     * null.
     */
    private JSONObject findMatchingPost(JSONObject repostOrder, JSONArray postArray){
        long ownerId = repostOrder.optLong("ownerId");
        long postId = repostOrder.optLong("postId");
        JSONObject post;
        try {
            for (int i = 0; i < postArray.length(); i++) {
                post = postArray.getJSONObject(i);
                if (post.optLong("owner_id") == ownerId && post.optLong("id") == postId)
                    return post;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    //////////////// SKIP HANDLING ///////////////////

    private static int getSkipReposts(){
        // Separate offset from the likes queue, so each queue pages independently.
        return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getInt("skipReposts", 0);
    }

    private static void setSkipReposts(int skip){
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().putInt("skipReposts", skip).apply();
    }

    private void loadOrders() {
        // Same three-step chain as the likes screen, with the wall-by-id request in place of the
        // photos request.
        showProgress();
        final Capture<JSONArray> source = new Capture<>(null);
        ParseBackend.getRepostOrders(getSkipReposts())
                .onSuccessTask(new Continuation<String, Task<ApiResponse>>() {
                    @Override
                    public Task<ApiResponse> then(Task<String> task) throws Exception {
                        JSONArray repostOrders = new JSONArray(task.getResult());
                        source.set(repostOrders);
                        // Empty page: offset back to 0 and the marker error triggers one
                        // wrap-around.
                        if (source.get().length() == 0) {
                            setSkipReposts(0);
                            return Task.forError(new Exception("LastOrderReached"));
                        }

                        // Advances the offset before the wall request, e.g. skip 40 with 10 orders
                        // stores 50.
                        setSkipReposts(getSkipReposts() + source.get().length());
                        StringBuilder posts = new StringBuilder();
                        JSONObject order;
                        for (int i = 0; i < source.get().length(); i++) {
                            order = source.get().optJSONObject(i);
                            long ownerId = order.optLong("ownerId", 0);
                            long postId = order.optLong("postId", 0);
                            // Orders missing ownerId or postId read as 0 and are left out of the
                            // request.
                            if (ownerId == 0 || postId == 0) continue;
                            if (posts.length() > 0) posts.append(',');
                            posts.append(Long.toString(ownerId) + "_" + Long.toString(postId));
                        }
                        return Session.wall.getWallById(posts.toString(), true).asTask();

                    }
                })
                .continueWith(new Continuation<ApiResponse, Void>() {
                    @Override
                    public Void then(Task<ApiResponse> task) throws Exception {
                        if (task.isFaulted()) {
                            // no more orders or API error: load orders again
                            String message = task.getError().getMessage();
                            // Only VK API errors and the end-of-queue marker lead to an automatic
                            // reload; anything else is rethrown and shown as a toast.
                            if (message != null && (message.contains("VKError") || message.equals("LastOrderReached"))) {
                                if (message.equals("LastOrderReached")) {
                                    if (wrappedAround)
                                        return null;
                                    wrappedAround = true;
                                }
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
                        JSONObject parsed = task.getResult().json;
                        // The wall response is an object holding an "items" array; the whole
                        // object is passed to CacheManager before the posts are read.
                        JSONObject responseJson = parsed.optJSONObject("response");
                        CacheManager.cacheResponse(responseJson);
                        JSONArray postsArray = responseJson.optJSONArray("items");

                        // keep only orders whose post was returned
                        JSONArray availableOrders = new JSONArray();
                        JSONObject repostOrder;
                        for (int i = 0; i < source.get().length(); i++) {
                            repostOrder = source.get().optJSONObject(i);
                            if (repostOrder == null)
                                continue;
                            JSONObject post = findMatchingPost(repostOrder, postsArray);
                            if (post != null) {
                                // Attaching the post JSON lets showCurrentOrder and a restored
                                // bundle draw it without another request.
                                repostOrder.put("post", post);
                                availableOrders.put(repostOrder);
                            }
                        }

                        orders = availableOrders;
                        position = 0;
                        // No post came back for this page, so the next page is fetched at once.
                        if (orders.length() <= 0) {
                            // load next orders
                            nextButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadOrders();
                                }
                            });
                        } else
                            showCurrentOrder();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR)
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        // Progress is hidden on every outcome and any remaining error is shown as
                        // a toast.
                        hideProgress();
                        if (task.isFaulted())
                            Program.showToast(task.getError().getMessage());
                        return null;
                    }
                });
    }

    private void showCurrentOrder()
    {
        if (orders == null || position >= orders.length())
            return;

        JSONObject order = orders.optJSONObject(position);
        final Post post = new Post(order.optJSONObject("post"));
        // The width passed is the smaller display dimension, e.g. 1080 for a 1080x1920 screen, so
        // the post is laid out the same in either orientation.
        PostBinder.bindPost(postView, post, Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels));
        shareButton.setVisibility(canRepost(order, post) ? View.VISIBLE : View.INVISIBLE);
        // Runs on every draw, including redraws through refreshContent.
        LongPollService.queuePendingRequest(post);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The order array goes through BundleCache and only its returned string is put in the
        // bundle.
        outState.putInt("currentPosition", position);
        if (orders != null)
            outState.putString("orders", BundleCache.putArray(orders));
    }

    @Override
    protected void refreshContent() {
        showCurrentOrder();
    }
    @Override
    public void onClick(View v) {
        if (v == shareButton)
            putRepost();
        else if (v == nextButton)
            skipToNext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Restored before super; a failed restore leaves orders null, which forces a fetch below.
        if (savedInstanceState != null) {
            try {
                position = savedInstanceState.getInt("currentPosition");
                orders = BundleCache.getJsonArray(savedInstanceState.getString("orders"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity parent = (AppCompatActivity)getActivity();
        if (parent!=null) {
            parent.getSupportActionBar().setTitle(R.string.put_repost);
            parent.getSupportActionBar().setSubtitle(R.string.nav_menu_like_exchange);
            ThemeHelper.applyActionBarBackground(parent);
        }

        // A restore with orders just redraws the saved position.
        if (savedInstanceState==null || orders == null)
            loadOrders();
        else
            showCurrentOrder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null) {
            // Top padding equal to the action bar height keeps the post below the bar.
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
        }

        View v = super.onCreateView(inflater, container, savedInstanceState);

        v = inflater.inflate(R.layout.fragment_put_reposts, container, false);
        postView = (ViewGroup) v.findViewById(R.id.postView);

        shareButton = (ImageView) v.findViewById(R.id.action);
        // Share button tinted with the accent color, next button with theme_color_300.
        Drawable iconDrawable = StatusIcons.getTintedIcon(R.drawable.exchange_button, ThemeColors.getAccentColor());
        shareButton.setBackgroundDrawable(iconDrawable);
        iconDrawable = StatusIcons.getTintedIcon(R.drawable.share, ThemeHelper.getThemeBarColor());
        shareButton.setImageDrawable(iconDrawable);
        shareButton.setOnClickListener(this);

        nextButton = (ImageView) v.findViewById(R.id.next);
        iconDrawable = StatusIcons.getTintedIcon(R.drawable.exchange_button, ThemeColors.resolveColor(R.attr.theme_color_300));
        nextButton.setBackgroundDrawable(iconDrawable);
        iconDrawable = StatusIcons.getTintedIcon(R.drawable.next_24, ThemeHelper.getThemeBarColor());
        nextButton.setImageDrawable(iconDrawable);
        nextButton.setOnClickListener(this);

        return v;
    }
    private void putRepost()
    {
        // A missing order is skipped rather than reposted.
        if (orders == null)
            return;
        final JSONObject order = orders.optJSONObject(position);
        if (order == null){
            skipToNext();
            return;
        }
        final String orderId = order.optString("id");
        long ownerId = order.optLong("ownerId");
        long postId = order.optLong("postId");
        // Built here so the same owner_post key is recorded on success and later checked by
        // canRepost.
        final String postKey = ownerId + "_" + postId;

        showProgress();
        // The repost target is "wall" plus owner_post, e.g. "wall-5_12".
        Session.wall.repost("wall" + ownerId + "_" + postId, null, 0L)
                .asTask().onSuccessTask(new Continuation<ApiResponse, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<ApiResponse> result) throws Exception {
                        // The backend step runs only after the repost succeeds; it completes the
                        // order by its order ID.
                        return ParseBackend.completeRepost(orderId);
                    }
                })
                .onSuccess(new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        // The backend's integer result is added to the current balance.
                        updateBalance(getBalance() + task.getResult(), true);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR)
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        hideProgress();
                        // On success the post key, not the order ID, is recorded, so any other
                        // order for the same post is also hidden; the queue advances either way.
                        if (task.isFaulted())
                            Program.showToast(task.getError().getMessage());
                        else
                            OrderHistory.addOrder("reposts", postKey);
                        skipToNext();
                        return null;
                    }
                });
    }

    /**
     * Past the end it resets position and wrappedAround and fetches the next page.
     */
    private void skipToNext(){
        position++;
        if (orders == null || position >= orders.length()){
            // load next orders
            position = 0;
            wrappedAround = false;
            loadOrders();
            return;
        }
        showCurrentOrder();
    }
}

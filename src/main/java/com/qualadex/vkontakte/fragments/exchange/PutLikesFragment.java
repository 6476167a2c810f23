/*
 * Shows photos from a backend queue of like orders one at a time and lets the user like the
 * current photo to earn balance. loadOrders pages through the backend with a skip offset kept in
 * preferences, asks the photos API for those photos, keeps only orders whose photo came back, and
 * stores them in orders with position reset to 0. showCurrentOrder draws orders[position] and
 * shows the like button only when canLike passes. putLike and skipToNext advance position, and
 * running off the end starts another loadOrders. orders and position are carried across recreation
 * through the saved-instance bundle.
 */
package com.qualadex.vkontakte.fragments.exchange;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.OrderHistory;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;
import bolts.Task;
import bolts.Continuation;
import bolts.Capture;

public class PutLikesFragment extends BaseExchangeFragment implements View.OnClickListener {
    /**
     * Current page of orders, each given a "photo" object by loadOrders; null until the first load
     * or a restore.
     */
    private JSONArray orders = null;
    /**
     * Index into orders of the order on screen; reset to 0 whenever a new page is stored.
     */
    private int position = 0;
    /**
     * Set after the backend reports the end of the queue once, so that a second end-of-queue
     * report in a row stops reloading instead of looping forever; cleared only by skipToNext.
     */
    private boolean wrappedAround = false;

    ProgressBar progressBar;
    ImageView photoView;
    ImageView likeButton;
    ImageView nextButton;

    /**
     * Rejects missing data, a photo the user already liked and an order ID already in the local
     * "likes" history, in that order, before the cooldown check.
     */
    private boolean canLike(JSONObject jsonObject, Photo photo){
        if (jsonObject == null || photo==null)
            return false;
        if (photo.liked)
            return false;
        if (OrderHistory.containsOrder("likes", jsonObject.optString("id")))
            return false;
        // The cooldown check has a side effect: while it is positive, every call shows the locking
        // dialog, and showCurrentOrder calls this on each redraw.
        long hourlyCooldown = OrderHistory.getHourlyCooldown("likes");
        if (hourlyCooldown > 0)
        {
            showLockingDialog(hourlyCooldown);
            return false;
        }
        return true;

    }

    /**
     * Linear search for the photo whose owner_id and id both equal the order's ownerId and
     * photoId; a missing field reads as 0. A null array throws inside the try and also ends in
     * null.
     */
    private JSONObject findMatchingPhoto(JSONObject likeOrder, JSONArray photosArray)
    {
        long ownerId = likeOrder.optLong("ownerId");
        long photoId = likeOrder.optLong("photoId");

        JSONObject photo = null;
        try {
            for (int i = 0; i < photosArray.length(); i++) {
                photo = photosArray.getJSONObject(i);
                if (photo.optLong("owner_id") == ownerId && photo.optLong("id") == photoId)
                    return photo;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    //////////////// SKIP HANDLING ///////////////////

    private static int getSkipLikes(){
        // Offset into the backend queue, kept in default shared preferences so paging resumes
        // where it stopped after a restart; 0 when never written.
        return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getInt("skipLikes", 0);
    }

    private static void setSkipLikes(int skip){
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().putInt("skipLikes", skip).apply();
    }

    private void loadOrders()
    {
        // Three chained steps: fetch a page of orders and request their photos, then (on the UI
        // thread) match photos to orders or decide to reload, then hide progress and toast any
        // remaining error.
        showProgress();
        // Holds the parsed order page so the second step, which only receives the photos response,
        // can pair photos with their orders.
        final Capture<JSONArray> source = new Capture<>(null);
        ParseBackend.getLikePhotoOrders(getSkipLikes())
                .onSuccessTask(new Continuation<String, Task<ApiResponse>>() {
                    @Override
                    public Task<ApiResponse> then(Task<String> task) throws Exception {
                        JSONArray likeOrders = new JSONArray(task.getResult());
                        source.set(likeOrders);
                        // An empty page means the offset ran past the end of the queue: the offset
                        // goes back to 0 and the marker error tells the next step to wrap around.
                        if (source.get().length() == 0)
                        {
                            setSkipLikes(0);
                            return Task.forError(new Exception("LastOrderReached"));
                        }

                        // The offset advances by the page size before the photo request, so a
                        // reload always asks for the following page; e.g. skip 20 with 10 orders
                        // stores 30.
                        setSkipLikes(getSkipLikes() + source.get().length());
                        StringBuilder ids = new StringBuilder();
                        JSONObject order;
                        for (int i = 0; i < source.get().length(); i++) {
                            order = source.get().optJSONObject(i);
                            if (ids.length() != 0) ids.append(',');
                            // Builds comma-separated owner_photo pairs, e.g. orders (5, 10) and
                            // (7, 3) give "5_10,7_3".
                            ids.append(order.optString("ownerId")).append('_').append(order.optString("photoId"));
                        }

                        return Session.photos.getPhotosByIds(ids.toString(), true).asTask();
                    }
                })
                .continueWith(new Continuation<ApiResponse, Void>() {
                    @Override
                    public Void then(Task<ApiResponse> task) throws Exception {
                        // Runs for success and failure alike because it uses continueWith; a fault
                        // here comes from the backend, the marker above or the photos request.
                        if (task.isFaulted()) {

                            // no more orders or API error: load orders again
                            String message = task.getError().getMessage();
                            // Only backend-end or VK API errors trigger an automatic reload. Any
                            // other failure is passed on to the last step, which shows its message.
                            if (message != null && (message.contains("VKError") || message.equals("LastOrderReached"))) {
                                // The first end-of-queue report in a row reloads from offset 0;
                                // the second returns quietly, since the queue has nothing left.
                                if (message.equals("LastOrderReached")) {
                                    if (wrappedAround)
                                        return null;
                                    wrappedAround = true;
                                }
                                // Posting to the view's queue starts the reload in a later UI
                                // message rather than from inside this continuation.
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
                        // The photos response carries its photos as a "response" array.
                        JSONObject parsed = task.getResult().json;
                        JSONArray photosArray = parsed.optJSONArray("response");

                        // keep only orders whose photo was returned
                        JSONArray availableOrders = new JSONArray();
                        JSONObject likeOrder;
                        for (int i = 0; i < source.get().length(); i++) {
                            likeOrder = source.get().optJSONObject(i);
                            if (likeOrder == null)
                                continue;
                            JSONObject photo = findMatchingPhoto(likeOrder, photosArray);
                            if (photo != null) {
                                // Attaching the photo JSON lets showCurrentOrder and a restored
                                // bundle draw the order without fetching it again.
                                likeOrder.put("photo", photo);
                                availableOrders.put(likeOrder);
                            }
                        }

                        orders = availableOrders;
                        position = 0;
                        // No photo came back for this page, so the next page is fetched at once;
                        // the offset already points past it.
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
                        // Progress is hidden on every outcome; errors rethrown or thrown in the
                        // second step reach the user as a toast.
                        hideProgress();
                        if (task.isFaulted())
                            Program.showToast(task.getError().getMessage());
                        return null;
                    }
                });
    }

    private void showCurrentOrder()
    {
        // Out of range or not loaded yet: nothing is drawn.
        if (orders == null || position >= orders.length())
            return;
        // The spinner stays visible until Glide reports success or failure through the listener
        // below.
        progressBar.setVisibility(View.VISIBLE);

        JSONObject order = orders.optJSONObject(position);
        JSONObject photoParsed = order.optJSONObject("photo");
        Photo photo = new Photo(photoParsed);
        String url = photo.getUrlForSize(Settings2.getPhotoQuality());
        DrawableTypeRequest request = Glide.with(getActivity()).load(url);
        // Disk and memory caching are both turned off, so every display downloads the image again.
        request.diskCacheStrategy(DiskCacheStrategy.NONE);
        request.skipMemoryCache(true);
        request.listener(new RequestListener<String, GlideDrawable>() {
            // Returning false in both callbacks leaves Glide's default handling of the result in
            // place.
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.INVISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progressBar.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        request.into(photoView);
        // The button is hidden whenever canLike fails, so the like action is offered only for
        // photos that pass every check.
        likeButton.setVisibility(canLike(order,photo) ? View.VISIBLE : View.INVISIBLE);
    }

    private void putLike()
    {
        // A missing order is skipped rather than liked, keeping the user moving through the queue.
        if (orders == null)
            return;
        final JSONObject order = orders.optJSONObject(position);
        if (order == null){
            skipToNext();
            return;
        }
        final String orderId = order.optString("id");
        long ownerId = order.optLong("ownerId");
        long photoId = order.optLong("photoId");

        showProgress();
        // The backend is told the order is complete only after the like call succeeds;
        // onSuccessTask passes any fault straight through to the last step.
        Session.likes.addLike("photo", ownerId, photoId, null)
                .asTask().onSuccessTask(new Continuation<ApiResponse, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<ApiResponse> result) throws Exception {
                        return ParseBackend.completeLikePhoto(orderId);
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
                        // Only a fully successful chain records the order ID, which later makes
                        // canLike hide the button for it; either way the queue advances.
                        if (task.isFaulted())
                            Program.showToast(task.getError().getMessage());
                        else
                            OrderHistory.addOrder("likes", orderId);
                        skipToNext();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Moves to the next order; past the end it resets position and wrappedAround and fetches the
     * next page, so the end-of-queue wrap is allowed again.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The order array goes through BundleCache and only the string it returns is put in the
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
        if (v == likeButton)
            putLike();
        else if (v == nextButton)
            skipToNext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Restored before super so the fields are set before the reload decision below; a failed
        // restore leaves the fields at their defaults.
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
            parent.getSupportActionBar().setTitle(R.string.put_likes_to_photo);
            parent.getSupportActionBar().setSubtitle(R.string.nav_menu_like_exchange);
            ThemeHelper.applyActionBarBackground(parent);
        }

        // A fresh start, or a restore that brought no orders, fetches orders; any other restore
        // just redraws the saved order without a network call.
        if (savedInstanceState==null || orders == null)
            loadOrders();
        else
            showCurrentOrder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null) {
            // Top padding equal to the action bar height keeps the content below the bar.
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
        }

        // The view from super is replaced by this fragment's own layout.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        v = inflater.inflate(R.layout.fragment_put_likes_on_photo, container, false);
        photoView = (ImageView) v.findViewById(R.id.photo);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        likeButton = (ImageView) v.findViewById(R.id.action);
        // The like button is tinted with the accent color and the next button with
        // theme_color_300; both icons use the bar color.
        Drawable iconDrawable = StatusIcons.getTintedIcon(R.drawable.exchange_button, ThemeColors.getAccentColor());
        likeButton.setBackgroundDrawable(iconDrawable);
        iconDrawable = StatusIcons.getTintedIcon(R.drawable.liked, ThemeHelper.getThemeBarColor());
        likeButton.setImageDrawable(iconDrawable);
        likeButton.setOnClickListener(this);

        nextButton = (ImageView) v.findViewById(R.id.next);
        iconDrawable = StatusIcons.getTintedIcon(R.drawable.exchange_button, ThemeColors.resolveColor(R.attr.theme_color_300));
        nextButton.setBackgroundDrawable(iconDrawable);
        iconDrawable = StatusIcons.getTintedIcon(R.drawable.next_24, ThemeHelper.getThemeBarColor());
        nextButton.setImageDrawable(iconDrawable);
        nextButton.setOnClickListener(this);

        return v;
    }
}

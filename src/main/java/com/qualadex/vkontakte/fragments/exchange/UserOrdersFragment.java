package com.qualadex.vkontakte.fragments.exchange;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import bolts.Task;
import bolts.Continuation;
import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class UserOrdersFragment extends BaseExchangeFragment implements RecyclerScrollController.ItemClickListener {

    private OrdersAdapter adapter = new OrdersAdapter();
    private JSONArray orders = null;
    private JSONArray photos = null;

    private void handleOrderAction(final JSONObject order) {

        Task<Integer> task;
        String type = order.optString("type");

        if (TextUtils.equals("likes", type)) {
            task = ParseBackend.cancelLikePhoto(order.optString("id"));
        } else if (TextUtils.equals("friends", type)) {
            task = ParseBackend.cancelFriend(order.optString("id"));
        } else if (TextUtils.equals("reposts", type)) {
            task = ParseBackend.cancelRepost(order.optString("id"));
        } else {
            // Orders of any other type cannot be canceled, so the click is ignored.
            return;
        }

        // The reload starts after this chain hides its progress; it shows its own progress and
        // hides it independently of this chain.
        task.onSuccess(new Continuation<Integer, Void>() {

            @Override
            public Void then(Task<Integer> task) {
                Integer value = task.getResult();
                // The integer returned by the cancel call is added to the current balance, e.g.
                // balance 50 plus a returned 20 gives 70.
                updateBalance(getBalance() + value, true);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {

            @Override
            public Void then(Task<Void> task) {
                hideProgress();
                if (task.isFaulted()) {
                    Program.showToast(task.getError().getMessage());
                } else {
                    Program.toast(R.string.order_canceled);
                    loadOrders();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Each array is stored only when present; a missing key restores as null on recreation.
        if (orders != null) {
            outState.putString("orders", BundleCache.putArray(orders));
        }
        if (photos != null) {
            outState.putString("photos", BundleCache.putArray(photos));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.my_orders);
            activity.getSupportActionBar().setSubtitle(R.string.nav_menu_like_exchange);

            ThemeHelper.applyActionBarBackground(activity);
        }

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);

        new RecyclerScrollController(recyclerView, this);

        // Orders load on first creation or when no orders were restored; otherwise the data comes
        // from the saved state instead.
        if (savedInstanceState == null || orders == null) {
            loadOrders();
        }
    }

    @Override
    protected void refreshContent() {

    }

    void loadOrders() {

        showProgress();

        final Task<String> ordersTask = ParseBackend.getUserOrders();

        ordersTask.onSuccessTask(new Continuation<String, Task<ApiResponse>>() {

            @Override
            public Task<ApiResponse> then(Task<String> task) throws Exception {

                // Parsing runs in the continuation, so malformed JSON faults the task and is
                // reported by the final toast step.
                orders = new JSONArray(task.getResult());
                JSONObject o;
                StringBuilder ownerIds = new StringBuilder();

                for (int i = 0; i < orders.length(); i++) {

                    o = orders.optJSONObject(i);

                    // Only "likes" orders need photo data; their ids are joined as
                    // ownerId_photoId, comma separated, e.g. "1_10,2_20".
                    if (TextUtils.equals("likes", o.optString("type"))) {
                        if (ownerIds.length() != 0) {
                            ownerIds.append(',');
                        }
                        ownerIds.append(o.optString("ownerId"));
                        ownerIds.append('_');
                        ownerIds.append(o.optString("photoId"));
                    }
                }

                // With no like orders the photo request is skipped and a completed task with a
                // null result is passed on, which the next step treats as "no photos".
                if (ownerIds.length() > 0) {

                    Task<ApiResponse> t = Session.photos.getPhotosByIds(ownerIds.toString(), true).asTask();

                    return t;
                } else {
                    return Task.forResult(null);
                }

            }
        }).onSuccess(new Continuation<ApiResponse, Void>() {

            @Override
            public Void then(Task<ApiResponse> task) {

                ApiResponse response = task.getResult();
                if (response != null) {
                    // The adapter receives both arrays together, so rows are rebound with photos
                    // already in place.
                    photos = response.json.optJSONArray("response");
                } else {
                    photos = null;
                }
                adapter.setData(orders, photos);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {

            @Override
            public Void then(Task<Void> task) {

                hideProgress();
                if (task.isFaulted()) {
                    Program.showToast(task.getError().getMessage());
                }
                return null;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // A failed restore leaves the arrays as they were and still binds them, so the list
            // shows whatever was recovered or stays empty.
            try {
                this.orders = BundleCache.getJsonArray(savedInstanceState.getString("orders"));
                this.photos = BundleCache.getJsonArray(savedInstanceState.getString("photos"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            adapter.setData(orders, photos);
        }

        // The listener is attached here, before the view exists, so rows bound afterwards can
        // forward cancel clicks.
        adapter.setOnOrderClickListener(new OrdersAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(JSONObject order) {
                handleOrderAction(order);
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(RecyclerView parent, View clickedView, int position) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The container is padded by the action bar height so the list starts below the bar.
        if (container != null) {
            int calcTop = ThemeHelper.getActionBarHeight();
            container.setPadding(0, calcTop, 0, 0);
        }

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        recyclerView.setBackgroundColor(ThemeColors.resolveColor(R.attr.theme_color_100));

        return view;
    }

    static class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        static interface OnOrderClickListener {
            void onOrderClick(JSONObject order);
        }

        private OnOrderClickListener listener;
        private JSONArray orders;
        private JSONArray photos;

        public OrdersAdapter() {
            // The computed minimum is discarded; the constructor has no other effect.
            Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels);
        }

        public void setOnOrderClickListener(OnOrderClickListener listener) {
            this.listener = listener;
        }

        void setData(JSONArray orders, JSONArray photos) {
            this.orders = orders;
            this.photos = photos;
            this.notifyDataSetChanged();
        }

        private Photo findPhoto(JSONObject order) {

            // Photos are null when no order is of type "likes" or after a restore without saved
            // photos, so every like order then shows the placeholder.
            if (photos == null) {
                return null;
            }

            long ownerId = order.optLong("ownerId");
            long photoId = order.optLong("photoId");

            try {
                JSONObject o;
                for (int i = 0; i < photos.length(); i++) {
                    o = photos.getJSONObject(i);
                    // Orders store the ids as "ownerId"/"photoId", while the photo objects use
                    // "owner_id"/"id"; both sides are read as longs so string and numeric forms
                    // compare equal.
                    if (o.optLong("owner_id") == ownerId && o.optLong("id") == photoId) {
                        return new Photo(o);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until data is set, so binding never reads a null array.
            return (orders == null) ? 0 : orders.length();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            Context context = holder.itemView.getContext();
            // Position indexes the same array counted by the row count, so the order object is
            // expected to be present.
            final JSONObject order = orders.optJSONObject(position);
            OrderViewHolder ovh = (OrderViewHolder) holder;
            String type = order.optString("type");

            if (TextUtils.equals("likes", type)) {

                Photo photo = findPhoto(order);
                // A "likes" order whose photo was not returned by the photo request falls back to
                // a fixed placeholder image.
                DrawableTypeRequest req = Glide.with(context).load(photo != null ? photo.getUrlForSize(Photo.PhotoQuality.photo_130) : "http://vk.com/images/camera_b.gif");
                req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                req.into(ovh.photoView);

                ovh.iconView.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.like, Color.WHITE));
                ovh.titleView.setText(R.string.get_likes_on_photo);
            } else if (TextUtils.equals("friends", type)) {

                // A "friends" order shows the current user's avatar from the full-user cache; on a
                // cache miss the image view is cleared.
                User user = CacheManager.getUserFullCache().getUserFull(Session.getUserId());
                if (user != null) {
                    DrawableTypeRequest req = Glide.with(context).load(user.photo100);
                    req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                    req.into(ovh.photoView);
                } else {
                    Glide.clear(ovh.photoView);
                    ovh.photoView.setImageDrawable(null);
                }

                ovh.iconView.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.subscriber_24, Color.WHITE));
                ovh.titleView.setText(R.string.get_friends_on_page);
            } else if (TextUtils.equals("reposts", type)) {
                ovh.iconView.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.share, Color.WHITE));
                ovh.titleView.setText(R.string.get_reposts);

                long ownerId = order.optLong("ownerId");
                String pUrl = null;
                // A negative owner id marks a group and a non-negative one a user; each looks in
                // the short cache first and then the full cache.
                if (ownerId < 0) {
                    Group group = CacheManager.getGroupCache().getGroup(ownerId);
                    if (group == null) {
                        group = CacheManager.getGroupFullCache().getGroupFull(ownerId);
                    }
                    pUrl = (group != null) ? group.photo100 : null;
                } else {
                    User user = CacheManager.getUserCache().getUser(ownerId);
                    if (user == null) {
                        user = CacheManager.getUserFullCache().getUserFull(ownerId);
                    }
                    pUrl = (user != null) ? user.photo100 : null;
                }

                // When neither cache holds the owner, the same placeholder used for photos is
                // loaded.
                DrawableTypeRequest req = Glide.with(context).load(pUrl != null ? pUrl : "http://vk.com/images/camera_b.gif");
                req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                req.into(ovh.photoView);
            }

            int required = order.optInt("required");
            // While the order is active, progress is required minus "value", so "value" reads as
            // the count still outstanding; e.g. required 100, value 30 shows 70 of 100.
            int progress = required - order.optInt("value");

            if (order.optInt("canceled") == 0) {
                ovh.canceledView.setVisibility(View.GONE);
            } else {
                ovh.canceledView.setVisibility(View.VISIBLE);
                // A canceled order measures progress against "left" instead of "value"; e.g.
                // required 100, left 40 shows 60 of 100.
                progress = required - order.optInt("left");
            }

            ovh.progressBar.setMax(required);
            ovh.progressBar.setProgress(progress);

            ovh.textView.setText(Program.getAppContext().getString(R.string.of_the, progress, required));

            // The cancel button appears only when more than 5 units remain; at exactly 5 or fewer
            // it is hidden.
            if (order.optInt("value") > 5) {
                ovh.cancelButton.setVisibility(View.VISIBLE);
                // The listener is read at click time, so a listener set after binding still
                // receives the click; with none set the click does nothing.
                ovh.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onOrderClick(order);
                        }
                    }
                });
            } else {
                ovh.cancelButton.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_order, parent, false);

            return new OrderViewHolder(view);
        }

        static class OrderViewHolder extends RecyclerView.ViewHolder {

            final ImageView photoView;
            final ImageView iconView;
            final TextView titleView;
            final ProgressBar progressBar;
            final TextView textView;
            final TextView cancelButton;
            final TextView canceledView;

            public OrderViewHolder(View itemView) {

                super(itemView);
                photoView = (ImageView) itemView.findViewById(R.id.photo);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                titleView = (TextView) itemView.findViewById(R.id.title);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
                textView = (TextView) itemView.findViewById(R.id.text);
                cancelButton = (TextView) itemView.findViewById(R.id.cancel);
                canceledView = (TextView) itemView.findViewById(R.id.canceled);
            }
        }

        /**
         * Every row uses the single order card layout.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }
}

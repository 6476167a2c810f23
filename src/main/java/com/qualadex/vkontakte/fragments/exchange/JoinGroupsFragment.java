/*
 * Shows a list of group-join orders and lets the user join each group for a coin reward.
 * loadGroups fetches the orders from ParseBackend, asks VK for details of the groups they name,
 * and hands both arrays to GroupsAdapter on the UI thread. The adapter pairs each order with its
 * group by id for display. A tap joins the group, completes the order on the backend, and adds the
 * returned amount to the balance. OrderHistory under the key "groups" records finished orders, so
 * the row shows a done icon and further taps are ignored.
 */
package com.qualadex.vkontakte.fragments.exchange;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.attachment.RecyclerScrollController.ItemClickListener;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.WeakDrawableSpan;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.OrderHistory;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.TextBuilder;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinGroupsFragment extends BaseExchangeFragment implements ItemClickListener {


    /**
     * Created once per fragment; each load replaces its arrays through setData rather than
     * creating a new adapter.
     */
    private GroupsAdapter adapter = new GroupsAdapter();

    /**
     * Raw order array from the backend. It stays null until the first load parses it, and
     * onActivityCreated checks for that.
     */
    private JSONArray groupsData = null;
    /**
     * VK group objects for the orders, taken from the "response" field. The adapter looks orders
     * up in this array by id.
     */
    private JSONArray groupInfos = null;

    /**
     * Runs three chained steps: fetch orders and request their groups, hand the results to the
     * adapter on the UI thread, then hide progress and report any fault.
     */
    void loadGroups() {
        showProgress();
        // This first continuation has no executor, so it runs on whatever thread completed the
        // backend task.
        ParseBackend.getGroupOrders(0).onSuccessTask(new Continuation<String, Task<ApiResponse>>() {
            @Override
            public Task<ApiResponse> then(Task<String> task) throws Exception {
                // A string that is not a JSON array throws here, which faults the chain and skips
                // straight to the final step.
                groupsData = new JSONArray(task.getResult());
                List<Long> idList = new ArrayList<>();
                for (int i = 0; i < groupsData.length(); i++) {
                    JSONObject item = groupsData.optJSONObject(i);
                    long groupId = item.optLong("groupId");
                    // Each groupId is negated before the lookup; for example, an order with
                    // groupId -42 puts 42 into the request.
                    idList.add(-groupId);
                }
                // Requests only the fields the rows need: the 100px photo and the status.
                return Session.groups.getGroupsById(idList, "photo_100,status").asTask();
            }
        }).onSuccess(new Continuation<ApiResponse, Void>() {
            @Override
            public Void then(Task<ApiResponse> task) throws Exception {
                // Runs on the UI thread because of the executor below, so setData and its
                // notifyDataSetChanged touch views safely.
                groupInfos = task.getResult().json.optJSONArray("response");
                adapter.setData(groupsData, groupInfos);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
            // continueWith runs after success or failure alike, so the progress indicator is
            // hidden in every case. A fault from any earlier step ends up here as a toast.
            @Override
            public Void then(Task<Void> task) throws Exception {
                hideProgress();
                if (task.isFaulted()) {
                    String errorMsg = task.getError().getMessage();
                    Program.showToast(errorMsg);
                }
                return null;
            }
        });
    }

    /**
     * No-op for this screen; the list changes only through loadGroups.
     */
    @Override
    protected void refreshContent() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.join_group);
            activity.getSupportActionBar().setSubtitle(R.string.nav_menu_like_exchange);
            ThemeHelper.applyActionBarBackground(activity);
        }
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        // The controller routes row taps to onItemClick. The instance is not kept in a field.
        new RecyclerScrollController(recyclerView, this);
        // This fragment saves no state, so groups are loaded on a fresh start and again after a
        // restore.
        if (savedInstanceState == null || groupsData == null) {
            loadGroups();
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, final int position) {
        JSONObject item = adapter.getItem(position);
        final String groupId = item.optString("id");
        // An order already in history returns at once, so no VK or backend call is made.
        if (OrderHistory.containsOrder("groups", groupId))
            return;
        Group exchangeGroup = adapter.getGroup(position);
        showProgress();
        // Joins on VK first; the backend completion runs only if the join succeeds.
        Session.groups.joinGroup(exchangeGroup.id, null).asTask().onSuccessTask(new Continuation<ApiResponse, Task<Integer>>() {
            @Override
            public Task<Integer> then(Task<ApiResponse> task) throws Exception {
                // Completes the order by its own "id", not by the VK group id used for the join.
                return ParseBackend.completeGroup(groupId);
            }
        }).onSuccess(new Continuation<Integer, Void>() {
            @Override
            public Void then(Task<Integer> task) throws Exception {
                int amount = task.getResult();
                // The backend's return value is the reward; for example, a balance of 100 and an
                // amount of 5 gives 105.
                updateBalance(getBalance() + amount, true);
                Program.showToast(buildAmountText(amount));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                hideProgress();
                if (task.isFaulted()) {
                    String errorMsg = task.getError().getMessage();
                    // A fault whose message contains "group member" is still recorded as done, so
                    // the row flips to the done icon. Any other fault leaves the order open for
                    // another tap.
                    if (errorMsg.contains("group member")) {
                        OrderHistory.addOrder("groups", groupId);
                        adapter.notifyItemChanged(position);
                    }
                    Program.showToast(errorMsg);
                } else {
                    OrderHistory.addOrder("groups", groupId);
                    adapter.notifyItemChanged(position);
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

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = view.findViewById(R.id.dataList);
        return view;
    }


    static class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private JSONArray items;
        private JSONArray groupInfoList;

        /**
         * Linear search that matches the order's groupId against each group's "id". It returns
         * null when nothing matches or when the loop throws, for instance if groupInfoList is
         * null.
         */
        private Group findGroupInfo(JSONObject order) {
            long parsedId = order.optLong("groupId");
            try {
                for (int i = 0; i < groupInfoList.length(); i++) {
                    JSONObject group = groupInfoList.getJSONObject(i);
                    long groupId = group.optLong("id");
                    if (groupId == parsedId) {
                        return new Group(group);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public JSONObject getItem(int position) {
            return items.optJSONObject(position);
        }

        /**
         * Keeps references to both arrays and redraws every row.
         */
        void setData(JSONArray data, JSONArray groupInfoList) {
            this.items = data;
            this.groupInfoList = groupInfoList;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until the first setData, so binding never runs on a null array.
            return items == null ? 0 : items.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject order = items.optJSONObject(position);
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            // The group is searched for on every bind, so each bind costs one pass over
            // groupInfoList.
            Group group = findGroupInfo(order);
            DrawableRequestBuilder<String> pendingRequest =
                    Glide.with(Program.getAppContext())
                            .load(group.photo100);
            // SOURCE keeps the original download on disk, so rebinding a row does not fetch the
            // photo again.
            pendingRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            pendingRequest.bitmapTransform(new ImageTransforms.RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.m_size_4)));
            pendingRequest.into(groupViewHolder.icon);
            groupViewHolder.title.setText(group.name);
            groupViewHolder.subtitle.setText(group.getTypeName());
            TextBuilder text = new TextBuilder();
            // A finished order shows only a done icon. An open one shows the reward read from the
            // "putGroupMember" config; for example, a value of 5 renders as "+5 " followed by a
            // coin icon.
            if (OrderHistory.containsOrder("groups", order.optString("id"))) {
                WeakDrawableSpan imageSpan = new WeakDrawableSpan(StatusIcons.getTintedIcon(R.drawable.done, ThemeColors.getAccentColor()));
                text.append(" ").appendImage(imageSpan);
            } else {
                WeakDrawableSpan imageSpan = new WeakDrawableSpan(StatusIcons.getTintedIcon(R.drawable.coin_24, ThemeColors.getAccentColor()));
                text.append("+").appendInt(ParseBackend.getConfigInt("putGroupMember")).append(" ").appendImage(imageSpan);
            }
            // SPANNABLE keeps the image spans in the built text so the icons render.
            groupViewHolder.price.setText(text, TextView.BufferType.SPANNABLE);
            groupViewHolder.price.setVisibility(View.VISIBLE);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_exchange, parent, false);
            return new GroupViewHolder(view);
        }

        static class GroupViewHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title;
            final TextView subtitle;
            final TextView price;

            public GroupViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                price = itemView.findViewById(R.id.price);
            }
        }

        /**
         * Resolves the group for the order at this position by the same id search that binding
         * uses.
         */
        public Group getGroup(int position) {
            return findGroupInfo(getItem(position));
        }
    }
}

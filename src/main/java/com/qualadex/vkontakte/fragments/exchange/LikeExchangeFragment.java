/*
 * Menu screen of the coin exchange: a RecyclerView of rows, each opening another screen and most
 * showing how many coins an action costs or earns. buildItems clears the adapter and re-adds every
 * row, reading the prices from ParseBackend config. It runs on each resume and each refresh, so
 * changed settings and accent color show up. A tap reaches onItemClick through
 * RecyclerScrollController, which opens the row's Navigator screen.
 */
package com.qualadex.vkontakte.fragments.exchange;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.WeakDrawableSpan;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.TextBuilder;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class LikeExchangeFragment extends BaseExchangeFragment implements RecyclerScrollController.ItemClickListener {

    /**
     * Flat list adapter in which viewType picks the layout: 1 gives section_exchange and any other
     * value gives item_exchange. Both layouts share ExchangeViewHolder. The section branch of
     * onBindViewHolder uses only the title and price views.
     */
    static class ExchangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One row. viewType 0 is a clickable item and 1 a section row. action is the screen opened
         * on tap, and iconRes a drawable resource that is tinted at bind time. price is optional
         * text whose view hides when it is empty.
         */
        static class ExchangeItem {
            int viewType;
            Navigator.Screen action;
            int iconRes;
            CharSequence title;
            CharSequence subtitle;
            CharSequence price;
        }

        static class ExchangeViewHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title;
            final TextView subtitle;
            final TextView price;


            /**
             * Views are looked up once per holder. A layout without one of these IDs leaves that
             * field null.
             */
            public ExchangeViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                title = (TextView) itemView.findViewById(R.id.title);
                subtitle = (TextView) itemView.findViewById(R.id.subtitle);
                price = (TextView) itemView.findViewById(R.id.price);
            }
        }

        /**
         * Rows in display order. clear and addItem change the list without notifying, so callers
         * must call notifyDataSetChanged afterwards.
         */
        private List<ExchangeItem> items = new ArrayList<>();

        void clear() {
            items.clear();
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list.
         */
        ExchangeItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type is read from the stored row, so onCreateViewHolder and onBindViewHolder
            // agree for the same position.
            return items.get(position).viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ExchangeItem item = items.get(position);
            ExchangeViewHolder exHolder = (ExchangeViewHolder) holder;

            int viewType = getItemViewType(position);
            // Section rows get only a title and an optional price, with no icon or subtitle.
            if (viewType == 1) {
                exHolder.title.setText(item.title, TextView.BufferType.SPANNABLE);
                exHolder.price.setText(item.price, TextView.BufferType.SPANNABLE);

                exHolder.price.setVisibility(TextUtils.isEmpty(item.price) ? View.GONE : View.VISIBLE);
            } else {
                // The icon is tinted with the current accent color on every bind, so a rebound
                // list shows theme changes.
                exHolder.icon.setImageDrawable(StatusIcons.getTintedIcon(item.iconRes, ThemeColors.getAccentColor()));
                exHolder.title.setText(item.title, TextView.BufferType.SPANNABLE);
                exHolder.subtitle.setText(item.subtitle, TextView.BufferType.SPANNABLE);
                // A null or empty subtitle is hidden with GONE so the title can take the space.
                // Every row built in this file passes null here.
                exHolder.subtitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
                exHolder.price.setText(item.price, TextView.BufferType.SPANNABLE);

                exHolder.price.setVisibility(TextUtils.isEmpty(item.price) ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 inflates the section layout, and every other type inflates the item layout.
            if (viewType == 1) {
                return new ExchangeViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.section_exchange,
                                        parent,
                                        false));
            } else {
                return new ExchangeViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_exchange,
                                        parent,
                                        false));
            }
        }


        /**
         * Appends a clickable row (type 0) without notifying the adapter.
         */
        void addItem(Navigator.Screen action, int icon, CharSequence title, CharSequence subtitle, CharSequence price) {
            ExchangeItem item = new ExchangeItem();
            item.viewType = 0;
            item.action = action;
            item.iconRes = icon;
            item.title = title;
            item.subtitle = subtitle;
            item.price = price;
            items.add(item);
        }
    }

    /**
     * Created with the fragment object, so it survives view recreation, and buildItems refills it
     * each time.
     */
    private ExchangeAdapter adapter = new ExchangeAdapter();

    /**
     * Clearing first means the repeated calls from onResume and refreshContent never duplicate
     * rows. Each price label is a number, a space and the coin image. The earning rows add a
     * leading "+": with "putLike" set to 2 the label reads "+2" followed by the coin. Rows appear
     * in the order they are added here.
     */
    private void buildItems() {
        adapter.clear();

        int accentColor = ThemeColors.getAccentColor();
        // One coin span built from the current accent color is shared by all labels of this build.
        WeakDrawableSpan coinSpan = new WeakDrawableSpan(StatusIcons.getTintedIcon(R.drawable.coin_24, accentColor));

        // The orders row passes no price, so its price view is hidden.
        adapter.addItem(Navigator.Screen.ExchangeUserOrders,
                R.drawable.list,
                getString(R.string.my_orders),
                null,
                null);

        TextBuilder getTitle = new TextBuilder();
        getTitle.appendInt(ParseBackend.getConfigInt("getLike"));
        getTitle.append(" ").appendImage(coinSpan);
        adapter.addItem(Navigator.Screen.ExchangeGetLikesOnPhoto,
                R.drawable.liked,
                getString(R.string.get_likes_on_photo),
                null,
                getTitle);

        TextBuilder getTitle2 = new TextBuilder();
        getTitle2.appendInt(ParseBackend.getConfigInt("getRepost"));
        getTitle2.append(" ").appendImage(coinSpan);
        adapter.addItem(Navigator.Screen.ExchangeGetReposts,
                R.drawable.share,
                getString(R.string.get_reposts),
                null,
                getTitle2);

        TextBuilder getTitle3 = new TextBuilder();
        getTitle3.appendInt(ParseBackend.getConfigInt("getFriend"));
        getTitle3.append(" ").appendImage(coinSpan);
        adapter.addItem(Navigator.Screen.ExchangeGetFriends,
                R.drawable.friend,
                getString(R.string.get_friends_on_page),
                null,
                getTitle3);

        // The coin purchase row also has no price label.
        adapter.addItem(Navigator.Screen.ExchangePurchaseCoins,
                R.drawable.coin,
                getString(R.string.purchase_coins),
                null,
                null);

        TextBuilder putTitle = new TextBuilder();
        putTitle.append("+").appendInt(ParseBackend.getConfigInt("putLike"));
        putTitle.append(" ").appendImage(coinSpan);
        adapter.addItem(Navigator.Screen.ExchangePutLikesOnPhoto,
                R.drawable.like,
                getString(R.string.put_likes_to_photo),
                null,
                putTitle);

        TextBuilder putTitle2 = new TextBuilder();
        putTitle2.append("+").appendInt(ParseBackend.getConfigInt("putRepost"));
        putTitle2.append(" ").appendImage(coinSpan);
        adapter.addItem(Navigator.Screen.ExchangePutRepost,
                R.drawable.share,
                getString(R.string.put_repost),
                null,
                putTitle2);

        TextBuilder putTitle3 = new TextBuilder();
        putTitle3.append("+").appendInt(ParseBackend.getConfigInt("putFriend"));
        putTitle3.append(" ").appendImage(coinSpan);
        adapter.addItem(Navigator.Screen.ExchangePutFriend,
                R.drawable.subscriber,
                getString(R.string.put_friend),
                null,
                putTitle3);

        TextBuilder putTitle4 = new TextBuilder();
        putTitle4.append("+").appendInt(ParseBackend.getConfigInt("putGroupMember"));
        putTitle4.append(" ").appendImage(coinSpan);
        adapter.addItem(Navigator.Screen.ExchangePutGroup,
                R.drawable.group,
                getString(R.string.join_group),
                null,
                putTitle4);

        TextBuilder putTitle5 = new TextBuilder();
        putTitle5.append("+").appendInt(ParseBackend.getConfigInt("installApp"));
        putTitle5.append(" ").appendImage(coinSpan);
        // The app install row opens the Apps screen rather than an exchange screen.
        adapter.addItem(Navigator.Screen.Apps,
                R.drawable.market,
                getString(R.string.install_app),
                null,
                putTitle5);
        // A single full notify after every row is in place, since clear and addItem do not notify.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume picks up config prices or an accent color that changed while the
        // screen was away.
        buildItems();
    }

    @Override
    protected void refreshContent() {
        buildItems();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.nav_menu_like_exchange);
            activity.getSupportActionBar().setSubtitle(null);
            ThemeHelper.applyActionBarBackground(activity);
        }

        // Adds row dividers, then a vertical linear layout built on the application context.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        // The controller is not kept in a field; it only delivers row taps to onItemClick.
        new RecyclerScrollController(recyclerView, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // recyclerView is an inherited field. It is assigned here, before onActivityCreated sets
        // up its adapter and layout.
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        return view;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // Only type 0 rows navigate; a tap on a section row is ignored.
        if (adapter.getItem(position).viewType == 0)
            Navigator.openScreen(adapter.getItem(position).action);
    }
}

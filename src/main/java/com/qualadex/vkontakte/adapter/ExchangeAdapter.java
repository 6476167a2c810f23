/*
 * Lists communities as app offers grouped under section headers. Despite its name,
 * createItemViewHolder builds the header holder, and onCreateItemViewHolder builds the offer rows.
 * onBindItem loads the icon with Glide, hides the subtitle and builds a spannable price. The price
 * is a check mark when the order history already has this platformId under "apps", or otherwise a
 * plus sign, the reward from the remote config key "installApp" and a coin icon.
 */
package com.qualadex.vkontakte.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.model.Community;
import com.qualadex.vkontakte.ui.WeakDrawableSpan;
import com.qualadex.vkontakte.util.OrderHistory;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.TextBuilder;
import com.qualadex.vkontakte.util.ThemeColors;
import com.bumptech.glide.Glide;

public class ExchangeAdapter extends SectionedAdapter<Community> {

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.section_exchange, parent, false);
        // Headers carry only a title, which onBindSection fills from the section.
        return new ExchangeSectionHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_exchange, parent, false);
        return new ExchangeItemHolder(v);
    }

    @Override
    public void onBindSection(RecyclerView.ViewHolder holder, SectionedAdapter<Community>.Section section) {
        ExchangeSectionHolder sh = (ExchangeSectionHolder)holder;
        // The header text comes straight from the section's title.
        sh.titleView.setText(section.getTitle());
    }

    @Override
    public void onBindItem(RecyclerView.ViewHolder holder, Community item) {
        ExchangeItemHolder eh = (ExchangeItemHolder)holder;
        Glide.with(Program.getAppContext()).load(item.icon).into(eh.icon);
        eh.title.setText(item.title);
        // The subtitle is hidden on every bind, so this layout slot never shows.
        eh.subtitle.setVisibility(View.GONE);

        TextBuilder tb = new TextBuilder();
        // already installed apps show a check mark instead of the reward
        if (OrderHistory.containsOrder("apps", item.platformId)) {
            Drawable coin = StatusIcons.getTintedIcon(R.drawable.done, ThemeColors.getAccentColor());
            // The leading space separates the check mark from what precedes it in the layout.
            tb.append(" ").appendImage(new WeakDrawableSpan(coin));
        } else {
            Drawable coin = StatusIcons.getTintedIcon(R.drawable.coin_24, ThemeColors.getAccentColor());
            // With a config value of 50 this builds "+50 " followed by the coin image.
            tb.append("+").appendInt(ParseBackend.getConfigInt("installApp")).append(" ").appendImage(new WeakDrawableSpan(coin));
        }
        // SPANNABLE keeps the image spans that the builder appended.
        eh.price.setText(tb, TextView.BufferType.SPANNABLE);
        eh.price.setVisibility(View.VISIBLE);
    }

    /**
     * The header holder keeps a reference to its single title view.
     */
    class ExchangeSectionHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public ExchangeSectionHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.title);
        }
    }

    /**
     * Holds the icon, title, subtitle and price views of one offer row.
     */
    private static class ExchangeItemHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, subtitle, price;

        public ExchangeItemHolder(View v) {
            super(v);
            icon = (ImageView)v.findViewById(R.id.icon);
            title = (TextView)v.findViewById(R.id.title);
            subtitle = (TextView)v.findViewById(R.id.subtitle);
            price = (TextView)v.findViewById(R.id.price);
        }
    }

}

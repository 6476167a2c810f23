/*
 * Shows a list of Community records as app rows: createItemViewHolder inflates item_app and caches
 * its four child views in an AppHolder, and bindItem fills those views from one Community on each
 * bind.
 */
package com.qualadex.vkontakte.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.model.Community;
import com.bumptech.glide.Glide;

public class AppAdapter extends BaseDataAdapter<Community> {

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_app, parent, false);
        return new AppHolder(v);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Community item) {
        AppHolder h = (AppHolder) holder;
        // The icon is loaded with the application context rather than the parent view's, so the
        // request follows the app's lifetime instead of a screen's.
        Glide.with(Program.getAppContext())
                .load(item.icon)
                .into(h.icon);
        h.title.setText(item.title);
        h.genre.setText(item.genre);
        // The member count goes through Utils.formatWithSpaces before it is shown, rather than
        // being set as a raw number.
        h.members.setText(Utils.formatWithSpaces(item.membersCount));
    }

    private static class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView genre;
        final TextView members;

        /**
         * Looks up each child view once when the holder is made, so each bind only sets values.
         */
        public AppHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            genre = (TextView) itemView.findViewById(R.id.genre);
            members = (TextView) itemView.findViewById(R.id.members);
        }
    }

}

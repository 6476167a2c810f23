/*
 * Lists groups with a checkbox each, showing the group's photo and name plus a status line with
 * either its type name or, for events, the start time. Each checkbox is tagged with its group id
 * and is checked when isSelected does not report that id.
 */
package com.qualadex.vkontakte.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.model.Group;
import com.bumptech.glide.Glide;

public class CollectionSettingsAdapter extends BaseDataAdapter<Group> {

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collection_settings, parent, false);

        return new CollectionSettingsHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, com.qualadex.vkontakte.api.model.Group item) {
        final CollectionSettingsHolder h = (CollectionSettingsHolder) holder;
        final com.qualadex.vkontakte.api.model.Group group = item;

        Glide.with(Program.getAppContext()).load(group.photo100).into(h.photo);
        h.name.setText(group.name);

        if (group.type == Group.GroupType.event) {
            // For events the status line shows the event time instead of the group type.
            h.status.setText(com.qualadex.vkontakte.api.TimeUtils.formatDateTime(group.startDate));
        } else {
            h.status.setText(group.getTypeName());
        }

        // With the group id on the tag, the group can be read back from the checkbox view alone.
        h.select.setTag(group.id);
        // The check is inverted against isSelected: a group reported as selected appears
        // unchecked, and every other group appears checked.
        h.select.setChecked(!isSelected(group.id));
    }

    private static class CollectionSettingsHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView  name;
        final TextView  status;
        final CheckBox select;

        public CollectionSettingsHolder(View itemView) {
            super(itemView);

            photo = (ImageView) itemView.findViewById(R.id.photo);
            name = (TextView) itemView.findViewById(R.id.name);
            status = (TextView) itemView.findViewById(R.id.status);
            select = (CheckBox) itemView.findViewById(R.id.select);
        }
    }
}

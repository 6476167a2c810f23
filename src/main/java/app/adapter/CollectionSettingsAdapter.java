/*
 * Lists Group2 rows for choosing which groups a collection includes, each with photo, name, a
 * status line and a checkbox. Events show their formatted start date; other groups show their type
 * label. The box is checked when the group id is not selected in the adapter, so a selection here
 * marks a group as left out. The group id is stored as the box's tag so that code reading the tag
 * can tell which group was toggled.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.vk.model.Group2;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import api.DateFormatter;
import com.bumptech.glide.Glide;

public class CollectionSettingsAdapter extends DataAdapter<Group2> {

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collection_settings, parent, false);
        return new CollectionSettingsHolder(view);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder item, Group2 group) {
        CollectionSettingsHolder holder = (CollectionSettingsHolder)item;
        // Loads through the application context rather than the row's context, so the request is
        // not tied to an activity's lifecycle.
        Glide.with(Program.getAppContext())
                .load(group.photo100)
                .into(holder.photo);
        holder.name.setText(group.name);
        if (group.type == Group2.GroupType.event) {
            holder.status.setText(DateFormatter.formatDate(group.startDate));
        } else {
            holder.status.setText(group.getTypeLabel());
        }
        holder.selectBox.setTag(group.id);
        // The check state is inverted: a selected id shows an unchecked box and an unselected id
        // shows a checked one.
        holder.selectBox.setChecked(!isSelected(group.id));
    }

    private static class CollectionSettingsHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView status;
        final CheckBox selectBox;

        public CollectionSettingsHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.photo);
            name = view.findViewById(R.id.name);
            status = view.findViewById(R.id.status);
            selectBox = view.findViewById(R.id.select);
        }
    }
}

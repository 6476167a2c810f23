/*
 * Shows a flat list of Group items as app rows, each with an icon from largeIcon, a title, a genre
 * and a member count. createContentHolder inflates item_app once per holder and caches the four
 * views, and bindItem fills them for each position. Unlike the other adapters here, this one has
 * no selected state and no transform step for the image.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import app.vk.CounterFormatter;
import app.vk.model.Group;

public class AppListAdapter extends DataAdapter<Group> {

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(root);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Group item) {
        AppViewHolder h = (AppViewHolder) holder;

        // The icon URL goes into the q0.i_2 chain with no transform step, unlike the photo rows
        // elsewhere in this package.
        q0.i_2.w(Program.getAppContext())
                .z(item.largeIcon)
                .o(h.icon);
        h.title.setText(item.title);
        h.genre.setText(item.genre);
        // membersCount is shown as the text CounterFormatter produces, not as the raw number.
        h.members.setText(CounterFormatter.format(item.membersCount));
    }

    private static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView genre;
        final TextView members;

        public AppViewHolder(View itemView) {
            super(itemView);

            this.icon = itemView.findViewById(R.id.icon);
            this.title = itemView.findViewById(R.id.title);
            this.genre = itemView.findViewById(R.id.genre);
            this.members = itemView.findViewById(R.id.members);
        }
    }
}
